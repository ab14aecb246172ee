/*
 * Gathers static helpers for a recording pipeline: picking codecs from MediaCodecList, finding
 * tracks in a MediaExtractor, joining a separate audio file with a video file, and adding the
 * result to the media store. The codec pickers walk the system codec list in its order and take
 * the first matching name, and some fall back to the platform's by-type factory. hasAudioTrack
 * gates both joining paths. muxTracks rebuilds the file with mp4parser, while interleaveTracks
 * streams samples through MediaMuxer with two TrackReader instances. Either one just renames the
 * video to the output when the audio file yields no sample.
 */
package com.android.vhs.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.android.vhs.util.FileUtils;
import com.android.vhs.util.IoUtils;
import com.coremedia.iso.boxes.Container;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {

    public static final String TAG = MediaUtils.class.getSimpleName();
    /**
     * Decoder names that isExcludedCodec matches exactly and case-sensitively;
     * createPreferredDecoder steers around them when another decoder handles the same type.
     */
    private static final String[] excludedCodecs = new String[]{"OMX.SEC.vp8.dec"};

    /**
     * Estimate a good bit rate (in bit/s) for a given resolution.
     */
    public static int estimateBitrate(int width, int height) {
        float motionFactor = 0.07f;
        int iFramesInterval = 4;
        int frameRate = 24;
        // Pixels per frame times 24 frames/s, 4 and 0.07: 1280x720 gives 921600*24*4 = 88473600,
        // and 88473600*0.07 rounds to 6193152 bit/s. The integer product before the factor
        // overflows once width*height passes 22369621 (2147483647/96).
        return Math.round(width * height * frameRate * iFramesInterval * motionFactor);
    }

    /**
     * Finds a video track, returning index or -1 if no track is found.
     */
    public static int findVideoTrack(MediaExtractor extractor) {
        return findTrackIndex(extractor, "video/");
    }

    /**
     * Finds track with the given mime-type prefix, or -1 if no track found.
     */
    public static int findTrackIndex(MediaExtractor extractor, String mimePrefix) {
        // Returns the first track in extractor order whose mime starts with the prefix, compared
        // case-sensitively, so with two audio tracks only the lower index is found.
        int ntracks = extractor.getTrackCount();
        for (int i = 0; i < ntracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a codec for the first encoder in list order that declares the mime, compared
     * case-insensitively; a failed creation moves on to the next candidate. If none succeeds the
     * platform picks by type, and an IOException there becomes a RuntimeException.
     */
    public static MediaCodec createEncoderForType(String mime) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (!codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    try {
                        return MediaCodec.createByCodecName(codec.getName());
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        try {
            return MediaCodec.createEncoderByType(mime);
        } catch (IOException e) {
            throw new RuntimeException("Can't found codec for " + mime);
        }
    }

    /**
     * True when the codec's capabilities for mime list this exact color format value; the caller
     * checks first that the codec supports mime.
     */
    private static boolean supportsColorFormat(MediaCodecInfo cci, String mime, int
            format) {
        MediaCodecInfo.CodecCapabilities cap = cci.getCapabilitiesForType(mime);
        int[] colors = cap.colorFormats;
        for (int color : colors) {
            if (color == format) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike createEncoderForType there is no by-type fallback: the result is null when no encoder
     * for mime lists the color format or every matching creation fails.
     */
    public static MediaCodec createEncoderForColorFormat(String mime, int format) {
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);

            if (!codec.isEncoder()) continue;

            String name = codec.getName();
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    MediaCodecInfo.CodecCapabilities cap = codec.getCapabilitiesForType
                            (mime);
                    // Debug output under a fixed tag of each matching encoder's color formats; it
                    // has no effect on which codec is chosen.
                    Log.d("testing", name + " " + Arrays.toString(cap.colorFormats));
                }
            }

            // The loop above only logs color formats. The color format is tested only on an encoder
            // that has the type: getCapabilitiesForType throws for a type the codec lacks.
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime) && supportsColorFormat(codec, mime, format)) {
                    try {
                        return MediaCodec.createByCodecName(codec.getName());
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        return null;
    }

    /**
     * Adds the video to the media store.
     *
     * @return the URI for the resulting video file, as returned by the content resolver or null
     * if the addition failed.
     */
    public static Uri addToMediaStore(Context context, String path) {
        ContentValues values = new ContentValues();
        // File.length gives 0 for a missing file, so the size column is still filled.
        values.put(MediaStore.Video.Media.SIZE, new File(path).length());

        int width = 0, height = 0;
        long duration = 0;
        // Any missing or unparsable key leaves later values at 0 and skips the rest.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception ignored) {
        } finally {
            try {
                // A release failure is swallowed, so the values already parsed are kept and the
                // insert still runs.
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // Takes the text after the last slash. The title drops the last extension, so the name
        // must contain a dot or substring(0, -1) throws. For /x/clip.mp4 the title is clip and the
        // display name is clip.mp4.
        String baseName = path.substring(path.lastIndexOf('/') + 1);
        values.put(MediaStore.Video.Media.TITLE, baseName.substring(0, baseName.lastIndexOf('.')));
        values.put(MediaStore.Video.Media.DISPLAY_NAME, baseName);
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATA, path);
        // The resolution column is set only when both dimensions were read; duration is always
        // stored, as 0 when unknown.
        if (width != 0 && height != 0) {
            values.put("resolution", Integer.toString(width) + "x" + Integer.toString(height));
        }
        values.put(MediaStore.Video.Media.DURATION, duration);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = null;
        // An insert failure is logged and yields null; the finally logs the URI in both outcomes.
        try {
            uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e("SaveVideo", "failed to add video to media store", e);
        } finally {
            Log.v("SaveVideo", "Current video URI: " + uri);
        }
        return uri;
    }

    public static File newRecordingFile() {
        // Timestamped output file with no suffix.
        return newCamcorderFile("");
    }


    /**
     * Returns the mp4parser tracks whose handler equals the string exactly, such as the soun or
     * vide values that muxTracks passes; a file that does not exist gives an empty list.
     */
    public static List getTracksByHandler(File input, String handler) throws IOException {
        List ret = new LinkedList();
        Movie m = null;
        if (input.exists()) {
            m = MovieCreator.build(input.getAbsolutePath());
        }
        if (m != null) {
            for (Track t : m.getTracks()) {
                if (t.getHandler().equals(handler)) {
                    ret.add(t);
                }
            }
        }
        return ret;
    }

    /**
     * Copies an integer key from one format to another, using the default value
     * when the input format lacks the key.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void copyIntegerFormatKey(MediaFormat inputFormat, MediaFormat outputFormat,
                                            String keyName, int defaultValue) {
        // Either format being null makes this a no-op.
        if (inputFormat == null || outputFormat == null) {
            return;
        }

        if (inputFormat.containsKey(keyName)) {
            outputFormat.setInteger(keyName, inputFormat.getInteger(keyName));
        } else {
            outputFormat.setInteger(keyName, defaultValue);
        }
    }

    public static void muxTracks(File audio, File video, File output) throws IOException {
        // Without a readable audio sample the video file is moved to output unchanged. Otherwise
        // every vide track is concatenated into one track and every soun track into another, video
        // first, and DefaultMp4Builder lays out a new file.
        if (!hasAudioTrack(audio)) {
            video.renameTo(output);
        } else {
            List audioTracks = getTracksByHandler(audio, "soun");
            List videoTracks = getTracksByHandler(video, "vide");

            Movie m = new Movie();
            m.addTrack(new AppendTrack((Track[]) videoTracks.toArray(new Track[videoTracks.size()])));
            m.addTrack(new AppendTrack((Track[]) audioTracks.toArray(new Track[audioTracks.size()])));

            Container out = new DefaultMp4Builder().build(m);

            try (FileOutputStream fous = new FileOutputStream(output)) {
                FileChannel fc = fous.getChannel();
                // Writing starts at byte 0 of the channel; the try block closes the stream, and
                // the channel with it.
                fc.position(0);
                out.writeContainer(fc);
            }
        }
    }

    public static boolean hasAudioTrack(File input) {
        // True only when an audio track exists and its first sample reads with a non-negative
        // size. A missing or unreadable file ends in IOException and false. The sample goes into a
        // 1 MiB buffer at offset 100, and the extractor and stream are released in every case.
        boolean res = false;
        MediaExtractor ex = new MediaExtractor();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(input);
            ex.setDataSource(fis.getFD());
            int audioTrack = findAudioTrack(ex);
            if (audioTrack != -1) {
                ex.selectTrack(audioTrack);
                ByteBuffer buf = ByteBuffer.allocate(1024 * 1024);
                int size = ex.readSampleData(buf, 100);
                if (size >= 0) {
                    res = true;
                }
            }
        } catch (IOException ignored) {
        } finally {
            ex.release();
            IoUtils.closeQuietly(fis);
        }
        return res;
    }

    /**
     * Returns the index of the audio track, or -1 if no such track exists.
     */
    public static int findAudioTrack(MediaExtractor extractor) {
        return findTrackIndex(extractor, "audio/");
    }

    public static MediaCodec createPreferredDecoder(String mime) {
        // Excluded decoders are avoided only when one of them supports mime; then the first other
        // decoder for that type in list order is tried. Otherwise, or if none can be created, the
        // platform chooses by type, and null comes back when that throws IOException.
        boolean exist = false;
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            if (codec.isEncoder()) continue;
            for (String type : codec.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    if (isExcludedCodec(codec.getName())) {
                        exist = true;
                    }
                }
            }
        }
        if (exist) {
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
                if (codec.isEncoder()) continue;
                for (String type : codec.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mime) && !isExcludedCodec(codec.getName())) {
                        try {
                            return MediaCodec.createByCodecName(codec.getName());
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        try {
            return MediaCodec.createDecoderByType(mime);
        } catch (IOException ignored) {
        }
        return null;
    }

    private static boolean isExcludedCodec(String name) {
        // Exact, case-sensitive match against excludedCodecs; the loop keeps scanning after a hit,
        // but the result stays true.
        boolean excluded = false;
        for (String excl : excludedCodecs) {
            excluded = excluded || excl.equals(name);
        }
        return excluded;
    }

    public static File tempAudioFile() {
        // Fixed name in the temp directory, so every call returns the same path and successive
        // uses share one file.
        return new File(FileUtils.getTempDirectory(), "audio.mp4");
    }

    public static void interleaveTracks(File input, File additional, File output) throws IOException {
        // Same gate as muxTracks, but here the first audio track of additional and the first video
        // track of input are copied sample by sample through MediaMuxer, without re-encoding.
        if (!hasAudioTrack(additional)) {
            input.renameTo(output);
        } else {
            MediaMuxer muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            TrackReader audioReader = new TrackReader(additional, "audio");
            TrackReader videoReader = new TrackReader(input, "video");

            // Tracks must be added before start; a reader with no matching track adds nothing.
            audioReader.addTrackTo(muxer);
            videoReader.addTrackTo(muxer);
            muxer.start();
            TrackReader next = null;
            do {
                // Each pass refills only the reader that wrote last, since readNextSample skips a
                // reader still holding a sample. pickEarlier then writes the lower timestamp, and
                // ties go to video. With audio at 40000 us and video at 33366 us, video is written
                // and audio waits. The loop ends when both readers reach end of stream.
                audioReader.readNextSample();
                videoReader.readNextSample();

                next = audioReader.pickEarlier(videoReader);
                if (next != null) {
                    next.writeSample(muxer);
                }
            }
            while (next != null);

            // The muxer is stopped before release so the file is finalized; the extractors are
            // released after it.
            muxer.stop();
            muxer.release();
            videoReader.release();
            audioReader.release();
        }
    }

    public static File tempVideoFile() {
        return new File(FileUtils.getTempDirectory(), "video.mp4");
    }

    public static File newCamcorderFile(String suffix) {
        // The name is Camcorder, then the current time as yyyy-MM-dd HH-mm-ss in 24-hour form with
        // hyphens, then the suffix and .mp4, in the output directory. Two calls in the same second
        // with the same suffix give the same file.
        Date today = new Date();
        String title = "Camcorder " +
                new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(today) + suffix;
        return new File(FileUtils.getOutputDirectory(), title + ".mp4");
    }

    public static String getAvcCodecInfoJson() {
        // Lists every codec, encoder or decoder, that declares video/avc by exact case-sensitive
        // match. Each entry has type, name and colorFormats, the last being the Arrays.toString
        // text of the color format values. The JSON is logged under TAG and returned.
        JsonArray ja = new JsonArray();
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
            boolean exist = false;
            for (String type : codec.getSupportedTypes()) {
                if (type.equals("video/avc")) {
                    exist = true;
                }
            }
            if (exist) {
                JsonObject jo = new JsonObject();
                jo.add("type", new JsonPrimitive(codec.isEncoder() ? "encoder" : "decoder"));
                jo.add("name", new JsonPrimitive(codec.getName()));
                MediaCodecInfo.CodecCapabilities cap = codec.getCapabilitiesForType
                        ("video/avc");
                jo.add("colorFormats", new JsonPrimitive(Arrays.toString(cap.colorFormats)));
                ja.add(jo);
            }
        }
        Log.d(TAG, "Codec info: " + ja.toString());
        return ja.toString();
    }

    public static boolean hasDecodableFrame(String filePath) {
        Bitmap frame = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(filePath);
            // A negative time lets the retriever return any frame it treats as representative;
            // either caught exception leaves frame null and the result false.
            frame = mmr.getFrameAtTime(-1);
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (RuntimeException e) {
            // ignore
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                // ignore
            }
            // Recycling frees the bitmap but leaves the reference set, so the return still reports
            // whether a frame was decoded.
            if (frame != null) {
                frame.recycle();
            }
        }
        return frame != null;
    }

}

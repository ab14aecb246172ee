/*
 * Wraps one MediaExtractor track so interleaveTracks can copy it into a MediaMuxer one sample at a
 * time. A reader holds at most one pending sample: readNextSample fills it, pickEarlier compares
 * the timestamps of two readers, and writeSample hands the sample to the muxer and advances.
 * addTrackTo must run before the muxer starts.
 */
package com.android.vhs.media;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

class TrackReader {

    private int trackIndex;
    private MediaExtractor extractor;
    /**
     * Each sample must fit in 5 MiB minus the 100-byte offset.
     */
    private ByteBuffer sampleBuffer = ByteBuffer.allocate(1024 * 1024 * 5);
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private boolean sampleReady;
    private boolean endOfStream;
    private int muxerTrackIndex;

    /**
     * track is a mime prefix, so audio matches any audio/ type. With no match the reader starts at
     * end of stream and never reads.
     */
    TrackReader(File file, String track) throws IOException {
        this.extractor = new MediaExtractor();
        try {
            this.extractor.setDataSource(file.getPath());
        } catch (IOException e) {
            // no reader is returned, so nothing else could release it
            this.extractor.release();
            throw e;
        }
        this.trackIndex = MediaUtils.findTrackIndex(extractor, track);

        //if no track of the requested type is present
        if (trackIndex != -1) {
            extractor.selectTrack(trackIndex);
        } else {
            endOfStream = true;
        }
    }

    final void readNextSample() {
        if (endOfStream || sampleReady) {
            return;
        }
        //use same offset as in MediaCodec.BufferInfo
        bufferInfo.offset = 100;
        // The sample lands at byte 100 of sampleBuffer, and writeSampleData reads from that same
        // offset. A negative size marks end of stream and is reset to 0.
        bufferInfo.size = extractor.readSampleData(sampleBuffer, bufferInfo.offset);

        if (bufferInfo.size < 0) {
            endOfStream = true;
            bufferInfo.size = 0;
        } else {
            sampleReady = true;
            bufferInfo.presentationTimeUs = extractor.getSampleTime();
            bufferInfo.flags = extractor.getSampleFlags();
        }
    }

    final void addTrackTo(MediaMuxer muxer) {
        // muxerTrackIndex stays 0 without a track, but such a reader is never picked for writing.
        if (trackIndex != -1) {
            muxerTrackIndex = muxer.addTrack(extractor.getTrackFormat(trackIndex));
        }
    }

    final void release() {
        extractor.release();
    }

    final void writeSample(MediaMuxer muxer) {
        muxer.writeSampleData(muxerTrackIndex, sampleBuffer, bufferInfo);
        extractor.advance();
        sampleReady = false;
    }

    /**
     * Returns null only when both readers are finished and never returns a finished one, so
     * writeSample always has a pending sample; equal timestamps pick other.
     */
    final TrackReader pickEarlier(TrackReader other) {
        if (endOfStream && other.endOfStream) {
            return null;
        } else if (endOfStream) {
            return other;
        } else if (other.endOfStream) {
            return this;
        } else {
            if (bufferInfo.presentationTimeUs < other.bufferInfo.presentationTimeUs) {
                return this;
            } else {
                return other;
            }
        }
    }
}

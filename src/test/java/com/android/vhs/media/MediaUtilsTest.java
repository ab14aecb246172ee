/*
 * Checks MediaUtils.createEncoderForColorFormat against a Robolectric codec list. It must create
 * the encoder whose capabilities match both the MIME type and the colour format, and give null
 * when no registered encoder does.
 */
package com.android.vhs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {

    /**
     * Adds one encoder to the shadow codec list, reporting the given format and colour formats.
     * The audio encoder passes no formats, so its colour format array is empty.
     */
    private static void addEncoder(String name, MediaFormat format, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
    }

    /**
     * A phone lists other encoders too: an AAC one before its planar AVC encoder is passed over,
     * and with no semi-planar AVC encoder there is none.
     */
    @Test
    public void findsTheAvcEncoderWithTheColorFormatAmongOthers() {
        addEncoder("test.aac.encoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1));
        addEncoder("test.avc.encoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480),
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        MediaCodec encoder = MediaUtils.createEncoderForColorFormat("video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        // The name shows which registered encoder was created, not just that one was.
        assertEquals("test.avc.encoder", encoder.getName());
        // The only AVC encoder lists just the planar format, so asking for semi-planar yields null
        // rather than the planar encoder.
        assertNull(MediaUtils.createEncoderForColorFormat("video/avc",
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
    }
}

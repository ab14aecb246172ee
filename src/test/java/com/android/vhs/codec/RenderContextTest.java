package com.android.vhs.codec;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
import static org.junit.Assert.assertArrayEquals;

import android.media.MediaCodec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * Rendered frames through the converters into an AVC encoder that passes its input through, so
 * the H.264 file holds the converted planes.
 */
@RunWith(RobolectricTestRunner.class)
public class RenderContextTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void planarFramesHoldYThenUThenV() throws Exception {
        // Y of each pixel, then U and V of the top-left pixel of each 2x2 block
        byte[] frame = {10, 11, 12, 13, 14, 15, 16, 17, 40, 42, 70, 72};
        // 4x2 pixels give 8 Y bytes, then U of pixels 0 and 2 (40, 42), then V (70, 72). The
        // expected bytes appear twice because two frames are encoded.
        assertArrayEquals(twice(frame), encode(new PlanarYuvConverter(4, 2), COLOR_FormatYUV420Planar));
    }

    @Test
    public void semiPlanarFramesHoldYThenInterleavedVU() throws Exception {
        // Semi-planar keeps the same Y, then V before U for each block: 70, 40 for the first block
        // and 72, 42 for the second.
        byte[] frame = {10, 11, 12, 13, 14, 15, 16, 17, 70, 40, 72, 42};
        assertArrayEquals(twice(frame), encode(new SemiPlanarYuvConverter(4, 2), COLOR_FormatYUV420SemiPlanar));
    }

    /**
     * Two 4x2 frames, 40 ms apart; pixel p is R (Y) 10+p, G (U) 40+p, B (V) 70+p, A 0.
     */
    private byte[] encode(RenderContext rc, int colorFormat) throws Exception {
        // The 64-byte buffers are large enough for one 12-byte frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        // 4x2 pixels at 4 bytes each (RGBA) make 32 bytes.
        byte[] rgba = new byte[32];
        for (int p = 0; p < 8; p++) {
            rgba[p * 4] = (byte) (10 + p);
            rgba[p * 4 + 1] = (byte) (40 + p);
            rgba[p * 4 + 2] = (byte) (70 + p);
        }
        File h264 = tmp.newFile();
        rc.startEncoding(MediaCodec.createEncoderByType("video/avc"), colorFormat, 10000, h264);
        rc.encodeFrame(rgba, 0);
        // Frame times go in as nanoseconds and come back from stopEncoding() as microseconds:
        // 40000000 / 1000 = 40000.
        rc.encodeFrame(rgba, 40000000L);
        assertArrayEquals(new long[]{0, 40000}, rc.stopEncoding());
        return Files.readAllBytes(h264.toPath());
    }

    /**
     * Both frames come from the same RGBA input, so the file holds the converted frame twice.
     */
    private static byte[] twice(byte[] frame) {
        byte[] both = new byte[frame.length * 2];
        System.arraycopy(frame, 0, both, 0, frame.length);
        System.arraycopy(frame, 0, both, frame.length, frame.length);
        return both;
    }
}

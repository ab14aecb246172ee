/*
 * Runs AudioTranscoder on a Robolectric extractor track of 2500 zero bytes, with AAC codecs that
 * copy each buffer unchanged, and then checks both of its outputs. The first is the ADTS file,
 * where each encoded frame sits behind a 7-byte header. The second is the returned list, whose
 * first track holds the same frames at the source's sample rate.
 */
package com.android.vhs.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.googlecode.mp4parser.authoring.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioTranscoderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void encodedFramesAreWrittenWithAdtsHeadersAndParseBack() throws Exception {
        // stand-ins for the phone's AAC decoder and encoder: each buffer comes out as it went in
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                });
        // One pass-through config serves as both decoder and encoder, so the bytes that reach the
        // file are the extractor's samples unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", passThrough);
        File source = tmp.newFile("clip.mp4");
        File adts = tmp.newFile("audio.aac");
        // the extractor hands the 2500 bytes out as samples of 1024, 1024 and 452
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source.getPath()),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[2500]);

        List tracks = new AudioTranscoder(source, adts).transcode();

        byte[] written = Files.readAllBytes(adts.toPath());
        // Each of the three frames gains a 7-byte header: 2500 + 21 = 2521 bytes.
        assertEquals(2500 + 3 * 7, written.length);
        // sync word, no CRC; AAC LC, 44.1 kHz (index 4), mono; frame length 1031 (payload + header)
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, (byte) 0x80, (byte) 0xE0, 0},
                Arrays.copyOf(written, 7));
        Track track = (Track) tracks.get(0);
        // The headers split the file back at the same boundaries, giving three samples with the
        // last of 452 bytes, and a timescale equal to the 44100 Hz given to the extractor.
        assertEquals(3, track.getSamples().size());
        assertEquals(452, track.getSamples().get(2).getSize());
        assertEquals(44100, track.getTrackMetaData().getTimescale());
    }
}

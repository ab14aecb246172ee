/*
 * Checks that Encoder stops reading from the audio recorder when stop() comes right after start().
 */
package com.android.vhs.encoder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    /** A stop that comes before the polling thread has begun still ends its reading. */
    @Test
    public void aStopRightAfterTheStartEndsThePolling() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        // Every read the recorder serves is counted and fills the whole buffer it is asked for.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                reads.incrementAndGet();
                return sizeInBytes;
            }
        });
        Encoder encoder = new Encoder();
        encoder.start();
        encoder.stop();
        // After half a second the polling should be over, so a count that is unchanged 200 ms
        // later shows that no reads are still going on.
        Thread.sleep(500);
        int count = reads.get();
        Thread.sleep(200);
        assertEquals(count, reads.get());
    }
}

package com.android.vhs.camera;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class FrameClockTest {

    /** A frame that waits longer than one 100 ms wait for its event still gets a timestamp. */
    @Test(timeout = 5000)
    public void aFrameWaitsPastTheFirstWaitForItsEvent() throws Exception {
        final FrameClock clock = new FrameClock();
        final long frameTime = System.nanoTime();
        ExecutorService encoderThread = Executors.newSingleThreadExecutor();
        // The encoder thread blocks in computeTimestamp. The 300 ms sleep spans three of the
        // clock's 100 ms waits before addFrame supplies the event.
        Future<Long> timestamp = encoderThread.submit(() -> clock.computeTimestamp(frameTime, 0L));
        Thread.sleep(300);
        clock.addFrame(false);
        assertEquals(0L, (long) timestamp.get());
        encoderThread.shutdown();
    }
}

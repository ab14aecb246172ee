/*
 * Turns frame timestamps into a running recording time by matching them against a queue of timed
 * events posted from other threads. addFrame and addEndOfStream stamp events with System.nanoTime
 * and wake a waiting consumer, and computeTimestamp consumes events older than the given frame. A
 * consumed frame-marked event can make the next gap count as a fixed 40 ms.
 */
package com.android.vhs.camera;

import java.util.ArrayDeque;

public class FrameClock {
    private static int PENDING = -2;
    public static int UNKNOWN = -1;
    private long accumulatedTime;
    /**
     * Set when a frame-marked event is consumed and cleared by any non-frame event, dropped or
     * used; while set, the next gap added is 40000000 ns.
     */
    private boolean skipNext;
    private ArrayDeque pendingFrames;
    private long lastTime;
    /**
     * Time of the latest frame-marked event seen; a call with a zero base restarts gap measurement
     * from it.
     */
    private long lastTimestamp;
    private static final FrameClock INSTANCE = new FrameClock();

    public FrameClock() {
        this.pendingFrames = new ArrayDeque();
        this.accumulatedTime = 0L;
        this.lastTime = 0L;
        this.lastTimestamp = 0L;
        this.skipNext = false;
    }

    public static FrameClock getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until an event is queued. Returns UNKNOWN when the next frame event is newer than
     * this frame or the wait is interrupted, else the accumulated time since recording began.
     */
    public synchronized long computeTimestamp(long frameTimestamp, long baseTimestamp) {
        long timestamp;
        TimedFrame frame;
        for (timestamp = PENDING; timestamp == PENDING; ) {
            while (this.pendingFrames.isEmpty()) {
                try {
                    // Waits 100 ms at a time until an event is queued.
                    this.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return UNKNOWN;
                }
            }
            frame = (TimedFrame) this.pendingFrames.peekFirst();
            if (!frame.isFrame) {
                // Older non-frame events are discarded and the loop looks at the next one.
                if (frameTimestamp > frame.timestamp) {
                    this.pendingFrames.pollFirst();
                } else {
                    if (baseTimestamp == 0L) {
                        this.accumulatedTime = 0L;
                        this.lastTime = this.lastTimestamp;
                    } else {
                        // Example: with lastTime 1000 and frame 1500, 500 is added; if a
                        // frame-marked event was consumed just before, 40000000 is added instead.
                        long time = frameTimestamp - this.lastTime;
                        if (this.skipNext) {
                            time = 40000000L;
                        }

                        this.accumulatedTime += time;
                        this.lastTime = frameTimestamp;
                    }

                    timestamp = this.accumulatedTime;
                }
                skipNext = false;
            } else {
                this.lastTimestamp = frame.timestamp;
                // The event stays queued when it is newer than the frame, so a later call can use
                // it.
                if (frameTimestamp < frame.timestamp) {
                    timestamp = UNKNOWN;
                    break;
                }

                this.pendingFrames.pollFirst();
                skipNext = true;
                timestamp = PENDING;
            }
        }
        return timestamp;
    }

    public synchronized void addFrame(boolean isFrame) {
        pendingFrames.addLast(new TimedFrame(System.nanoTime(), isFrame));
        notify();
    }

    public synchronized void addEndOfStream() {
        // Long.MAX_VALUE is newer than any frame, so this event is never discarded and every later
        // call ends on it.
        pendingFrames.addLast(new TimedFrame(Long.MAX_VALUE, false));
        notify();
    }

    public void reset() {
        pendingFrames.clear();
        accumulatedTime = 0L;
        lastTime = 0L;
        lastTimestamp = 0L;
        skipNext = false;
    }
}

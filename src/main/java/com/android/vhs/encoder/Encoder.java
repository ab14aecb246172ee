/*
 * Starts audio capture. poller.start opens the recorder and sets recording, then a new thread runs
 * the poll loop until stop clears the volatile flag.
 */
package com.android.vhs.encoder;

public class Encoder {

	volatile boolean recording = false;
	Muxer encoder;
	private AudioRecordPoller poller = new AudioRecordPoller(this);

	public void start() {
		poller.start();
		Thread thread = new Thread(poller);
		thread.start();
	}

	public void setEncoder(Muxer encoder) {
		this.encoder = encoder;
	}

	public void queueFrame(byte[] encoderFrame) {
		// offer drops the buffer when the 50-slot pool is already full.
		poller.bufferQueue.offer(encoderFrame);

	}

	public void stop() {
		this.recording = false;
	}

}

package com.android.vhs.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

public class AudioRecordPoller implements Runnable {

	final Encoder owner;
	private AudioRecord recorder;
	private int chunkSize;
	ArrayBlockingQueue<byte[]> bufferQueue;
	private int bufferSize;

	public AudioRecordPoller(Encoder owner) {
		this.owner = owner;
		chunkSize = 2048;
		bufferQueue = new ArrayBlockingQueue<byte[]>(50);
	}

	public void start() {

		int minSize = AudioRecord.getMinBufferSize(44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		bufferSize = minSize;

		// Replaces minSize with 24 chunks, 49152 bytes.
		bufferSize = chunkSize * 24;
		// Make sure the requested buffer size is valid, if it is not, calculate
		// a multiple of the min buffer size that works
		if (bufferSize < minSize) {
			// A minSize of 60000 gives (29+1)*2048*2 = 122880.
			bufferSize = ((minSize / chunkSize) + 1) * chunkSize * 2;
		}
		// Prefills half the 50 slots so early reads reuse buffers.
		for (int i = 0; i < 25; i++) {
			bufferQueue.add(new byte[chunkSize]);
		}

		this.recorder = new AudioRecord(AudioSource.MIC, 44100,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);

		recorder.startRecording();
		// Set before the polling thread starts, so a stop() that comes first is kept.
		owner.recording = true;
	}

	@Override
	public void run() {

		while (owner.recording) {
			long timeStamp = System.nanoTime();
			byte[] buffer = bufferQueue.poll();
			if (buffer == null) {
				// Empty queue: allocates a fresh chunk instead of waiting.
				buffer = new byte[chunkSize];
			}

			int readBytes = recorder.read(buffer, 0, chunkSize);

			// An error is only logged, and a short read pushes just the bytes read.
			if (readBytes < 0) {
				Log.e("AudioSoftwarePoller", "Read error");
			} else if (owner.encoder != null) {
				owner.encoder.pushFrame(readBytes < chunkSize ? Arrays.copyOf(buffer, readBytes) : buffer, timeStamp);
			}
		}

		// Released only after stop() ends the loop.
		if (recorder != null) {
			recorder.setRecordPositionUpdateListener(null);
			recorder.release();
		}

	}

}

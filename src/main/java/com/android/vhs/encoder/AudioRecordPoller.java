package com.android.vhs.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.util.concurrent.ArrayBlockingQueue;

public class AudioRecordPoller implements Runnable {

	final Encoder owner;
	private AudioRecord recorder;
	private int chunkSize;
	ArrayBlockingQueue bufferQueue;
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

	}

	@Override
	public void run() {

		owner.recording = true;
		while (owner.recording) {
			long timeStamp = System.nanoTime();
			byte[] buffer = (byte[]) bufferQueue.poll();
			if (buffer == null) {
				// Empty queue: allocates a fresh chunk instead of waiting.
				buffer = new byte[chunkSize];
			}

			int readBytes = recorder.read(buffer, 0, chunkSize);

			// Errors are only logged; the buffer is still pushed.
			if (readBytes == AudioRecord.ERROR_INVALID_OPERATION
					|| readBytes == AudioRecord.ERROR_BAD_VALUE) {
				Log.e("AudioSoftwarePoller", "Read error");
			}

			if (owner.encoder != null) {
				owner.encoder.pushFrame(buffer, timeStamp);
			}
		}

		// Released only after stop() ends the loop.
		if (recorder != null) {
			recorder.setRecordPositionUpdateListener(null);
			recorder.release();
		}

	}

}

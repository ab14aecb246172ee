package com.android.vhs.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.android.vhs.media.MediaUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encodes 16-bit mono 44.1 kHz PCM to AAC in MediaUtils.tempAudioFile(). Frames are encoded one
 * at a time on a single worker thread, in the order they were pushed.
 */
public class Muxer {

	private static final String MIME = "audio/mp4a-latm";

	/**
	 * Frames queued and not yet encoded; each EncoderTask lowers it when it has run.
	 */
	int pendingCount;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final MediaCodec codec;
	private final MediaMuxer muxer;
	private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	private int trackIndex = -1;

	public Muxer() {
		// Must match the PCM pushed in: mono 16-bit at 44,100 Hz is 88,200 bytes a second.
		MediaFormat format = MediaFormat.createAudioFormat(MIME, 44100, 1);
		format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		codec = MediaUtils.createEncoderForType(MIME);
		codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		codec.start();
		try {
			muxer = new MediaMuxer(MediaUtils.tempAudioFile().getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public void pushFrame(byte[] frame, long timestampNs) {
		// Counted before the task is queued, so pendingCount never runs below the tasks still
		// waiting.
		pendingCount++;
		executor.execute(new EncoderTask(this, this, frame, timestampNs));
	}

	/**
	 * Runs on the worker thread: hands the PCM to the encoder and writes what it has ready.
	 */
	public void writeFrame(byte[] frame, long timestampNs) {
		// Timeout -1 blocks until the encoder frees an input buffer.
		int index = codec.dequeueInputBuffer(-1);
		ByteBuffer input = codec.getInputBuffers()[index];
		input.clear();
		// The frame must fit one input buffer, or put throws BufferOverflowException.
		input.put(frame);
		// MediaCodec takes microseconds: 1,500,000,000 ns becomes 1,500,000.
		codec.queueInputBuffer(index, 0, frame.length, timestampNs / 1000, 0);
		drain(false);
	}

	/**
	 * Ends the stream, writes the rest and closes the file.
	 */
	public void finish() {
		// Uses the codec on the calling thread, outside the worker, so it belongs after every
		// queued frame has run (pendingCount 0).
		int index = codec.dequeueInputBuffer(-1);
		// An empty buffer carrying only the end-of-stream flag.
		codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		drain(true);
		codec.stop();
		codec.release();
		muxer.stop();
		muxer.release();
		executor.shutdown();
	}

	/**
	 * Without endOfStream it returns once the encoder has nothing ready; with it, once the
	 * end-of-stream buffer has come out.
	 */
	private void drain(boolean endOfStream) {
		while (true) {
			// Mid-stream it polls without waiting; at the end it waits up to 10 ms a try.
			int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
			if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// At end of stream a timeout only retries until the flagged buffer comes out.
				if (!endOfStream) {
					return;
				}
			} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				// Comes once, before the first sample: the muxer can start only with the track's format.
				trackIndex = muxer.addTrack(codec.getOutputFormat());
				// Samples are written only after this; trackIndex is -1 until then.
				muxer.start();
			} else if (index >= 0) {
				ByteBuffer output = codec.getOutputBuffers()[index];
				// The codec config is already in the track's format.
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
					// Size 0 skips the write below, while the buffer is still released.
					bufferInfo.size = 0;
				}
				if (bufferInfo.size != 0) {
					// The muxer reads from position to limit, so the window is set to this sample.
					output.position(bufferInfo.offset);
					output.limit(bufferInfo.offset + bufferInfo.size);
					muxer.writeSampleData(trackIndex, output, bufferInfo);
				}
				// Every output buffer goes back to the codec, written or not.
				codec.releaseOutputBuffer(index, false);
				if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
					return;
				}
			}
		}
	}
}

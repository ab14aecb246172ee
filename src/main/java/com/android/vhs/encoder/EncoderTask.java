/*
 * One unit of work for a Muxer: it either writes a single frame with its timestamp or finishes the
 * encoder. The frame constructor and a FINALIZE_ENCODER command leave the task ready. An
 * ENCODE_FRAME command built without a frame stays unready.
 */
package com.android.vhs.encoder;

import android.util.Log;

class EncoderTask implements Runnable {
	final Muxer owner;
	private Muxer encoder;
	private EncoderCommand operation;
	boolean ready; // indicates that the fields are initialized and ready to
							// run()
	private byte[] frame;
	long timestamp;
	
	public EncoderTask(Muxer owner, Muxer encoder, byte[] frame, long timestamp) {
		this.owner = owner;
		this.ready = false;
		setEncoder(encoder);
		setFrame(frame, timestamp);

	}

	public EncoderTask(Muxer owner, Muxer encoder, EncoderCommand operation) {
		this.owner = owner;
		this.ready = false;
		setEncoder(encoder);
		this.operation = operation;
		
		switch (operation) {
		case FINALIZE_ENCODER:
			markReady();
			break;
		default:
			break;
		}
	}

	private void markReady() {
		ready = true;
	}

	private void setEncoder(Muxer encoder) {
		this.encoder = encoder;
	}

	private void setFrame(byte[] frame, long timestamp) {
		this.frame = frame;
		this.timestamp = timestamp;
		this.ready = true;
		this.operation = EncoderCommand.ENCODE_FRAME;
	}
	
	private void writeFrame() {
		// A null encoder or frame skips the write, yet run still counts the task as done.
		if (this.encoder == null || this.frame == null) {
			return;
		}
		this.encoder.writeFrame(frame, timestamp);
		frame = null;
	}
	
	private void finalizeEncoder() {
		encoder.finish();
	}

	@Override
	public void run() {
		// Only a ready task runs and decrements pendingCount. Since ready is cleared afterwards,
		// running the same task a second time only logs an error.
		if (ready) {
			switch (operation) {
			case FINALIZE_ENCODER:
				finalizeEncoder();
				break;
			case ENCODE_FRAME:
				writeFrame();
				break;
			default:
				break;
			}
			ready = false;
			this.owner.pendingCount--;
		} else {
			Log.e("encoderTask", "run() called but EncoderTask not initialized");
		}
	}
}

/*
 * Pairs a fixed Muxer with an int count that starts at zero.
 */
package com.android.vhs.encoder;

class EncoderHolder {
	final Muxer encoder;
	int count;

	EncoderHolder(Muxer encoder) {
		this.encoder = encoder;
		this.count = 0;
	}

}

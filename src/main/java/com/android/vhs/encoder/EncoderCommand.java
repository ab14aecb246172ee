package com.android.vhs.encoder;

/**
 * Commands that an EncoderTask can process.
 */
enum EncoderCommand {
	/**
	 * ENCODE_FRAME is only set along with a frame.
	 */
	ENCODE_FRAME, FINALIZE_ENCODER
}

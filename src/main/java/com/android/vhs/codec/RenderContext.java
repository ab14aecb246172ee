package com.android.vhs.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the rendered RGBA frames (R, G, B holding Y, U, V), turns each into the encoder's YUV
 * layout with convert, and feeds the AVC encoder. The encoder's output, codec config included, is
 * written as an Annex-B H.264 file, and each frame's presentation time in microseconds is kept
 * for DurationFixedH264Track.
 */
public abstract class RenderContext
{
  public final int width;
  public final int height;

  private byte[] buffer;

  private MediaCodec encoder;
  private ByteBuffer[] inputBuffers;
  private ByteBuffer[] outputBuffers;
  private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
  private FileOutputStream output;
  private List<Long> times = new ArrayList<Long>();

  public RenderContext(int w, int h)
  {
    width = w;
    height = h;
  }

  /**
   * The same array for every frame, made again only when the size changes.
   */
  public byte[] getBuffer(int size)
  {
    // Callers get the same array each time, so a frame's bytes are overwritten by the next call of
    // the same size.
    if (buffer == null || buffer.length != size)
      buffer = new byte[size];
    return buffer;
  }

  protected abstract byte[] convert(byte[] image);

  /**
   * Configures and starts the encoder for this size and colour format, writing to h264File.
   */
  public void startEncoding(MediaCodec encoder, int colorFormat, int bitRate, File h264File) throws IOException
  {
    MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
    // The frame rate is nominal; the real timing comes from the recorded presentation times.
    format.setInteger(MediaFormat.KEY_FRAME_RATE, 24);
    // One keyframe a second, in seconds as MediaFormat counts it.
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    encoder.start();

    this.encoder = encoder;
    inputBuffers = encoder.getInputBuffers();
    outputBuffers = encoder.getOutputBuffers();
    output = new FileOutputStream(h264File);
  }

  /**
   * Called by EglRenderTarget with each frame's pixels and time.
   */
  public void encodeFrame(byte[] image, long nsecs)
  {
    byte[] frame = convert(image);

    int index;
    // while no input is free, draining lets an encoder whose outputs are full go on
    while ((index = encoder.dequeueInputBuffer(10000)) < 0)
      drain(false);

    ByteBuffer input = inputBuffers[index];
    input.clear();
    input.put(frame);
    // Nanoseconds to microseconds: 33366000 ns becomes 33366 µs.
    encoder.queueInputBuffer(index, 0, frame.length, nsecs / 1000, 0);

    drain(false);
  }

  /**
   * Ends the stream, writes the rest, releases the encoder and closes the file; returns the
   * presentation times (microseconds) of the frames written, in stream order.
   */
  public long[] stopEncoding() throws IOException
  {
    int index;
    // The end-of-stream marker also needs a free input buffer.
    while ((index = encoder.dequeueInputBuffer(10000)) < 0)
      drain(false);
    encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

    drain(true);

    encoder.stop();
    encoder.release();
    output.close();

    long[] result = new long[times.size()];
    for (int i = 0; i < result.length; i++)
      result[i] = times.get(i);
    return result;
  }

  /**
   * Writes what the encoder has ready; at the end of the stream it waits for the last buffer.
   */
  private void drain(boolean endOfStream)
  {
    while (true)
    {
      // Non-blocking while frames are still coming; at the end each wait is 10 ms.
      int index = encoder.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);

      // At the end of the stream TRY_AGAIN_LATER keeps looping until the END_OF_STREAM flag
      // arrives.
      if (index == MediaCodec.INFO_TRY_AGAIN_LATER && !endOfStream)
        return;

      // Fetch the output buffers again after they change, or old indices would point at stale
      // buffers.
      if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
      {
        outputBuffers = encoder.getOutputBuffers();
      }
      else if (index >= 0)
      {
        ByteBuffer data = outputBuffers[index];
        // Only the valid bytes, from offset to offset plus size, are written.
        data.position(info.offset);
        data.limit(info.offset + info.size);
        try
        {
          output.getChannel().write(data);
        }
        catch (IOException e)
        {
          // Wrapped because encodeFrame declares no checked exception.
          throw new RuntimeException(e);
        }

        // the codec config (SPS, PPS) is written but is no frame
        if (info.size != 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0)
          times.add(info.presentationTimeUs);

        encoder.releaseOutputBuffer(index, false);

        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
          return;
      }
    }
  }
}

/*
 * Transcodes the audio track chosen by MediaUtils.findAudioTrack into AAC-LC. Each encoded packet
 * is written to the output file behind a 7-byte ADTS header, and the file is then reopened as an
 * mp4parser AAC track. transcode drives a single loop: each pass moves one extracted sample into
 * the decoder, drains the encoder, and hands at most one decoded PCM buffer to feedEncoder. The
 * codecs, their buffer arrays, the output stream and the end flags are instance fields shared by
 * all three methods. feedEncoder and drainEncoder therefore only work once transcode has
 * configured and started both codecs.
 */
package com.android.vhs.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.android.vhs.media.MediaUtils;
import com.android.vhs.util.IoUtils;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioTranscoder
{
  private MediaCodec encoder;
  private MediaCodec decoder;
  /**
   * Arrays from the pre-API-21 getInputBuffers/getOutputBuffers calls, indexed by the ids that
   * dequeue returns; the output arrays are fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
   */
  private ByteBuffer[] encoderOutputBuffers;
  private ByteBuffer[] encoderInputBuffers;
  private ByteBuffer[] decoderOutputBuffers;
  private ByteBuffer[] decoderInputBuffers;
  
  /**
   * Both feed the ADTS header and are read from the input format, not from the encoder's output
   * format.
   */
  private int samplingFrequencyIndex;
  private int channelCount;
  
  /**
   * Opened by transcode; drainEncoder writes nothing while it is null.
   */
  private OutputStream outputStream;
  private boolean stopped;

  public AudioTranscoder(File inputFile, File outputFile)
  {
    this.inputFile = inputFile;
    this.outputFile = outputFile;
  }
  
  /**
   * Fills the 7-byte header that drainEncoder writes before each packet. The 13-bit frame length
   * counts the header itself and is split as 2 bits in header[3], 8 in header[4] and 3 in
   * header[5]. For a 371-byte packet, frameLength is 378 (0x17A): header[3] gets 0 from it,
   * header[4] is 378 >> 3 = 47 and header[5] is (378 & 7) << 5 = 64.
   */
  private void writeAdtsHeader(byte[] header, int packetLen)
  {
    int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    int freqIdx = samplingFrequencyIndex;
    int chanCfg = channelCount;
    int frameLength = packetLen + 7; // payload plus the 7-byte header

    // fill in ADTS data
    header[0] = (byte) 0xFF;
    header[1] = (byte) 0xF1;
    // The profile is stored minus one (AAC-LC 2 becomes 1 in the top two bits), then the 4-bit
    // sampling index, then the high bit of the 3-bit channel configuration.
    header[2] = (byte) (((profile - 1) << 6) + (freqIdx << 2) + (chanCfg >> 2));
    // The low two channel bits go on top: with 2 channels, (2 & 3) << 6 = 128 here, while
    // header[2] got 2 >> 2 = 0.
    header[3] = (byte) (((chanCfg & 3) << 6)
        | ((frameLength & 0x1800) >> 11));
    header[4] = (byte) ((frameLength & 0x7FF) >> 3);
    // The remaining header bits stay zero.
    header[5] = (byte) ((frameLength & 7) << 5);
    header[6] = 0;
  }

  /**
   * Loop-exit flags for transcode; drainEncoder also writes outputEnded. None is reset, so they
   * keep their final values after transcode returns.
   */
  boolean outputEnded = false;
  boolean inputEnded = false;
  boolean decoderEnded = false;

  private File inputFile;

  private File outputFile;

  /**
   * Blocks until one encoder input slot is free, draining encoder output on every try so the
   * encoder can hand slots back. An empty array is queued as end of stream with no data. Any other
   * frame is copied whole, and a frame larger than the slot makes put throw
   * BufferOverflowException. Returns the result of the last drain.
   */
  private boolean feedEncoder(byte[] decodedFrame, long time)
  {
    // This local only carries the last drainEncoder result; the field of the same name is set
    // inside drainEncoder.
    boolean outputEnded = false;

    int inputId = -1;

    boolean inputQueued = false;

    while (!inputQueued)
    {
      outputEnded = drainEncoder();
      // Waits up to 10 ms; a negative id means no slot yet, so the loop drains and tries again.
      inputId = encoder.dequeueInputBuffer(10000);
      if (inputId >= 0)
      {
        if (decodedFrame.length == 0)
        {
          encoder.queueInputBuffer(inputId, 0, 0, time,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        else
        {
          ByteBuffer inputBuffer = encoderInputBuffers[inputId];
          inputBuffer.clear();
          inputBuffer.put(decodedFrame);
          encoder.queueInputBuffer(inputId, 0, decodedFrame.length, time, 0);
        }
        inputQueued = true;
      }
    }

    return outputEnded;
  }

  /**
   * Pulls every encoder packet that becomes ready within 10 ms waits and appends it to
   * outputStream. It stops on INFO_TRY_AGAIN_LATER, on the end-of-stream flag, or when stopped is
   * set. It resets the outputEnded field on entry and returns its new value, so a call that sees
   * no end-of-stream buffer reports false.
   */
  private boolean drainEncoder()
  {
    MediaCodec.BufferInfo outputInfo = new MediaCodec.BufferInfo();

    outputEnded = false;

    boolean doLoop = true;

    while (doLoop && !outputEnded && !stopped)
    {

      int outputId = encoder.dequeueOutputBuffer(outputInfo, 10000);

      if (outputId == MediaCodec.INFO_TRY_AGAIN_LATER)
      {
        doLoop = false;
      }
      else if (outputId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
      {
        // Ids index this array, so it must be refreshed before the next buffer is read.
        encoderOutputBuffers = encoder.getOutputBuffers();
      }
      else if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
      {

      }
      else if (outputId >= 0)
      {
        ByteBuffer outputBuffer = encoderOutputBuffers[outputId];

        // Buffers with no payload, such as a bare end-of-stream marker, are released without
        // writing anything.
        if (outputInfo.size != 0)
        {
          // The codec's offset and size bound the bytes that get copies out.
          outputBuffer.position(outputInfo.offset);
          outputBuffer.limit(outputInfo.offset + outputInfo.size);
          if (outputStream != null)
          {
            byte[] header = new byte[7];
            byte[] outData = new byte[outputInfo.size];
            writeAdtsHeader(header, outputInfo.size);
            outputBuffer.get(outData);
            outputBuffer.position(outputInfo.offset);
            try
            {
              outputStream.write(header);
              outputStream.write(outData);
            }
            catch (IOException e)
            {
              // Write failures escape as unchecked exceptions, which the catch in transcode
              // handles by closing and releasing everything.
              throw new RuntimeException(e);
            }
          }
        }

        // The flag is checked on every buffer, including empty ones, so a payload-free
        // end-of-stream marker still ends the loop.
        outputEnded = (outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        encoder.releaseOutputBuffer(outputId, false);
      }

      if (outputId == MediaCodec.INFO_TRY_AGAIN_LATER)
        break;
    }

    return outputEnded;
  }


  /**
   * Runs the whole conversion synchronously and returns a one-element list holding the AAC track
   * parsed back from outputFile. Any IOException or RuntimeException during setup or the loop
   * closes the stream, releases the extractor and both codecs, and is rethrown. After success,
   * both codecs are stopped, released and nulled.
   */
  public List transcode() throws IOException
  {
    outputStream = new FileOutputStream(outputFile);

    MediaExtractor extractor = new MediaExtractor();
    try
    {
      extractor.setDataSource(inputFile.getPath());
      int trackIndex = MediaUtils.findAudioTrack(extractor);
      
      MediaFormat inputFormat = extractor.getTrackFormat(trackIndex);
      extractor.selectTrack(trackIndex);
      
      // AAC encoder; the ADTS header assumes this MIME type and the LC profile set below.
      encoder = MediaUtils.createEncoderForType("audio/mp4a-latm");
      
      // The decoder is chosen from the input track's own MIME type.
      decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));

      /*
       * AAC
       */
      MediaFormat outputFormat = new MediaFormat();
      outputFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
      outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
        MediaCodecInfo.CodecProfileLevel.AACObjectLC);

      // Rate, channel count and bit rate go through MediaUtils, with 44100, 1 and 128000 passed
      // for the respective keys.
      MediaUtils.copyIntegerFormatKey(inputFormat, outputFormat, MediaFormat.KEY_SAMPLE_RATE, 44100);
      MediaUtils.copyIntegerFormatKey(inputFormat, outputFormat, MediaFormat.KEY_CHANNEL_COUNT, 1);
      MediaUtils.copyIntegerFormatKey(inputFormat, outputFormat, MediaFormat.KEY_BIT_RATE, 128000);
      
      // Read straight from the input format. getInteger throws if the key is absent, and a rate
      // missing from the mp4parser map yields null, whose unboxing throws NullPointerException;
      // both reach the catch below.
      samplingFrequencyIndex = AACTrackImpl.samplingFrequencyIndexMap.get(inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
      channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      // The ADTS channel field holds three bits, so 8 channels are written as configuration 7; bit
      // 3 of the value 8 would otherwise be dropped by writeAdtsHeader.
      if (channelCount == 8)
        channelCount = 7;

      
      encoder.configure(outputFormat, null, null,
        MediaCodec.CONFIGURE_FLAG_ENCODE);
      decoder.configure(inputFormat, null, null, 0);

      encoder.start();
      decoder.start();

      // The pre-API-21 buffer arrays are fetched only after start.
      encoderOutputBuffers = encoder.getOutputBuffers();
      encoderInputBuffers = encoder.getInputBuffers();
      decoderOutputBuffers = decoder.getOutputBuffers();
      decoderInputBuffers = decoder.getInputBuffers();
      MediaCodec.BufferInfo decoderOutputInfo = new MediaCodec.BufferInfo();


      List<Long> times = new ArrayList<Long>();
      List<Long> decTimes = new ArrayList<Long>();

      // Each pass feeds at most one compressed sample, drains the encoder and moves at most one
      // decoded buffer. The loop ends once the encoder's end-of-stream buffer is drained or
      // stopped is set.
      while (!outputEnded && !stopped)
      {
        if (!inputEnded)
        {
          int inputBufIndex = decoder.dequeueInputBuffer(10000);
          if (inputBufIndex >= 0)
          {
            ByteBuffer dstBuf = decoderInputBuffers[inputBufIndex];
            dstBuf.clear();

            // A negative size means the extractor has no more samples.
            int sampleSize = extractor.readSampleData(dstBuf, 0);

            if (sampleSize < 0)
            {
              // An empty end-of-stream buffer tells the decoder to flush; no further input is read
              // after this.
              decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputEnded = true;
            }
            else
            {
              long presentationTimeUs = extractor.getSampleTime();
              decoder.queueInputBuffer(inputBufIndex, 0, sampleSize,
                presentationTimeUs, 0);
              extractor.advance();
            }

          }
        }

        // Draining before pulling decoder output frees encoder input slots that feedEncoder would
        // otherwise wait on.
        outputEnded = drainEncoder();

        if (!decoderEnded)
        {
          int outputId = decoder.dequeueOutputBuffer(decoderOutputInfo, 10000);

          if (outputId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
          {
            // The new format is not used; PCM bytes pass to the encoder unchanged.
            decoder.getOutputFormat();
          }
          else if (outputId == MediaCodec.INFO_TRY_AGAIN_LATER)
          {
            
          }
          else if (outputId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
          {
            decoderOutputBuffers = decoder.getOutputBuffers();
          }
          else if (outputId >= 0)
          {
            // An empty frame is what feedEncoder queues as end of stream, so a zero-size decoder
            // buffer forwards end of stream.
            byte[] data = new byte[0];
            // The decoder's end-of-stream buffer can still carry its last PCM frame.
            if ((decoderOutputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
            {
              decoderEnded = true;
            }
            if (decoderOutputInfo.size > 0)
            {
              decoderOutputBuffers[outputId].position(decoderOutputInfo.offset);
              data = new byte[decoderOutputInfo.size];
              decoderOutputBuffers[outputId].get(data);

              decTimes.add(decoderOutputInfo.presentationTimeUs);
            }

            // The PCM is already copied out, so the buffer is returned before feedEncoder, which
            // may block waiting for an encoder slot.
            decoder.releaseOutputBuffer(outputId, false);
            // an empty frame signals end of stream to the encoder
            feedEncoder(data, decoderOutputInfo.presentationTimeUs);
            // When the final buffer carried PCM, that frame went in above as ordinary data, so end
            // of stream needs a separate empty frame. When it carried none, the call above already
            // sent it.
            if (decoderEnded && data.length > 0)
              feedEncoder(new byte[0], decoderOutputInfo.presentationTimeUs);
          }
        }
      }

      long[] decodedTimes = new long[times.size()];

      for (int i = 0; i < times.size(); i++)
        decodedTimes[i] = times.get(i);
    }
    catch (IOException | RuntimeException e)
    {
      // A failure part way still closes the output and releases what was opened.
      IoUtils.closeQuietly(outputStream);
      extractor.release();
      if (encoder != null)
        encoder.release();
      if (decoder != null)
        decoder.release();
      throw e;
    }

    // The stream must be closed before the file is reopened and parsed below.
    if (outputStream != null)
      try
      {
        outputStream.close();
      }
      catch (IOException e)
      {
        throw new RuntimeException(e);
      }

    encoder.stop();
    decoder.stop();
    encoder.release();
    decoder.release();
    extractor.release();
    // Nulled so the fields hold no released codecs.
    decoder = null;
    encoder = null;


    DataSource channel = null;

    List<Track> outputTracks = null;

    try
    {
      channel = new FileDataSourceImpl(outputFile);
      // AACTrackImpl reads back the ADTS frames just written, relying on the headers built by
      // writeAdtsHeader.
      outputTracks = Collections.singletonList(new AACTrackImpl(channel));
    }
    catch (Exception e)
    {
      // an unreadable output fails the transcode
      throw new IOException(e);
    }

    return outputTracks;
  }

}

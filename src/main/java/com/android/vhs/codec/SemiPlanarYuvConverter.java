/*
 * Converts a 4-byte-per-pixel image into semi-planar 4:2:0 YUV of width*height*3/2 bytes, with a
 * fresh SemiPlanarChromaWorker thread per call.
 */
package com.android.vhs.codec;

public class SemiPlanarYuvConverter extends RenderContext
{
  public SemiPlanarYuvConverter(int w, int h)
  {
    super(w, h);
  }

  @Override
  protected byte[] convert(byte[] image)
  {
    byte[] processedOutput = getBuffer(width * height * 3 / 2);

    Thread chromaThread = new Thread(
        new SemiPlanarChromaWorker(this, processedOutput, image));

    chromaThread.start();

    // luma plane is filled here while the worker fills the interleaved chroma plane
    for (int y = 0, p = 0; p < (width * height); y += 4)
    {
      processedOutput[p++] = image[y];
    }

    // The worker writes only from width*height on, so the threads never overlap; join publishes
    // its writes before returning.
    try
    {
      chromaThread.join();
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }

    return processedOutput;
  }
}

/*
 * Converts a 4-byte-per-pixel image into planar 4:2:0 YUV of width*height*3/2 bytes, with a fresh
 * PlanarChromaWorker thread per call.
 */
package com.android.vhs.codec;

public class PlanarYuvConverter extends RenderContext
{
  public PlanarYuvConverter(int w, int h)
  {
    super(w, h);
  }

  @Override
  protected byte[] convert(byte[] image)
  {
    byte[] processedOutput = getBuffer(width * height * 3 / 2);

    Thread chromaThread = new Thread(new PlanarChromaWorker(this, processedOutput, image));

    chromaThread.start();

    // luma plane is filled here while the worker fills the chroma planes
    for (int y = 0, p = 0; p < (width * height); y += 4)
    {
      processedOutput[p++] = image[y];
    }

    // The worker writes only from index width*height on, so the threads never overlap; join makes
    // its writes visible before returning.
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

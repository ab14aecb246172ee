/*
 * Fills the two separate chroma planes of a planar 4:2:0 buffer from 4-byte-per-pixel input, on
 * the thread PlanarYuvConverter.convert starts.
 */
package com.android.vhs.codec;

class PlanarChromaWorker implements Runnable
{
  final PlanarYuvConverter converter;
  
  final byte[] output;
  
  final byte[] input;

  PlanarChromaWorker(PlanarYuvConverter converter, byte[] output, byte[] input)
  {
    this.converter = converter;
    this.output = output;
    this.input = input;
  }
  
  @Override
  public void run()
  {
    int u = converter.width * converter.height;
    // With a 4x2 image and a 12-byte output, u starts at 8 and v at 10; the first plane gets input
    // bytes 1 and 9, the second gets bytes 2 and 10.
    int v = u + (output.length - u) / 2;

    // one sample per 2x2 block, taken from every other pixel of every other row
    for (int y = 0, i = 0; y < converter.height; y += 2)
    {
      for (int x = 0; x < converter.width; x += 2, i += 8)
      {
        output[u++] = input[i + 0 + 1];
        output[v++] = input[i + 0 + 2];
      }
      i += converter.width * 4;
    }
  }
  
}

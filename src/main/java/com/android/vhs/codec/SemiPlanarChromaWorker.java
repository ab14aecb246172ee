/*
 * Fills the interleaved chroma plane of a semi-planar 4:2:0 buffer, writing byte 2 then byte 1 of
 * each 2x2 block's top-left pixel.
 */
package com.android.vhs.codec;

class SemiPlanarChromaWorker implements Runnable
{
  final SemiPlanarYuvConverter converter;
  
  final byte[] output;
  
  final byte[] input;

  SemiPlanarChromaWorker(SemiPlanarYuvConverter converter, byte[] output, byte[] input)
  {
    this.converter = converter;
    this.output = output;
    this.input = input;
  }
  
  @Override
  public void run()
  {
    int p = converter.width * converter.height;

    // For width 4, output[8..11] gets input bytes 2, 1, 10, 9; i then skips the odd row.
    for (int y = 0, i = 0; y < converter.height; y += 2)
    {
      for (int x = 0; x < converter.width; x += 2, i += 8, p += 2)
      {
        output[p + 0] = input[i + 0 + 2];
        output[p + 1] = input[i + 0 + 1];
      }

      i += converter.width * 4;
    }
  }
  
}

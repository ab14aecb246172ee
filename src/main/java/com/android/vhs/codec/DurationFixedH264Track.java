/*
 * An H.264 track whose per-sample durations come from the supplied presentation times rather than
 * from a fixed frame rate. Reflection reaches H264TrackImpl's private decodingTimes array and
 * edits it in place.
 */
package com.android.vhs.codec;

import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;

import java.io.IOException;
import java.lang.reflect.Field;

public class DurationFixedH264Track extends H264TrackImpl
{

  public DurationFixedH264Track(DataSource dataSource, long[] presentationTimesUs) throws IOException
  {
    super(dataSource, "eng", 1000000, 1000);

    try
    {
      Field fld = H264TrackImpl.class.getDeclaredField("decodingTimes");

      fld.setAccessible(true);

      long[] decodingTimes = (long[]) fld.get(this);

      for (int i = 0; i < decodingTimes.length; i++)
      {
        // Durations are differences of consecutive times, and samples past the last time get
        // 40000. Times 0, 33333, 66666 over four samples give 33333, 33333, 40000, 40000.
        decodingTimes[i] = i + 1 < presentationTimesUs.length ? (presentationTimesUs[i + 1] - presentationTimesUs[i]) : 40 * 1000;
      }
    }
    catch (NoSuchFieldException e)
    {
      throw new RuntimeException();
    }
    catch (IllegalAccessException e)
    {
      throw new RuntimeException(e);
    }
  }
}

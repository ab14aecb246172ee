/*
 * An unchecked exception carrying only a message, also caught as IllegalArgumentException.
 */
package com.android.vhs.codec;

public class UnsupportedApiException extends IllegalArgumentException
{
  public UnsupportedApiException(String message)
  {
    super(message);
  }
}

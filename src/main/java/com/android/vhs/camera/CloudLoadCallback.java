/*
 * Receives the result of a cache load: the file or the error.
 */
package com.android.vhs.camera;

import java.io.File;

public interface CloudLoadCallback {
   void onSuccess(File file);

   void onFailure(Exception error);
}

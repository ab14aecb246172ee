/*
 * Runs one scheduled cache load. An existing cache file is reported at once; otherwise it
 * downloads only if the load is still pending and no other task already holds the key, which the
 * set's add call checks and claims in one step.
 */
package com.android.vhs.camera;

import android.net.Uri;

import java.io.File;

class CloudLoadTask implements Runnable {
   final CloudCache cache;
   final Uri uri;

   CloudLoadTask(CloudCache cache, Uri uri) {
      this.cache = cache;
      this.uri = uri;
   }

   @Override
   public void run() {
      String key = this.cache.keyFor(this.uri);
      File f = new File(this.cache.cacheDir, this.cache.keyFor(this.uri));
      if(f.exists()) {
         this.cache.notifyListener(this.uri, f, null);
      } else if(this.cache.pendingKeys.contains(key) && this.cache.downloadingKeys.add(key)) {
         this.cache.downloadToCache(this.uri);
      }

   }
}

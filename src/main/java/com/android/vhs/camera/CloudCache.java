/*
 * Copies content or web URIs into a private cache directory and reports the file to a registered
 * callback. requestLoad stores the callback and a pending key, then schedules a CloudLoadTask two
 * seconds later on a thread pool. That task reports an existing cache file or calls
 * downloadToCache. pendingKeys lets cancelLoad stop a queued load, and downloadingKeys stops two
 * tasks from downloading one key at once. Callbacks run on pool threads.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.net.Uri;

import com.android.vhs.util.FileUtils;
import com.android.vhs.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CloudCache {
   protected Context context;
   File cacheDir;
   private ScheduledExecutorService executor;
   /**
    * One callback per key; a later requestLoad for the same URI replaces it.
    */
   private Map listeners = new ConcurrentHashMap();
   Set pendingKeys;
   Set downloadingKeys;

   protected CloudCache(Context context) {
      this.pendingKeys = Collections.newSetFromMap(new ConcurrentHashMap());
      this.downloadingKeys = Collections.newSetFromMap(new ConcurrentHashMap());
      // One scheduled thread per processor, at least one.
      this.executor = Executors.newScheduledThreadPool(Math.max(Runtime.getRuntime().availableProcessors(), 1));
      this.cacheDir = new File(context.getCacheDir(), "cloud");
      FileUtils.prepareDirectory(this.cacheDir);
      this.cacheDir.mkdirs();
   }

    /**
     * http and https are fetched with a blocking OkHttp call; any other scheme goes to the content
     * resolver.
     */
    private InputStream openStream(Uri uri) throws IOException {

       InputStream stream;
      if(uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
          stream = new com.squareup.okhttp.OkHttpClient().newCall(new com.squareup.okhttp.Request.Builder().url(uri.toString()).build()).execute().body().byteStream();
      } else {
          stream = this.context.getContentResolver().openInputStream(uri);
      }
      return stream;
   }

   /**
    * Cache file name is the decimal String.hashCode of the URI text, so it may be negative, e.g.
    * "-42"; equal URI strings always share a file.
    */
   final String keyFor(Uri uri) {
      return String.valueOf(uri.toString().hashCode());
   }

   /**
    * Null is ignored. A download already running still finishes, but with its callback removed it
    * reports to no one.
    */
   void cancelLoad(Uri uri) {
      if(uri != null) {
         this.pendingKeys.remove(this.keyFor(uri));
         this.listeners.remove(this.keyFor(uri));
      }

   }

   void requestLoad(Uri uri, CloudLoadCallback listener) {
      this.listeners.put(this.keyFor(uri), listener);
      this.pendingKeys.add(this.keyFor(uri));
      this.executor.schedule(new CloudLoadTask(this, uri), 2L, TimeUnit.SECONDS);
   }

   void notifyListener(Uri uri, File file, Exception ex) {
      CloudLoadCallback listener = (CloudLoadCallback)this.listeners.get(this.keyFor(uri));
      if(listener != null) {
         if(ex != null) {
            listener.onFailure(ex);
         } else {
            listener.onSuccess(file);
         }
      }

   }

   void downloadToCache(Uri uri) {
      File original = new File(this.cacheDir, this.keyFor(uri));
      // Data lands here first, so an interrupted download never leaves a file at the path
      // CloudLoadTask treats as cached.
      File temp = new File(this.cacheDir, this.keyFor(uri) + ".tmp");
      Exception error = null;
      // A URI with no authority is not read at all, and fails.
      if (uri.getAuthority() == null) {
          error = new FileNotFoundException(uri.toString());
      } else {
          BufferedInputStream inputStream = null;
          BufferedOutputStream outputStream = null;
          try {
              inputStream = new BufferedInputStream(this.openStream(uri));
              outputStream = new BufferedOutputStream(new FileOutputStream(temp));
              byte[] buffer = new byte[2048];

              int readCount;
              // Copies in 2048-byte chunks until read returns -1.
              while ((readCount = inputStream.read(buffer)) > 0) {
                  outputStream.write(buffer, 0, readCount);
              }
          } catch (IOException e) {
              error = e;
          } finally {
              IoUtils.closeQuietly(outputStream);
              IoUtils.closeQuietly(inputStream);
          }
      }

      // On error the partial file is deleted; otherwise it is renamed into place before the
      // callback receives it.
      if(error != null) {
         temp.delete();
      } else {
         temp.renameTo(original);
      }

      if(error != null) {
         this.notifyListener(uri, null, error);
      } else {
         this.notifyListener(uri, original, null);
      }
      // Cleared either way, so a later load of a file gone from the cache downloads it again.
      this.downloadingKeys.remove(this.keyFor(uri));

   }
}

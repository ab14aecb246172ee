package com.android.vhs.util;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders on external storage; each getter makes its folder before returning it.
 */
public class FileUtils {

    public static void prepareDirectory(File dir) {
        // An existing folder is left as it is; nothing tells the caller whether the folder could
        // be made.
        dir.mkdirs();
    }

    /**
     * Working files (the camera's recording, the re-encoded audio); the leading dot keeps the
     * media scanner out.
     */
    public static File getTempDirectory() {
        // Needs external storage mounted; the folder is made again on each call if missing.
        File dir = new File(Environment.getExternalStorageDirectory(), ".vhs");
        prepareDirectory(dir);
        return dir;
    }

    /**
     * Where the finished videos are saved.
     */
    public static File getOutputDirectory() {
        // Under the public Movies folder, where gallery apps look for videos.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VHS Camcorder");
        prepareDirectory(dir);
        return dir;
    }
}

/*
 * Checks that FileUtils gives two distinct directories, a temp one and an output one, with the
 * output directory placed directly inside the public Movies folder.
 */
package com.android.vhs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void tempAndOutputDirectoriesExistApartOnExternalStorage() {
        File temp = FileUtils.getTempDirectory();
        File output = FileUtils.getOutputDirectory();

        // isDirectory is true only for a folder that exists, so each getter's result is already on
        // disk.
        assertTrue(temp.isDirectory());
        assertTrue(output.isDirectory());
        assertNotEquals(temp, output);
        // Dot-named, so the media scanner leaves the working files out of the gallery.
        assertTrue(temp.getName().startsWith("."));
        // Compares with the parent folder, so the output directory must be one level below Movies.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), output.getParentFile());
    }
}

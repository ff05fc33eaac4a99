/*
 * Static helpers over java.io.File and the external storage state. Only openOutputStream throws;
 * makeDirs and deleteFile report failure through their boolean result.
 */
package com.obnovan.danmeng.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File and directory helpers.
 */
public class FileUtils {

    /**
     * Whether external storage is mounted and writable.
     */
    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only storage is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The first path if that directory exists, else the second.
     */
    public static String choosePath(String firstPath, String secondPath) {
        return new File(firstPath).isDirectory() ? firstPath : secondPath;
    }

    /**
     * Creates the directory and any missing parents; true if it exists afterwards.
     */
    public static boolean makeDirs(String dir) {
        File file = new File(dir);
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // first; a plain file at that path gives false.
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null on an I/O error; children that fail to delete are skipped, and
            // the final delete of the non-empty directory then returns false.
            if (children != null) {
                for (File child : children) {
                    deleteFile(child);
                }
            }
        }
        return file.delete();
    }

    /**
     * Opens the file for writing, creating its parent directories first.
     */
    public static FileOutputStream openOutputStream(File file) throws IOException {
        File parent = file.getParentFile();
        // Failing here names the parent that could not be made, instead of leaving the stream to
        // fail on the file itself.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Directory '" + parent + "' could not be created");
        }
        return new FileOutputStream(file);
    }
}

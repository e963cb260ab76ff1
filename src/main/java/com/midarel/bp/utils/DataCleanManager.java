package com.midarel.bp.utils;

import android.content.Context;

import java.io.File;

/**
 * Size and clean-up of the app's external cache folder.
 */
public class DataCleanManager {

    /**
     * Total bytes of the files below the folder; 0 for a missing folder.
     */
    public static long getFolderSize(File file) {
        long size = 0;
        File[] files = file == null ? null : file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * Formats a byte count, e.g. 0 -> "0.00B", 1536 -> "1.50KB", 3 * 1024 * 1024 -> "3.00MB".
     */
    public static String getFormatSize(double size) {
        String[] units = {"B", "KB", "MB", "GB"};
        int i = 0;
        while (size >= 1024 && i < units.length - 1) {
            size /= 1024;
            i++;
        }
        return String.format("%.2f%s", size, units[i]);
    }

    public static void cleanExternalCache(Context context) {
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteContents(f);
                }
                f.delete();
            }
        }
    }
}

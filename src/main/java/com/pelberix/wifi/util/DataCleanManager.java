/*
 * Measures how many bytes a file or folder tree holds and turns a byte count into a short label,
 * dividing by 1024 once per unit step until the value falls below 1.
 */
package com.pelberix.wifi.util;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小的统计与显示
 */
public class DataCleanManager {

    /**
     * @return bytes of all files under the folder (or of the file itself)
     */
    public static long getFolderSize(File file) {
        // A plain file ends the recursion with its own length, and File.length gives 0 for a path
        // that does not exist.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles gives null for a folder it cannot read, which then counts as 0 bytes.
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    /**
     * @param size bytes
     * @return e.g. "512Byte", "1.50KB", "20.00MB", "1.25GB", "2.00TB"
     */
    public static String getFormatSize(double size) {
        double kiloByte = size / 1024;
        // Below 1024 the raw count is shown with no decimals: 512 gives 512Byte, while 1536 gives
        // 1.50KB.
        if (kiloByte < 1) {
            return (long) size + "Byte";
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            return String.format(Locale.US, "%.2fKB", kiloByte);
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            return String.format(Locale.US, "%.2fMB", megaByte);
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            return String.format(Locale.US, "%.2fGB", gigaByte);
        }
        return String.format(Locale.US, "%.2fTB", teraBytes);
    }
}

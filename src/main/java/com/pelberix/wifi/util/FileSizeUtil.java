package com.pelberix.wifi.util;

import java.io.File;

/**
 * 文件大小工具
 */
public class FileSizeUtil {
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    public static boolean fileIs(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Size of a file, or of everything under a folder, in the given unit (SIZETYPE_KB/MB/GB, any
     * other value: bytes); 0 when the path does not exist.
     */
    public static double getFileOrFilesSize(String path, int unit) {
        long bytes = DataCleanManager.getFolderSize(new File(path));
        switch (unit) {
            case SIZETYPE_KB:
                return bytes / 1024.0;
            case SIZETYPE_MB:
                return bytes / (1024.0 * 1024);
            case SIZETYPE_GB:
                return bytes / (1024.0 * 1024 * 1024);
            default:
                return bytes;
        }
    }
}

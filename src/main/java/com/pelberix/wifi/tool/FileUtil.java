package com.pelberix.wifi.tool;

import com.pelberix.wifi.util.Dbug;

import java.io.File;

/**
 * 文件移动与重命名
 */
public class FileUtil {
    private static final String tag = "FileUtil";

    /**
     * Moves srcPath to dstDir/newName, creating dstDir if needed; an existing file of that name is
     * replaced.
     *
     * @return true when the file was moved
     */
    public static boolean renameFile(String srcPath, String dstDir, String newName) {
        File src = new File(srcPath);
        File dir = new File(dstDir);
        if (!src.exists()) {
            Dbug.e(tag, "renameFile: no such file " + srcPath);
            return false;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Dbug.e(tag, "renameFile: cannot create " + dstDir);
            return false;
        }
        File dst = new File(dir, newName);
        if (dst.exists() && !dst.delete()) {
            Dbug.e(tag, "renameFile: cannot replace " + dst.getPath());
            return false;
        }
        boolean moved = src.renameTo(dst);
        if (!moved) {
            Dbug.e(tag, "renameFile: " + srcPath + " -> " + dst.getPath() + " failed");
        }
        return moved;
    }

    /**
     * Moves srcFile into destDir under the same name.
     *
     * @return true when the file was moved
     */
    public static boolean moveFile(String srcFile, String destDir) {
        return renameFile(srcFile, destDir, new File(srcFile).getName());
    }
}

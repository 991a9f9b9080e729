package com.pelberix.wifi.data.beans;

/**
 * A file on the phone, as the local video list shows it.
 */
public class FileInfo {
    /** File name with extension. */
    private final String title;
    /** Absolute path. */
    private final String path;
    /** Bytes. */
    private final long size;
    /** Last-modified time as "yyyyMMdd HH:mm:ss": the first 8 chars are the day, the last 8 the time. */
    private final String createDate;

    public FileInfo(String title, String path, long size, String createDate) {
        this.title = title;
        this.path = path;
        this.size = size;
        this.createDate = createDate;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public String getCreateDate() {
        return createDate;
    }
}

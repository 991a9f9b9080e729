package com.jieli.lib.stream.beans;

import java.util.Calendar;

/**
 * Capture 信息: one entry of the device's capture list, the picture's path and when it was taken.
 */
public class CaptureInfo {
    private String filePath;
    private Calendar captureTime;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Calendar getCaptureTime() {
        return captureTime;
    }

    public void setCaptureTime(Calendar captureTime) {
        this.captureTime = captureTime;
    }
}

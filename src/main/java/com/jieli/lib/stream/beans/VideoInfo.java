package com.jieli.lib.stream.beans;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 视频文件信息: one recording on the device, from the device's video list.
 */
public class VideoInfo {
    private boolean isCapture;
    private String fileName;
    private String filePath;
    private String createDate;
    private int duration;
    private Calendar startTime;
    private Calendar endTime;
    private boolean isLocked;
    /**
     * Capture window bounds that fall in this recording. Each set adds a bound; the lists stay
     * null until the first one.
     */
    private List<Calendar> leftCaptureTime;
    private List<Calendar> rightCaptureTime;
    /**
     * Milliseconds from the recording's start to the selected position.
     */
    private long timeOffset;

    public boolean getIsCapture() {
        return isCapture;
    }

    public void setIsCapture(boolean isCapture) {
        this.isCapture = isCapture;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * The recording's start as the device writes it, yyyyMMddHHmmss.
     */
    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * Length of the recording in seconds.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public Calendar getEndTime() {
        return endTime;
    }

    public void setEndTime(Calendar endTime) {
        this.endTime = endTime;
    }

    public boolean getIsLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public List<Calendar> getLeftCaptureTime() {
        return leftCaptureTime;
    }

    public void setLeftCaptureTime(Calendar time) {
        if (leftCaptureTime == null) {
            leftCaptureTime = new ArrayList<>();
        }
        leftCaptureTime.add(time);
    }

    public List<Calendar> getRightCaptureTime() {
        return rightCaptureTime;
    }

    public void setRightCaptureTime(Calendar time) {
        if (rightCaptureTime == null) {
            rightCaptureTime = new ArrayList<>();
        }
        rightCaptureTime.add(time);
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }
}

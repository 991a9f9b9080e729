package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.VideoInfo;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

import java.util.Calendar;
import java.util.List;

/**
 * Finds the device's recordings (ParseHelper's sorted video list) by time, and asks the device for
 * a download of a span of them.
 */
public class VideoManager {
    private static final String tag = VideoManager.class.getSimpleName();
    private static VideoManager instance;

    public static synchronized VideoManager getInstance() {
        if (instance == null) {
            instance = new VideoManager();
        }
        return instance;
    }

    private VideoManager() {
    }

    /**
     * The recording whose [start, end) covers millisecond, with its time offset set to
     * millisecond - start; null when no recording covers it.
     */
    public VideoInfo getSelectedPosition(long millisecond) {
        VideoInfo videoInfo = findCovering(millisecond);
        if (videoInfo != null) {
            videoInfo.setTimeOffset(millisecond - videoInfo.getStartTime().getTimeInMillis());
        }
        return videoInfo;
    }

    /**
     * Sends 0043 in download mode: the recording covering startMs, the offset into it, "1", its
     * index in the device's video list text and the span length in ms. A span that starts in a
     * gap starts at the first recording beginning inside it.
     */
    public void tryToDownload(long startMs, long stopMs) {
        VideoInfo videoInfo = findCovering(startMs);
        long from = startMs;
        if (videoInfo == null) {
            videoInfo = findFirstStartingIn(startMs, stopMs);
            if (videoInfo == null) {
                Dbug.w(tag, "tryToDownload: no video between " + startMs + " and " + stopMs);
                return;
            }
            from = videoInfo.getStartTime().getTimeInMillis();
        }
        long offset = from - videoInfo.getStartTime().getTimeInMillis();
        int index = ParseHelper.getInstance().getSelectVideoIndexInTxt(videoInfo.getFilePath());
        Dbug.i(tag, "tryToDownload " + videoInfo.getFilePath() + ", offset=" + offset + ", span=" + (stopMs - from));
        CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_VIDEO_START_PLAYBACK, videoInfo.getFilePath(), "" + offset,
                ICommon.ARGS_VIDEO_START_DOWNLOAD, "" + index, "" + (stopMs - from));
    }

    /**
     * Looks up without touching the time offset (StreamPlayer uses it to name the playing file).
     */
    VideoInfo findCovering(long millisecond) {
        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        if (videos == null) {
            return null;
        }
        // Indexed: the list is filled on a worker thread when the device's list is fetched.
        for (int i = 0; i < videos.size(); i++) {
            VideoInfo videoInfo = videos.get(i);
            if (videoInfo == null) {
                continue;
            }
            Calendar start = videoInfo.getStartTime();
            Calendar end = videoInfo.getEndTime();
            if (start != null && end != null && start.getTimeInMillis() <= millisecond
                    && millisecond < end.getTimeInMillis()) {
                return videoInfo;
            }
        }
        return null;
    }

    private VideoInfo findFirstStartingIn(long startMs, long stopMs) {
        List<VideoInfo> videos = ParseHelper.getInstance().getSortedVideos();
        if (videos == null) {
            return null;
        }
        VideoInfo first = null;
        for (int i = 0; i < videos.size(); i++) {
            VideoInfo videoInfo = videos.get(i);
            if (videoInfo == null || videoInfo.getStartTime() == null) {
                continue;
            }
            long start = videoInfo.getStartTime().getTimeInMillis();
            if (start > startMs && start < stopMs
                    && (first == null || start < first.getStartTime().getTimeInMillis())) {
                first = videoInfo;
            }
        }
        return first;
    }
}

package com.jieli.lib.stream.interfaces;

/**
 * Frames of the playback stream and of thumbnail requests (StreamPlayer).
 */
public interface OnPlaybackListener {
    /**
     * One thumbnail of a tryToGetVideoThumbnail request. isFinished is true on the last one; a
     * failed request ends with an empty array and isFinished true.
     */
    void onThumbnail(byte[] thumbnail, long millisecond, boolean isFinished);

    /**
     * PCM audio. isPlayMode is false for a download stream.
     */
    void onAudio(byte[] audio, boolean isPlayMode);

    /**
     * One JPEG frame. isPlayMode is false for a download stream.
     */
    void onVideo(byte[] video, boolean isPlayMode);

    /**
     * Device path of the file a new playback stream starts in.
     */
    void onPlayFile(String path);
}

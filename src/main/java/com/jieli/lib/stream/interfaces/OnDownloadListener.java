package com.jieli.lib.stream.interfaces;

/**
 * A download stream received by a StreamPlayer.
 */
public interface OnDownloadListener {
    /**
     * Share of the requested span received so far, 0..1.
     */
    void onProgress(float progress);

    void onCompletion();
}

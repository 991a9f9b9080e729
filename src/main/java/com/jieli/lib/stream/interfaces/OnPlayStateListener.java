package com.jieli.lib.stream.interfaces;

/**
 * Playback state of a StreamPlayer.
 */
public interface OnPlayStateListener {
    /**
     * 0 start, 1 stop, 2 play (resumed), 3 pause, 4 completion.
     */
    void onStateChanged(int state);

    /**
     * play() could not resume: nothing is paused.
     */
    void onPlayFail(String message);
}

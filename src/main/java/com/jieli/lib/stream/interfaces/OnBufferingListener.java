package com.jieli.lib.stream.interfaces;

/**
 * Buffering of a StreamPlayer whose buffer is open (openBuffer(true)).
 */
public interface OnBufferingListener {
    void onBuffering(boolean isBuffering);
}

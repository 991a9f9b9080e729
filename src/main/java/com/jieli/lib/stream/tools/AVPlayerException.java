package com.jieli.lib.stream.tools;

/**
 * Thrown by the native live receiver (AVPlayer's native methods).
 */
public class AVPlayerException extends Exception {
    private static final long serialVersionUID = 1L;

    public AVPlayerException(String message) {
        super(message);
    }
}

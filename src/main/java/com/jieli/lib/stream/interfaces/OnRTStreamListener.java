/*
 * Callbacks that receive the audio, video and photo packets of a real-time stream.
 */
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {
    void onAudio(byte [] audioData);
    void onVideo(byte [] videoData, int type);
    void onPhoto(byte [] photoData);
}

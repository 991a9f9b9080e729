package com.jieli.lib.stream.interfaces;

/**
 * Connection of a StreamPlayer to the device's playback port.
 */
public interface OnConnectionListener {
    void onConnected();

    /**
     * The connection was closed, by disconnect() or by the device.
     */
    void onDisconnected();

    /**
     * The connection could not be made, or broke.
     */
    void onError();
}

/*
 * Wraps a native real-time stream player, held as a long handle, and passes the packets that
 * native code delivers to a single OnRTStreamListener. createSocket stores the handle, and
 * setQueueMax, startListening and destroy act on whatever handle it last stored, so they depend on
 * it being called first. nativeHandle is the state these methods share: -1 means no native player
 * exists. Incoming packets arrive through onRTStreamReceive, which picks the listener method from
 * the packet type.
 */
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;

/**
 * 流类型实时音视频播放器
 */

public class AVPlayer implements ICommon {

    /**
     * Packet type codes seen by onRTStreamReceive; codes 2, 4 and 5 all go to onVideo, and
     * TYPE_RESOLUTION_DEFAULT shares the value 2 with TYPE_RT_VIDEO.
     */
    public static final int TYPE_RESOLUTION_720P = 5;
    public static final int TYPE_RESOLUTION_DEFAULT = 2;
    public static final int TYPE_RESOLUTION_VGA = 4;
    public static final int TYPE_RT_AUDIO = 1;
    public static final int TYPE_RT_PHOTO = 3;
    public static final int TYPE_RT_VIDEO = 2;

    private static final String logTag = AVPlayer.class.getSimpleName();

    private OnRTStreamListener listener;
    /**
     * -1 at construction, after destroy and after a failed createSocket.
     */
    private long nativeHandle = -1;

    public AVPlayer() {
        // The result only decides which message is logged; construction continues either way.
        if(initNativeID()) {
            Dbug.d(logTag, "Initialize native FieldID and MethodID success.");
        } else {
            Dbug.w(logTag, "Initialize native FieldID and MethodID fail. Native callback will be not working.");
        }
    }

    static {
        try {
            // Runs once when the class loads, before any constructor, so the native methods below
            // are bound before use.
            System.loadLibrary("av_stream");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean createSocket(int rtType, int rtResolution, String serverIP, int serverSocketPort) {
        boolean result = true;
        try {
            // A player made by an earlier call is destroyed first. On AVPlayerException false is
            // returned.
            if (nativeHandle != -1) {
                DVPlayerDestroy(nativeHandle);
                nativeHandle = -1;
            }
            // If DVPlayerNew throws, nativeHandle stays -1 because the old handle was already
            // cleared above.
            nativeHandle = DVPlayerNew(rtType, rtResolution, serverIP, serverSocketPort);
        } catch (AVPlayerException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }

    public boolean setQueueMax(int dataType, int signalType, int queueSize) {
        // Returns the native result unchanged.
        return setQueueMaxElemsNumber(nativeHandle, dataType, signalType, queueSize);
    }

    public void startListening() throws AVPlayerException {
        // Errors from native code reach the caller as AVPlayerException.
        DVPlayerStartProcess(nativeHandle);
    }

    private native long DVPlayerNew(int rtType, int rtResolution, String serverIP, int serverSocketPort) throws AVPlayerException;

    private native void DVPlayerDestroy(long streamHandle) throws AVPlayerException;

    private native void DVPlayerStartProcess(long streamHandle) throws AVPlayerException;

    private native boolean setQueueMaxElemsNumber(long streamHandle, int dataType, int signalType, int queueSize);

    public void destroy() throws AVPlayerException {
        // If DVPlayerDestroy throws, the two resets below are skipped and the old handle and
        // listener are kept.
        DVPlayerDestroy(nativeHandle);
        nativeHandle = -1;
        listener = null;
    }

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        Dbug.i(logTag, "setOnRTStreamListener=" + listener);
        this.listener = listener;
    }

    // Called from native code with each received real-time stream packet.
    protected void onRTStreamReceive(int streamHandle, int rtType, byte []data) {
        // The listener may be replaced or cleared at any time, so it is read once and each branch
        // checks that copy first.
        OnRTStreamListener listener = this.listener;
        // Example: rtType 5 reaches onVideo(data, 5), so the listener gets the type and can tell
        // the video codes apart.
        switch (rtType) {
            case TYPE_RT_AUDIO :
                if(listener != null) {
                    listener.onAudio(data);
                }
                break;
            case TYPE_RT_VIDEO :
            case TYPE_RESOLUTION_720P :
            case TYPE_RESOLUTION_VGA:
                if(listener != null) {
                    listener.onVideo(data, rtType);
                }
                break;
            case TYPE_RT_PHOTO:
                if(listener != null) {
                    listener.onPhoto(data);
                }
                break;
            // Unknown types are only logged; no listener method runs and the data is dropped.
            default:
                Dbug.e(logTag, "Unknown resolution type=" + rtType);
                break;
        }
    }

    /**
     * Its result is the success flag that the constructor logs.
     */
    private native boolean initNativeID();
}

package com.jieli.lib.stream.interfaces;

/**
 * Events of an AVIStreamer recording. They arrive on the recorder's writing thread.
 */
public interface OnRecordListener {
    /**
     * A new AVI file was opened at filePath.
     */
    void onStart(String filePath);

    /**
     * The file at filePath was closed. isSuccess is false when writing failed; isContinue is true
     * when the recording goes on in a new file (the AVI size limit was reached).
     */
    void onCompletion(String filePath, boolean isSuccess, boolean isContinue);

    /**
     * errorCode -1: the file could not be created, -2: writing failed, -4: no room on the phone.
     */
    void onError(int errorCode, String message);
}

package com.pelberix.wifi;

import android.app.Application;

import com.pelberix.wifi.util.Dbug;

/**
 * The app object: holds the state the screens and CommunicationService share about the camera
 * link (offline mode, SD card, device UUID, pending name/password changes).
 */
public class MainApplication extends Application {
    private final String tag = getClass().getSimpleName();
    private static MainApplication sApplication;

    /** Folder under external storage that the screens keep their files in. */
    private static final String APP_NAME = "chainway/168cardev";

    /** True while the app is not talking to a camera (not connected yet, or left on purpose). */
    private volatile boolean isOffLineMode = true;
    /** Set by screens that left the camera for a while; MainActivity reconnects when it resumes. */
    private volatile boolean isNeedReconnect = false;
    /** The camera's SD card is in (report 0011 "1"). */
    private volatile boolean isSdcardState = false;
    /** The camera allows browsing its files (reply to 0031). */
    private volatile boolean isAllowBrowseDev = false;
    private volatile boolean isModifySSID = false;
    private volatile boolean isModifyPWD = false;
    private volatile String lastModifySSID;
    private volatile String deviceUUID;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        Dbug.i(tag, "onCreate");
    }

    public static MainApplication getApplication() {
        return sApplication;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public boolean getIsOffLineMode() {
        return isOffLineMode;
    }

    public void setIsOffLineMode(boolean offLineMode) {
        Dbug.i(tag, "setIsOffLineMode: " + offLineMode);
        isOffLineMode = offLineMode;
    }

    public boolean isNeedReconnect() {
        return isNeedReconnect;
    }

    public void setIsNeedReconnect(boolean needReconnect) {
        isNeedReconnect = needReconnect;
    }

    public boolean isSdcardState() {
        return isSdcardState;
    }

    public void setSdcardState(boolean online) {
        isSdcardState = online;
    }

    public void setAllowBrowseDev(boolean allow) {
        isAllowBrowseDev = allow;
    }

    public boolean isModifySSID() {
        return isModifySSID;
    }

    public void setModifySSID(boolean modify) {
        isModifySSID = modify;
    }

    public boolean isModifyPWD() {
        return isModifyPWD;
    }

    public void setModifyPWD(boolean modify) {
        isModifyPWD = modify;
    }

    public void setLastModifySSID(String ssid) {
        lastModifySSID = ssid;
    }

    /** Null until the camera reported its UUID (0026). */
    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        deviceUUID = uuid;
    }
}

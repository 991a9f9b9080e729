/*
 * Keeps a camera device's command channel open as a sticky Android service, caching what the
 * device reports and relaying it to the UI as broadcast intents. Start intents carry a
 * "service_command" extra: 1 opens the client and registers this service as the device listener, 2
 * closes it. onReceive stores the first parameter of every report in a static map keyed by command
 * number, then dispatches by command. Along the way it runs the connection handshake (accept, a
 * two-step token exchange guarded by a timer, a version-file download, then a language request),
 * saves SSID and password values to preferences, and forwards most other states. The handshake
 * order depends on the flags isRequest, isEncryption and isInit, which the callbacks, closeSocket
 * and release reset.
 */
package com.pelberix.wifi.ui.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.IConstant;
import com.pelberix.wifi.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CommunicationService extends Service implements ICommon, IAction, CommandHub.OnDeviceListener,
        IConstant {
    /**
     * Holds the latest first parameter per command number and is static, so every instance shares
     * it; getDeviceStatus reads it, and closeSocket, release and a device reset clear it.
     */
    private static final HashMap<String, String> mDeviceStatus = new HashMap<>();
    private final String tag = getClass().getSimpleName();
    /**
     * Set to the running service in onCreate, so getInstance only constructs a plain object when
     * no service has been created yet.
     */
    private static CommunicationService instance = null;
    /**
     * True while the device last reported USB mode; it makes a later non-USB mode report call
     * onCancel once per USB episode instead of on every report.
     */
    private static boolean isUsbMode = false;
    /**
     * False means the next language report still has to trigger the first-time setup (UI
     * description request and date sync); rejection, Wi-Fi disabled, closeSocket and release set
     * it back to false.
     */
    private static boolean isInit = false;
    private CommandHub mCommandHub;
    private static boolean isInitService = false;
    /**
     * Static and shared by all callers; every field is separated by one space and month through
     * second are zero-padded to two digits.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "yyyy MM dd HH mm ss", Locale.getDefault());
    private boolean isStopPowerRunning = true;
    /**
     * Created on the thread that builds the service, so the encryption timeout runs on that
     * looper; removeCallbacksAndMessages(null) is the only way pending timeouts are dropped.
     */
    private final Handler mHandler = new Handler();
    /**
     * Static, so the listener set through any instance is the one notified by onReceive.
     */
    private static OnUsbModeListener mOnUsbModeListener;
    /**
     * True while the version file is being requested, or once the encryption timeout has fired;
     * either case stops a 0599 reply from starting another version request.
     */
    private boolean isRequest = false;
    /**
     * Set when the device answers the 0599 command; the timeout posted on acceptance checks it to
     * decide whether to report an encryption error.
     */
    private boolean isEncryption = false;

    public interface OnUsbModeListener {
        void onShow();

        void onCancel();
    }

    /**
     * Returns the service from onCreate when one exists; otherwise it builds a new object and
     * clears isInit so the next language report runs the first-time setup.
     */
    public static CommunicationService getInstance() {
        if (instance == null) {
            instance = new CommunicationService();
            isInit = false;
        }

        return instance;
    }

    /**
     * True from onCreate until onDestroy, letting callers check whether the service is running.
     */
    public static boolean getIsInitService() {
        return isInitService;
    }

    /**
     * Replaces any earlier listener; the log line prints the one being replaced.
     */
    public void setOnUsbModeListener(OnUsbModeListener listener) {
        Dbug.e(tag, "mOnUsbModeListener:" + mOnUsbModeListener);
        mOnUsbModeListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only by start intents
        // and the static accessors.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isInitService = true;
        instance = this; // getInstance() is the running service (also from worker threads)
        // A freshly created service has not finished the handshake, so the first language report
        // must run setup.
        isInit = false;
        // The hub is a shared singleton, and every command this service sends or receives goes
        // through it.
        mCommandHub = CommandHub.getInstance();
        Dbug.i("CommunicationService", "----------onCreate---------");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Dbug.i("CommunicationService", "----------onStartCommand---------");
        if (intent != null) {
            // Yields -1 when the extra is absent, which falls to the default branch and does
            // nothing.
            int cmd = intent.getIntExtra("service_command", -1);
            Dbug.d(tag, "onStartCommand==========cmd=" + cmd);
            switch (cmd) {
                case 1:
                    mCommandHub.createClient();
                    // Registered after the client exists; from then on onConnected, onError and
                    // onReceive are called on this service.
                    mCommandHub.setOnDeviceListener(this);
                    break;

                case 2:
                    closeSocket();
                    break;

                default:
                    break;
            }

        }
        // START_STICKY lets the system recreate the service after it is killed; the restart
        // delivers a null intent, which the check above skips, so no client opens until a new
        // command arrives.
        return START_STICKY;
    }

    private void closeSocket() {
        // Cleared before the client closes so getDeviceStatus returns null rather than values from
        // the old connection; isInit is reset so a reconnect repeats setup.
        mDeviceStatus.clear();
        mCommandHub.closeClient();
        isInit = false;
    }

    public String getDeviceStatus(String cmdNumber) {
        Dbug.w(tag, "get cmdNumber:" + cmdNumber);
        // Null for any command not reported since the last clear.
        return mDeviceStatus.get(cmdNumber);
    }

    @Override
    public void onDestroy() {
        Dbug.w(tag, "onDestroy=============");
        // Runs before super.onDestroy so the device is told to drop its Wi-Fi while the hub is
        // still usable.
        release();
        isInitService = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Dbug.w(tag, "onTaskRemoved=============");
        // release runs here and again in onDestroy once stopSelf takes effect, so the disable
        // command can be sent twice.
        release();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    private void release() {
        // Sent while the client is still open, because closeClient comes next.
        mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_DISABLE_DEVICE_WIFI, ARGS_DISABLE_DEVICE_WIFI); // 关闭设备AP WIFI
        mCommandHub.closeClient();
        // Drops a pending encryption timeout so it cannot broadcast an error after the service is
        // released.
        mHandler.removeCallbacksAndMessages(null);
        isStopPowerRunning = false;
        mDeviceStatus.clear();
        isInit = false;
    }

    @Override
    public void onConnected() {
        Intent intent = new Intent(ACTION_INIT_CTP_SOCKET_SUCCESS);
        sendBroadcast(intent);
    }

    @Override
    public void onError(int errorType) {
        Intent intent = new Intent(ACTION_DEVICE_CONNECTION_ERROR);
        // The hub's error type is passed through unchanged for receivers to interpret.
        intent.putExtra(KEY_DEVICE_CONNECTION_ERROR, errorType);
        sendBroadcast(intent);
    }

    @SuppressWarnings("unused")
    @Override
    public void onReceive(StateInfo stateInfo) {
        // Every report is assumed to carry at least one parameter; an empty parameter array throws
        // here before anything is cached.
        Dbug.i(tag, "put cmdNumber:" + stateInfo.getCmdNumber() + ", id=" + stateInfo.getParam()[0]);

        // Cached before the switch, so cases that write extra keys (such as recording status) add
        // to this entry rather than replace it.
        mDeviceStatus.put(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);

        switch (stateInfo.getCmdNumber()) {
            case CMD_DEVICE_MODE:

                Dbug.d(tag, "mOnUsbModeListener:" + mOnUsbModeListener);
                // Example: a USB-mode report calls onShow and sets isUsbMode; any later mode
                // report calls onCancel once and clears the flag, and further non-USB reports do
                // nothing to the listener.
                if (ARGS_USB_MODE.equals(stateInfo.getParam()[0])) {
                    if (mOnUsbModeListener != null)
                        mOnUsbModeListener.onShow();
                    isUsbMode = true;
                } else if (isUsbMode) {
                    isUsbMode = false;
                    if (mOnUsbModeListener != null)
                        mOnUsbModeListener.onCancel();
                }

                Intent usbModeSpecial = new Intent(ACTION_SPECIAL_DATA);
                usbModeSpecial.putExtra(KEY_SPECIAL_STATE, stateInfo);
                sendBroadcast(usbModeSpecial);
                break;

            case CMD_APP_REQUEST_CONNECTION:
                // The device refused because another client holds it or it is in USB mode; the
                // reason goes out with the broadcast and setup is marked undone.
                if (ARGS_DEVICE_HAS_TAKEN.equals(stateInfo.getParam()[0]) || ARGS_DEVICE_IN_USB_MODE.equals(stateInfo.getParam()[0])) {
                    Intent intent = new Intent(ACTION_REJECT_CONNECTION);
                    intent.putExtra(KEY_REJECT_CONNECTION, stateInfo.getParam()[0]);
                    sendBroadcast(intent);
                    isInit = false;
                } else if (ARGS_ACCEPT_CONNECTION.equals(stateInfo.getParam()[0])) {
                    // Acceptance starts the handshake: both flags are cleared, then the 0598 query
                    // is sent and its reply is handled in the "0598" case.
                    isEncryption = false;
                    isRequest = false;
                    Dbug.i(tag, "check the encryption");
                    mCommandHub.sendCommand("0002", "0598", "0000");
                    // Report an encryption error if the device has not verified the token in time;
                    // the timer of an earlier handshake is dropped first.
                    mHandler.removeCallbacksAndMessages(null);
                    // If no 0599 reply has set isEncryption within 7000 ms, isRequest becomes true
                    // so a late reply cannot start the version request, and receivers get an
                    // encryption error.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!isEncryption) {
                                isRequest = true;
                                Intent intent = new Intent(ACTION_GET_ENCRYPTION_ERROR);
                                sendBroadcast(intent);
                            }
                        }
                    }, 7000);
                }
                break;

            case CMD_START_RECORD:

                String curPowerOff = stateInfo.getParam()[0];
                // Start-record reports also update the recording-status entry, so getDeviceStatus
                // for recording status reflects the latest start or stop.
                mDeviceStatus.put(CMD_GET_RECORDING_STATUS, stateInfo.getParam()[0]);

                Intent powerOffSpecial = new Intent(ACTION_SPECIAL_DATA);
                powerOffSpecial.putExtra(KEY_SPECIAL_STATE, stateInfo);
                sendBroadcast(powerOffSpecial);
                break;

            case CMD_STOP_RECORD:
                // Mirrors the start case so the recording-status entry tracks both transitions.
                mDeviceStatus.put(CMD_GET_RECORDING_STATUS, stateInfo.getParam()[0]);

                Intent sleepSpecial = new Intent(ACTION_SPECIAL_DATA);
                sleepSpecial.putExtra(KEY_SPECIAL_STATE, stateInfo);
                sendBroadcast(sleepSpecial);
                break;

            case CMD_DEVICE_LANGUAGE:
                // Once setup has run, later language reports are only logged, for example when the
                // language is changed on the device.
                if (isInit) {
                    Dbug.i(tag, "CMD_DEVICE_LANGUAGE:change language");
                } else {
                    // Set before the broadcasts so a second language report arriving quickly does
                    // not repeat setup.
                    isInit = true;
                    Intent intent = new Intent(ACTION_REQUEST_UI_DESCRIPTION);
                    intent.putExtra(KEY_REQUEST_UI_DESCRIPTION, stateInfo);
                    sendBroadcast(intent);
                    String dateParam = formatDateSplitSpace(new Date());
                    // Syncs the device clock to the phone's current time, formatted by
                    // formatDateSplitSpace.
                    mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_DEVICE_DATE, dateParam);
                }
                break;

            case CMD_FIRMWARE_UPGRADE:
                Intent intent = new Intent(ACTION_ALLOW_FIRMWARE_UPGRADE);
                // The extra key here is the literal "sdcard_state", unlike the constant keys used
                // elsewhere.
                intent.putExtra("sdcard_state", stateInfo);
                sendBroadcast(intent);

                break;

            case CMD_ALL_VIDEO_DESC_NAME:
                String result = stateInfo.getParam()[0];
                // Only a success result is handled; the second parameter names the list file to
                // fetch, and other results are ignored.
                if (ARGS_ALL_VIDEO_DESC_NAME_SUCCESS.equals(result)) {
                    final String videoListFileName = stateInfo.getParam()[1];

                    ParseHelper.getInstance().requestVideoInfoText(getApplicationContext(), videoListFileName, new ParseHelper.ResponseListener() {
                        @Override
                        public void onResponse(boolean isSuccess) {
                            if (isSuccess) {
                                Intent resultIntent = new Intent(ACTION_RESPONDING_VIDEO_DESC_REQUEST);

                                // The broadcast carries no extras; it only signals that the
                                // request succeeded.
                                sendBroadcast(resultIntent);
                            } else {
                                Dbug.e(tag, "Request " + videoListFileName + " fail!");
                            }

                        }
                    });
                }

                break;
            case CMD_GET_VIDEO_THUMBNAIL:
                // Reuses the intent variable declared in the firmware case; all cases of a Java
                // switch share one scope, so it is in scope even though that assignment did not
                // run.
                intent = new Intent(ACTION_REQUEST_THUMBNAIL);
                sendBroadcast(intent);
                break;

            case CMD_DISABLE_DEVICE_WIFI:
                intent = new Intent(ACTION_CLOSE_DEV_WIFI);
                intent.putExtra(CLOSE_DEV_WIFI, stateInfo);
                sendBroadcast(intent);
                break;
            case CMD_DEVICE_WIFI_DISABLED:
                Intent deviceWifiIntent = new Intent(ACTION_DEVICE_WIFI_DISABLED);
                sendBroadcast(deviceWifiIntent);
                // The device has turned its Wi-Fi off, so setup is marked undone for the next
                // connection.
                isInit = false;
                break;

            case CMD_AP_SSID:
                String ssid = stateInfo.getParam()[0];
                Dbug.i(tag, "CMD_AP_SSID============ssid:" + ssid);
                if (!TextUtils.isEmpty(ssid)) {
                    // The modify flag is set on the application while the UI changes the SSID;
                    // this reply confirms it, and the saved current password is then stored under
                    // the new SSID key.
                    if (MainApplication.getApplication().isModifySSID()) { //---------------更新名称---------------
                        MainApplication.getApplication().setModifySSID(false);
                        sendBroadcast(new Intent(ACTION_CHANGE_SSID_SUCCESS));

                        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                        String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
                        if (!TextUtils.isEmpty(currentPWD)) {
                            MainApplication.getApplication().setLastModifySSID(ssid);
                            PreferencesHelper.putStringValue(MainApplication.getApplication(), ssid, currentPWD);
                        }
                    } else {
                        // On a plain connection the SSID becomes the current one, its stored
                        // password is cleared, and the password is queried; the reply is handled
                        // in the CMD_AP_PASSWORD case.
                        PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_ssid", ssid);
                        PreferencesHelper.putStringValue(MainApplication.getApplication(), ssid, null);
                        mCommandHub.sendCommand(CTP_ID_DEFAULT, CMD_AP_PASSWORD, " ");
                    }
                } else {
                    // An empty SSID is reported as a failed change whether or not a change was in
                    // progress.
                    sendBroadcast(new Intent(ACTION_CHANGE_SSID_FAILED));
                }
                break;
            case CMD_AP_PASSWORD:
                String pwd = stateInfo.getParam()[0];
                if (!TextUtils.isEmpty(pwd)) {
                    // A reply during a password change only confirms it; nothing is written to
                    // preferences on this path.
                    if (MainApplication.getApplication().isModifyPWD()) {//---------------更新密码----------------------------
                        MainApplication.getApplication().setModifyPWD(false);
                        sendBroadcast(new Intent(ACTION_CHANGE_PWD_SUCCESS));
                    } else {
                        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
                        String currSSID = sharedPreferences.getString("cur_dev_ssid", null);
                        // Without a saved current SSID there is no key to store the password
                        // under, so nothing is saved.
                        if (!TextUtils.isEmpty(currSSID)) {
                            // The device's no-password value is stored as an empty string under
                            // both the SSID key and "cur_dev_pwd".
                            if (ARGS_AP_PWD_NONE.equals(pwd)) {
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_pwd", "");
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), currSSID, "");
                            } else {
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), currSSID, pwd);
                                PreferencesHelper.putStringValue(MainApplication.getApplication(), "cur_dev_pwd", pwd);
                            }
                        }
                    }
                } else {
                    // An empty password is reported as a failed change even outside a change in
                    // progress.
                    sendBroadcast(new Intent(ACTION_CHANGE_PWD_FAILED));
                }
                break;

            case CMD_DEVICE_UUID:
                // Reads the second parameter, so a UUID report needs at least two.
                MainApplication.getApplication().setDeviceUUID(stateInfo.getParam()[1]);
                break;

            case CMD_FORMAT_SDCARD:
                sendBroadcast(new Intent(ACTION_FORMAT_SDCARD));
                break;

            case CMD_RESET_DEVICE:
                // A device reset makes every cached status invalid, so the map is emptied before
                // receivers are told.
                mDeviceStatus.clear();
                sendBroadcast(new Intent(ACTION_RESET_DEVICE));
                break;

            case CMD_VIDEO_STOP:
                sendBroadcast(new Intent(ACTION_PLAYBACK_STATE_STOP));
                break;

            case CMD_GET_RECORDING_STATUS:
                Intent get_recording_special = new Intent(ACTION_GET_RECORDING_STATUS);
                get_recording_special.putExtra(KEY_GET_RECORDING_STATUS, stateInfo);
                sendBroadcast(get_recording_special);
                // The map already holds this value from the put at the top of onReceive.
                mDeviceStatus.put(CMD_GET_RECORDING_STATUS, stateInfo.getParam()[0]);
                break;

            case CMD_SNAPSHOT:
                Intent captureFileName = new Intent(ACTION_GET_CAPTURE_FILE_NAME);
                captureFileName.putExtra(KEY_GET_CAPTURE_FILE_NAME, stateInfo);
                sendBroadcast(captureFileName);
                break;

            case CMD_SDCARD_STATE:
                Intent sdcardIntent = new Intent(ACTION_SDCARD_STATE);
                sdcardIntent.putExtra(KEY_SDCARD_STATE, stateInfo);
                sendBroadcast(sdcardIntent);
                break;

            case CMD_VIDEO_SIZE:
                Intent videoSizeIntent = new Intent(ACTION_GET_VIDEO_SIZE_STATUS);
                videoSizeIntent.putExtra(KEY_GET_VIDEO_SIZE_STATUS, stateInfo);
                sendBroadcast(videoSizeIntent);

                break;

            case "0598":
                // The reply to the 0598 query is answered with the 0599 command and its fixed
                // arguments; the device's answer to that lands in the next case.
                mCommandHub.sendCommand("0002", "0599", "0008", "ACMECORP");
                break;

            case "0599":
                // Example: after acceptance both flags are false, so the first 0599 reply sets
                // isEncryption and starts the version request; a repeat reply, or one after the
                // timeout set isRequest, does nothing.
                if (!isRequest && !isEncryption) {
                    isEncryption = true;
                    // getDeviceVersionInfo runs on a new thread rather than on the thread
                    // delivering device callbacks.
                    new Thread(getDeviceVersionInfo).start();
                }
                break;

            case CMD_WHITE_BALANCE:
                Intent white_balance_info = new Intent(ACTION_GET_WHITE_BALANCE_STATUS);
                white_balance_info.putExtra(KEY_GET_WHITE_BALANCE__STATUS, stateInfo);
                sendBroadcast(white_balance_info);
                break;

            case "0550":
                // From here on, each numbered command is forwarded unchanged with its own action
                // and extra key, and nothing is cached beyond the top-of-method put.
                Intent versio_info = new Intent(ACTION_GET_VERSION_INFO);
                versio_info.putExtra(KEY_GET_VERSION_INFO, stateInfo);
                sendBroadcast(versio_info);
                break;

            case "0551":
                Intent device_info = new Intent(ACTION_GET_DEVICE_INFO);
                device_info.putExtra(KEY_GETDEVICE_INFO, stateInfo);
                sendBroadcast(device_info);
                break;

            case "0552":
                Intent set_sos_info = new Intent(ACTION_SET_SOSSTORAGE_INFO);
                set_sos_info.putExtra(KEY_SETSOSSTORAGE_INFO, stateInfo);
                sendBroadcast(set_sos_info);
                break;
            case "0553":
                Intent sos_info = new Intent(ACTION_GET_SOSSTORAGE_INFO);
                sos_info.putExtra(KEY_GETSOSSTORAGE_INFO, stateInfo);
                sendBroadcast(sos_info);
                break;
            case "0554":
                Intent sos_release_info = new Intent(ACTION_RELEASE_SOSSTORAGE_INFO);
                sos_release_info.putExtra(KEY_RELEASESOSSTORAGE_INFO, stateInfo);
                sendBroadcast(sos_release_info);
                break;

            case "3101":
                Intent recording_voice_info = new Intent(ACTION_GET_RECORDING_VOICE_STATUS);
                recording_voice_info.putExtra(KEY_GET_RECORDING_VOICE_STATUS, stateInfo);
                sendBroadcast(recording_voice_info);
                break;

            case "2008":
                Intent shake_info = new Intent(ACTION_GET_SOS_SHAKE_STATUS);
                shake_info.putExtra(KEY_GET_SOS_SHAKE_STATUS, stateInfo);
                sendBroadcast(shake_info);
                break;

            case "2009":
                Intent heavry_info = new Intent(ACTION_GET_HEAVRY_STATUS);
                heavry_info.putExtra(KEY_GET_HEAVRY__STATUS, stateInfo);
                sendBroadcast(heavry_info);
                break;

            case "2002":
                Intent looprecord_info = new Intent(ACTION_GET_LOOPRECORD_STATUS);
                looprecord_info.putExtra(KEY_GET_LOOPRECORD__STATUS, stateInfo);
                sendBroadcast(looprecord_info);
                break;

            case "3100":
                Intent deep_voice_info = new Intent(ACTION_GET_DEEPVOICE_STATUS);
                deep_voice_info.putExtra(KEY_GET_DEEPVOICE__STATUS, stateInfo);
                sendBroadcast(deep_voice_info);
                break;

            case "3010":
                Intent detect_dv_info = new Intent(ACTION_GET_DETECTDV_STATUS);
                detect_dv_info.putExtra(KEY_GET_DETECTDV__STATUS, stateInfo);
                sendBroadcast(detect_dv_info);
                break;

            case "3001":
                Intent auto_close_info = new Intent(ACTION_GET_AUTOCLOSE_STATUS);
                auto_close_info.putExtra(KEY_GET_AUTOCLOSE__STATUS, stateInfo);
                sendBroadcast(auto_close_info);
                break;

            case "3002":
                Intent screen_save_info = new Intent(ACTION_GET_SCREENSAVE_STATUS);
                screen_save_info.putExtra(KEY_GET_SCREENSAVE__STATUS, stateInfo);
                sendBroadcast(screen_save_info);
                break;

            case "3008":
                Intent sunny_info = new Intent(ACTION_GET_SUNNY_STATUS);
                sunny_info.putExtra(KEY_GET_SUNNY__STATUS, stateInfo);
                sendBroadcast(sunny_info);
                break;

            case "3000":
                Intent add_sunny_info = new Intent(ACTION_GET_ADD_SUNNY_STATUS);
                add_sunny_info.putExtra(KEY_GET_ADD_SUNNY__STATUS, stateInfo);
                sendBroadcast(add_sunny_info);
                break;

            case "3006":
                Intent langune_info = new Intent(ACTION_GET_LANGUNE_STATUS);
                langune_info.putExtra(KEY_GET_LANGUNE__STATUS, stateInfo);
                sendBroadcast(langune_info);
                break;
            case CMD_CONTROL_RTS_VOICE:
            case CMD_RT_STREAM_OPEN:
            case CMD_SP_SSID:
            case CMD_SP_PASSWORD:
            case CMD_PHOTO_STATE:
            case CMD_BATTERY_STATE:
            case CMD_TAKE_PHOTO:
            case CMD_TIMER_PICTURE:
            case CMD_DELETE_FILE:
            case CMD_DELETE_ALL:
            case CMD_VIDEO_PICTURE_QUALITY:
            case CMD_PHOTO_SIZE:
            case CMD_CONTINUOUS_SHOOTING:
            case CMD_METERING:
            case CMD_TIMER_PICTURE_STATUS:
            case CMD_ENTER_BROWSING_MODE:
            case CMD_EXIT_BROWSING_MODE:
            case CMD_DEVICE_DATE:
            case CMD_VIDEO_START_PLAYBACK:
            case CMD_RT_STREAM_CLOSE:
                // These commands share the special-data action with the mode and record cases, so
                // one receiver tells them apart by the command number inside the StateInfo.
                Intent special = new Intent(ACTION_SPECIAL_DATA);
                special.putExtra(KEY_SPECIAL_STATE, stateInfo);
                sendBroadcast(special);
                break;

            default:

                // Any command without its own case is broadcast as generic data and its first
                // parameter is also passed to ParseHelper's state table.
                Intent generic = new Intent(ACTION_GENERIC_DATA);
                generic.putExtra(KEY_GENERIC_STATE, stateInfo);
                sendBroadcast(generic);

                ParseHelper.getInstance().updateState(stateInfo.getCmdNumber(), stateInfo.getParam()[0]);

                break;
        }
    }

    /**
     * 将Date转换成指定格式的字符串
     *
     * @return 日期字符串
     */
    private String formatDateSplitSpace(Date now) {
        // Uses the shared static formatter, so every call yields the same space-separated layout.
        return sDateFormat.format(now);
    }

    /**
     * Requests "vermatch.txt" up to three times, each retry nested in the failure callback of the
     * one before. Any success saves a non-empty version message under "device_version_msg"; every
     * outcome, even the third failure, ends by requesting the device language, whose reply drives
     * the first-time setup.
     */
    private Runnable getDeviceVersionInfo = new Runnable() {

        @Override
        public void run() {
            // Set before the request so a repeated 0599 reply cannot start a second download; only
            // the first attempt's callback clears it.
            isRequest = true;
            ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                @Override
                public void onResponse(boolean isSuccess) {
                    isRequest = false;
                    if (isSuccess) {
                        String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                        if (!TextUtils.isEmpty(deviceVersionMsg)) {
                            PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                        }
                        mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_LANGUAGE);
                    } else {
                        // Second attempt, made only after the first failed.
                        ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                            @Override
                            public void onResponse(boolean isSuccess) {
                                if (isSuccess) {
                                    String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                                    if (!TextUtils.isEmpty(deviceVersionMsg)) {
                                        PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                                    }
                                    mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_LANGUAGE);
                                } else {
                                    ParseHelper.getInstance().requestDeviceVersionText(getApplicationContext(), "vermatch.txt", new ParseHelper.ResponseListener() {
                                        @Override
                                        public void onResponse(boolean isSuccess) {
                                            if (isSuccess) {
                                                String deviceVersionMsg = ParseHelper.getInstance().getDeviceVersionMsg();
                                                if (!TextUtils.isEmpty(deviceVersionMsg)) {
                                                    PreferencesHelper.putStringValue(getApplicationContext(), "device_version_msg", deviceVersionMsg);
                                                }
                                                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_LANGUAGE);
                                            } else {
                                                // Even after three failures the language is still
                                                // requested so the connection setup can finish
                                                // without a version message.
                                                mCommandHub.requestStatus(CTP_ID_DEFAULT, CMD_DEVICE_LANGUAGE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
    };
}

/*
 * Wi-Fi changes arrive through onWiFiState, which starts or stops the command service, sets the
 * offline flag and forwards the state to both fragments. mReceiver handles the handshake, SD card
 * and firmware-upgrade broadcasts, and mHandler gets the FTP thread's upload result on the main
 * thread. A firmware update runs in order: uploadSoft sends 0033, the receiver starts the FTP
 * upload on the camera's answer, and mHandler restarts the camera when the upload succeeds.
 * mSoftPath marks an update under way, and isVideoDisplayed keeps the live view from being started
 * twice on one connection.
 */
package com.pelberix.wifi.ui.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.data.beans.FTPLoginInfo;
import com.pelberix.wifi.tool.FtpHandlerThread;
import com.pelberix.wifi.tool.WifiHelper;
import com.pelberix.wifi.ui.fragment.IndexFragment;
import com.pelberix.wifi.ui.fragment.VideoFragment;
import com.pelberix.wifi.util.AppUtil;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.PreferencesHelper;

import java.io.File;

import org.apache.commons.net.ftp.FTP;

/**
 * Main screen: hosts IndexFragment (the camera: live view and timeline) and VideoFragment (the
 * videos on the phone), opens the settings screens, and runs the link to the camera: Wi-Fi
 * connected starts CommunicationService (service_command 1), Wi-Fi lost stops it (2); when the
 * handshake is through (request_ui_description, sent after 0037) the live view is shown and
 * device_connection_success is broadcast.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();

    /** Raised when the camera's locked videos changed; IndexFragment reloads its SOS list and clears it. */
    public static boolean CLEAN_SOS = false;
    /** Raised when the camera's SD card was emptied or reset; IndexFragment reloads and clears it. */
    public static boolean CLEAN_ALL = false;

    /**
     * Name the firmware is given on the camera's FTP server when it is uploaded.
     */
    private static final String FIRMWARE_FILE_NAME = "JL_AC51.bfu";
    /**
     * Login for the camera's FTP server, used with ICommon.AP_MODE_DEVICE_IP and the standard FTP
     * port when uploading firmware.
     */
    private static final String DEVICE_FTP_USER_NAME = "FTPX";
    private static final String DEVICE_FTP_PASSWORD = "YOUR_DEVICE_FTP_PASSWORD";

    private IndexFragment mIndexFragment;
    private VideoFragment mVideoFragment;
    private View mRlTitle;
    private View mLlSettings;
    private View mLlTabs;
    private TextView mTvEdit;
    private View mTvDragZoom;
    /** displayVideo ran on the current connection (IndexFragment has its live player). */
    private boolean isVideoDisplayed = false;
    private FtpHandlerThread mFtpThread;
    /** Firmware file being sent to the camera; null when no upload is under way. */
    private String mSoftPath;

    /**
     * Built with the activity on the main thread, so its callback runs there; FtpHandlerThread
     * posts MSG_UPLOAD_RESULT with a status string through it.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == FtpHandlerThread.MSG_UPLOAD_RESULT) {
                String status = (String) msg.obj;
                // Clearing mSoftPath first ends the update whatever the outcome, so uploadSoft
                // accepts a new request afterwards.
                mSoftPath = null;
                hideProgressDialog();
                // Success is recognised only by the status text equalling the upload_file_success
                // string; any other text is shown as it is and the camera is not restarted.
                if (getString(R.string.upload_file_success).equals(status)) {
                    // Restart: the camera installs the uploaded firmware.
                    CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_RESTART_DEVICE, ICommon.ARGS_RESTART_DEVICE);
                }
                showToastLong(status);
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also hears broadcasts while
     * other screens cover this one.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (IAction.ACTION_REQUEST_UI_DESCRIPTION.equals(action)) {
                // 0037 answered: the handshake is through.
                Dbug.i(tag, "handshake done, isVideoDisplayed=" + isVideoDisplayed);
                mApplication.setIsOffLineMode(false);
                // The camera's SSID; CommunicationService keeps it as cur_dev_ssid and asks for the
                // password (0006), which the screens use to rejoin and show.
                CommandHub.getInstance().requestStatus(ICommon.CTP_ID_DEFAULT, ICommon.CMD_AP_SSID);
                // The live view starts only once per connection and only once IndexFragment has a
                // view; if the view is not there yet the flag stays false, so a later handshake
                // can still start it.
                if (!isVideoDisplayed && mIndexFragment.getView() != null) {
                    isVideoDisplayed = true;
                    mIndexFragment.displayVideo();
                }
                // Sent on every handshake, even when the live view was already running.
                sendBroadcast(new Intent(IAction.ACTION_DEVICE_CONNECTION_SUCCESS));
            } else if (IAction.ACTION_SDCARD_STATE.equals(action)) {
                StateInfo info = (StateInfo) intent.getSerializableExtra(IAction.KEY_SDCARD_STATE);
                // The card counts as present only when the first parameter equals
                // ARGS_SDCARD_ONLINE; any other value marks it absent.
                mApplication.setSdcardState(ICommon.ARGS_SDCARD_ONLINE.equals(info.getParam()[0]));
            } else if (IAction.ACTION_ALLOW_FIRMWARE_UPGRADE.equals(action)) {
                if (mSoftPath == null) {
                    return; // another screen's upgrade
                }
                StateInfo info = (StateInfo) intent.getSerializableExtra("sdcard_state");
                // ARGS_FIRMWARE_UPGRADE_SUCCESS means the camera accepts the upgrade; the upload
                // then runs on mFtpThread and reports back through mHandler, while any other
                // answer ends the attempt here.
                if (ICommon.ARGS_FIRMWARE_UPGRADE_SUCCESS.equals(info.getParam()[0])) {
                    // mFtpThread is not null here, because uploadSoft creates it before it sets
                    // mSoftPath.
                    mFtpThread.tryToUploadFile(mSoftPath, FIRMWARE_FILE_NAME, new FTPLoginInfo(
                            ICommon.AP_MODE_DEVICE_IP, FTP.DEFAULT_PORT, DEVICE_FTP_USER_NAME, DEVICE_FTP_PASSWORD));
                } else {
                    mSoftPath = null;
                    hideProgressDialog();
                    showToastLong(R.string.update_failed);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mRlTitle = findViewById(R.id.main_rl_title);
        mLlSettings = findViewById(R.id.main_ll_settings);
        mLlTabs = findViewById(R.id.main_ll_tabs);
        mTvEdit = findViewById(R.id.main_tv_edit);
        mTvDragZoom = findViewById(R.id.main_tv_drag_zoom);
        mTvEdit.setOnClickListener(this);
        mTvDragZoom.setOnClickListener(this);
        findViewById(R.id.main_tab_index).setOnClickListener(this);
        findViewById(R.id.main_tab_video).setOnClickListener(this);
        findViewById(R.id.main_btn_setting).setOnClickListener(this);
        findViewById(R.id.main_btn_personal).setOnClickListener(this);
        findViewById(R.id.main_btn_version).setOnClickListener(this);
        findViewById(R.id.main_btn_storage).setOnClickListener(this);

        // After a recreate the FragmentManager still holds the fragments under these tags, so they
        // are reused; only when either tag is missing are both created, with IndexFragment shown
        // and VideoFragment hidden.
        FragmentManager fm = getFragmentManager();
        mIndexFragment = (IndexFragment) fm.findFragmentByTag("index");
        mVideoFragment = (VideoFragment) fm.findFragmentByTag("video");
        if (mIndexFragment == null || mVideoFragment == null) {
            mIndexFragment = new IndexFragment();
            mVideoFragment = new VideoFragment();
            fm.beginTransaction()
                    .add(R.id.main_fl_content, mIndexFragment, "index")
                    .add(R.id.main_fl_content, mVideoFragment, "video")
                    .hide(mVideoFragment)
                    .commit();
        }

        IntentFilter filter = new IntentFilter(IAction.ACTION_REQUEST_UI_DESCRIPTION);
        filter.addAction(IAction.ACTION_SDCARD_STATE);
        filter.addAction(IAction.ACTION_ALLOW_FIRMWARE_UPGRADE);
        // The filter holds exactly the three actions mReceiver handles.
        registerAppReceiver(mReceiver, filter);

        // Covers a Wi-Fi link that is already up when the screen opens; later changes come through
        // onWiFiState.
        if (WifiHelper.getInstance(this).isWiFiActive(this)) {
            sendCommandToService(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Offline, IndexFragment's onResume drops its live player.
        if (mApplication.getIsOffLineMode()) {
            // Resetting the flag lets the next handshake start the live view again.
            isVideoDisplayed = false;
        }
        // The flag is cleared before the attempt, so one request triggers one reconnect rather
        // than one on every resume; either stored value is null if it was never saved.
        if (mApplication.isNeedReconnect()) {
            mApplication.setIsNeedReconnect(false);
            SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
            connectDevice(sp.getString("cur_dev_ssid", null), sp.getString("cur_dev_pwd", null));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending upload results so the callback cannot touch the finished activity;
        // quitSafely still lets the FTP thread handle messages that are already due.
        unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        if (mFtpThread != null) {
            mFtpThread.quitSafely();
        }
        super.onDestroy();
    }

    @Override
    public void onWiFiState(boolean autoDisabled, int state) {
        super.onWiFiState(autoDisabled, state);
        if (state == 1) {
            // On the camera's Wi-Fi: open the command channel; the handshake follows.
            sendCommandToService(1);
        } else if (state == 2) {
            // Wi-Fi lost: the service is stopped, offline mode set, the live-view flag reset, and
            // an update under way is abandoned so its progress dialog does not stay open; state
            // values other than 1 and 2 are only forwarded.
            sendCommandToService(2);
            mApplication.setIsOffLineMode(true);
            isVideoDisplayed = false;
            if (mSoftPath != null) {
                mSoftPath = null;
                hideProgressDialog();
            }
        }
        // Forwarded only to fragments whose views exist, so neither is called before its view is
        // created or after it is gone.
        if (mIndexFragment.getView() != null) {
            mIndexFragment.onWiFiState(autoDisabled, state);
        }
        if (mVideoFragment.getView() != null) {
            mVideoFragment.onWiFiState(autoDisabled, state);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_tab_index:
                showVideoTab(false);
                break;
            case R.id.main_tab_video:
                showVideoTab(true);
                break;
            case R.id.main_tv_edit:
                mVideoFragment.selectAll();
                break;
            case R.id.main_tv_drag_zoom:
                mTvDragZoom.setVisibility(View.GONE);
                break;
            case R.id.main_btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.main_btn_personal:
                startActivity(new Intent(this, PersonalSettingActivity.class));
                break;
            case R.id.main_btn_version:
                startActivity(new Intent(this, VersionActivity.class));
                break;
            case R.id.main_btn_storage:
                startActivity(new Intent(this, StorageMgrActivity.class));
                break;
            default:
                break;
        }
    }

    /**
     * Hiding and showing, rather than replacing, keeps both fragments and their state alive across
     * tab switches.
     */
    private void showVideoTab(boolean video) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (video) {
            mVideoFragment.initSelectAllCheckBox();
            ft.hide(mIndexFragment).show(mVideoFragment);
            mTvEdit.setVisibility(View.VISIBLE);
        } else {
            // Leaving the video tab in select mode calls selectAll, which onBackPressed also uses
            // to leave that mode, so the video tab is not left selecting while hidden.
            if (mVideoFragment.getIsSelect()) {
                mVideoFragment.selectAll();
            }
            ft.hide(mVideoFragment).show(mIndexFragment);
            mTvEdit.setVisibility(View.GONE);
        }
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves VideoFragment's select mode; only the next press goes on to the
        // default behaviour.
        if (mVideoFragment.isVisible() && mVideoFragment.getIsSelect()) {
            mVideoFragment.selectAll();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the live view takes the whole screen.
        int bars = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE;
        // Portrait brings the title, settings and tab bars back.
        mRlTitle.setVisibility(bars);
        mLlSettings.setVisibility(bars);
        mLlTabs.setVisibility(bars);
    }

    /** VideoFragment entered edit mode. */
    public void selectAllF() {
        mTvEdit.setText("取消");
    }

    /** VideoFragment left edit mode. */
    public void selectAllT() {
        mTvEdit.setText("编辑");
    }

    /** Shows the one-time hint on dragging and zooming the timeline. */
    public void displayDragOrZoomoutIn() {
        mTvDragZoom.setVisibility(View.VISIBLE);
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void showWaitDialog() {
        showProcessDialog(getString(R.string.please_wait));
    }

    public void hideWaitDialog() {
        hideProgressDialog();
    }

    /** Deletes a file, or a folder with everything in it. */
    public void delete(File file) {
        // A missing file is ignored; the deletion itself, folders included, is done by
        // AppUtil.deleteFile.
        if (file.exists()) {
            AppUtil.deleteFile(file);
        }
    }

    /**
     * Sends the downloaded firmware (pref downLoad_soft_path) to the camera: 0033 asks it to accept
     * an upgrade, its answer (allow_firmware_upgrade "0") starts the FTP upload, and a good upload
     * restarts the camera with 0035.
     */
    public void uploadSoft() {
        // The path the firmware download saved; with no saved path the fallback is checked as a
        // file like any other.
        String path = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("downLoad_soft_path", "xxx");
        // Refuses while an update is under way or when the path is not an existing regular file;
        // the user gets no message, the case is only logged.
        if (mSoftPath != null || !new File(path).isFile()) {
            Dbug.w(tag, "uploadSoft: busy or no file at " + path);
            return;
        }
        // The FTP thread is created on the first update, reused for later ones and quit in
        // onDestroy.
        if (mFtpThread == null) {
            mFtpThread = new FtpHandlerThread("main_ftp_thread", this, mApplication);
            mFtpThread.start();
            mFtpThread.setUIHandler(mHandler);
        }
        // Set before 0033 is sent, so the receiver accepts the camera's answer as this screen's.
        mSoftPath = path;
        showProcessDialog(getString(R.string.updating_tip));
        CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_FIRMWARE_UPGRADE, ICommon.ARGS_FIRMWARE_UPGRADE);
    }
}

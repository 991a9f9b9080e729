/*
 * Shows and edits the settings of a remote device reached through CommandHub. When online,
 * onCreate asks the device for thirteen settings. The broadcast receiver stores each reply's first
 * parameter in a static field and posts a message code to mHandler. The handler paints the
 * matching control and sets a BACK_ flag, and once all thirteen flags are set it closes the
 * loading dialog four seconds later. Taps send a command and update the control at once; a name or
 * password change or a reset ends in a restart command, a 15-second wait, disconnect, WiFi search
 * and offline mode. isUpdataSelect then makes the next connection-success broadcast request every
 * setting again.
 */
package com.pelberix.wifi.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.ui.dialog.ExpouseDialog;
import com.pelberix.wifi.ui.dialog.ModifyDeviceDialog;
import com.pelberix.wifi.ui.dialog.ModifyDeviceNameDialog;
import com.pelberix.wifi.ui.dialog.ModifyDevicePasswordDialog;
import com.pelberix.wifi.ui.dialog.TwoDialog;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.pelberix.wifi.util.IAction;
import com.pelberix.wifi.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

/**
 * Implementing ICommon lets the CMD_, ARGS_ and CTP_ID_DEFAULT constants be used unqualified; the
 * class is also the click listener for every row and switch wired in init.
 */
public class SettingActivity extends BaseActivity implements OnClickListener,
        ICommon {
    // 左上角返回键
    private RelativeLayout mBack;
    /** 设备名称和密码 */
    private TextView mTvName, mTvPwd;
    /** 修改按钮 */
    private Button mBtnName, mBtnPwd;
    /** 分辨率 */
    private TextView mTv7202, mTvVga2;
    private LinearLayout mLl720, mLlVga;
    /** 弹出的选择窗口 */
    private ExpouseDialog exWindow;
    /** 视频大小 */
    private int resolution = 1;
    /** 提示 */
    private RelativeLayout mRlWaring;
    /** 行车记录仪在线状态 **/
    private boolean isOnLine = false;
    /** 选择下拉框 */
    private TextView mTvLoopTime, mTvClose, mTvScreensave, mTvWhite,
            mTvNormall, mTvHz, mTvExposure, mTvLanguage;
    private RelativeLayout mRlLoopTime, mRlClose, mRlScreensave, mRlwhite,
            mRlNormall, mRlHz, mRlExposure, mRlLanguage, mRlFormat,
            mRlDefault;
    /** 修改密码名称 */
    private ModifyDeviceDialog modifyDialog;
    private ModifyDeviceNameDialog modifyWifiDialog;
    private ModifyDevicePasswordDialog modifyDevicePasswordDialog;
    /** 同时修改名称和密码 */
    private TextView mTvChange;
    /** 确定取消弹窗 */
    private TwoDialog twoDialog;
    private String mOldName, mOldPassword;
    /** 进度条 */
    private ProgressDialog pdRestart, pdFormat;
    private ProgressDialog pdLoading;
    /** 设置加载完成后是否检查视频状态 */
    private boolean isFirst = false;
    /** 重新连接后是否重新获取设置 */
    private boolean isUpdataSelect = false;
    /** 开关按钮 */
    private ImageView mImSound, mImShock, mImBeep, mImPlay;
    /** 设备返回的设置值 */
    private static String mRecode, mShock, mVideoSize, mLoop, mPlay, mBeep,
            mClose, mScreen, mHz, mExposure, mLanguage, mHaver, mWhite;
    /**
     * CHANGE_PWD and CHANGE_SSID record what the combined dialog asked to change, and the SUCESS_
     * pair records which success broadcasts came back; message 1 restarts only when both pairs
     * match. isSound, isShock, isBeep and isPlay are the current states of the four switches, and
     * each tap sends their negation.
     */
    private boolean CHANGE_PWD = false, CHANGE_SSID = false,
            SUCESS_CHANGE_SSID = false, SUCESS_CHANGE_PWD = false,
            isSound = true, isShock = true, isBeep = true, isPlay = true;

    /** 各项设置是否已返回 */
    private boolean BACK_RECODE = false, BACK_SHOCK = false,
            BACK_RESOLUTION = false, BACK_LOOP = false, BACK_CLOSE = false,
            BACK_PLAY = false, BACK_BEEP = false, BACK_SCREEN = false,
            BACK_HZ = false, BACK_EXPOSURE = false, BACK_Language = false,
            BACK_HAVER = false, BACK_WHITE = false;
    /**
     * Taken once in initSetting from the cached recording status and read only by closeVideo when
     * the screen is destroyed.
     */
    private boolean VIDEO_OPEN = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_infolayout);
        // Marks this first load, so the 9999 message that closes the loading dialog also stops any
        // recording in progress.
        isFirst = true;
        // Views are looked up before the receiver is registered because the handler and receiver
        // paths write into them.
        init();
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter(IAction.ACTION_SPECIAL_DATA);
        intentFilter.addAction(IAction.ACTION_DEVICE_CONNECTION_SUCCESS);
        intentFilter.addAction(IAction.ACTION_GET_RECORDING_VOICE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_SOS_SHAKE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_VIDEO_SIZE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_LOOPRECORD_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_DETECTDV_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_DEEPVOICE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_AUTOCLOSE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_SCREENSAVE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_SUNNY_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_ADD_SUNNY_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_LANGUNE_STATUS);
        intentFilter.addAction(IAction.ACTION_GET_HEAVRY_STATUS);
        intentFilter.addAction(IAction.ACTION_FORMAT_SDCARD);
        intentFilter.addAction(IAction.ACTION_RESET_DEVICE);
        intentFilter.addAction(IAction.ACTION_GET_WHITE_BALANCE_STATUS);
        intentFilter.addAction(IAction.ACTION_CHANGE_PWD_SUCCESS);
        intentFilter.addAction(IAction.ACTION_CHANGE_SSID_SUCCESS);
        intentFilter.addAction(IAction.ACTION_CHANGE_PWD_FAILED);
        intentFilter.addAction(IAction.ACTION_CHANGE_SSID_FAILED);
        // From API level 33 the flag is passed, so the receiver gets only broadcasts sent from
        // within this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, intentFilter);
        }
        // In offline mode no status is requested, pdLoading is not created and the warning stays
        // visible.
        if (!mApplication.getIsOffLineMode()) {
            CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, CMD_RT_STREAM_OPEN);
            mRlWaring.setVisibility(View.GONE);
            // The dialog is shown before the requests go out; it is dismissed only by message
            // 9999, which needs every reply to have arrived.
            pdLoading = ProgressDialog.show(SettingActivity.this, "提示", "加载中，请稍后……");
            initSetting();
        } else {
            mRlWaring.setVisibility(View.VISIBLE);
        }
    }

    /** 请求设置状态并记录视频是否已打开 */
    private void initSetting() {
        // Fires the thirteen status requests, then reads the device's cached recording status
        // once. The replies come back later as broadcasts.
        sendMessage();
        String recordState = CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS);
        if (ARGS_IN_RECORDING.equals(recordState)) {
            VIDEO_OPEN = true;
        }
    }

    /** 初始化控件 */
    private void init() {
        // Each row and switch uses the activity as its listener, so onClick dispatches on the view
        // id; the lookups must finish before any click or reply can touch these fields.
        mRlWaring = findViewById(R.id.setting_rl_warring);
        mBack = findViewById(R.id.left_imageview);
        mTvName = findViewById(R.id.setting_tv_name);
        mTvPwd = findViewById(R.id.setting_tv_pwd);
        mBtnName = findViewById(R.id.setting_btn_name);
        mBtnPwd = findViewById(R.id.setting_btn_pwd);
        mTv7202 = findViewById(R.id.setting_tv_7202);
        mTvVga2 = findViewById(R.id.setting_tv_vga2);
        mLl720 = findViewById(R.id.setting_ll_720);
        mLlVga = findViewById(R.id.setting_ll_vga);
        mLl720.setOnClickListener(this);
        mLlVga.setOnClickListener(this);
        mTvChange = findViewById(R.id.setting_tv_change);
        mTvChange.setOnClickListener(this);
        mImBeep = findViewById(R.id.setting_im_beep);
        mImBeep.setOnClickListener(this);
        mImPlay = findViewById(R.id.setting_im_play_detect);
        mImPlay.setOnClickListener(this);
        mRlLoopTime = findViewById(R.id.setting_rl_loop_time);
        mTvLoopTime = findViewById(R.id.setting_tv_loop_recording_time);
        mRlLoopTime.setOnClickListener(this);
        mRlClose = findViewById(R.id.setting_rl_close);
        mTvClose = findViewById(R.id.setting_tv_close);
        mRlClose.setOnClickListener(this);
        mRlScreensave = findViewById(R.id.setting_rl_screensave);
        mTvScreensave = findViewById(R.id.setting_tv_screensave);
        mRlScreensave.setOnClickListener(this);
        mRlwhite = findViewById(R.id.setting_rl_white);
        mTvWhite = findViewById(R.id.setting_tv_white);
        mRlwhite.setOnClickListener(this);
        mRlNormall = findViewById(R.id.setting_rl_normall);
        mTvNormall = findViewById(R.id.setting_tv_normall);
        mRlNormall.setOnClickListener(this);
        mRlHz = findViewById(R.id.setting_rl_hz);
        mTvHz = findViewById(R.id.setting_tv_hz);
        mRlHz.setOnClickListener(this);
        mRlExposure = findViewById(R.id.setting_rl_exposure);
        mTvExposure = findViewById(R.id.setting_tv_exposure);
        mRlExposure.setOnClickListener(this);
        mRlLanguage = findViewById(R.id.setting_rl_language);
        mTvLanguage = findViewById(R.id.setting_tv_language);
        mRlLanguage.setOnClickListener(this);
        mRlFormat = findViewById(R.id.setting_rl_format);
        mRlDefault = findViewById(R.id.setting_rl_default);
        mRlFormat.setOnClickListener(this);
        mRlDefault.setOnClickListener(this);
        mImSound = findViewById(R.id.setting_im_sound);
        mImShock = findViewById(R.id.setting_im_shock);
        mImSound.setOnClickListener(this);
        mImShock.setOnClickListener(this);
        mBtnName.setOnClickListener(this);
        mBtnPwd.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    /** 回调修改名称 */
    final ModifyDeviceNameDialog.OnEndListener mOnEndListener = new ModifyDeviceNameDialog.OnEndListener() {
        @Override
        public void OnEnd(boolean is_reset) {
            if (is_reset) {
                changeWiFi();
                mApplication.setIsOffLineMode(true);
            }
        }
    };

    /** 回调修改密码 */
    final ModifyDevicePasswordDialog.mOnEndPwdListener mOnEndPwdListener = new ModifyDevicePasswordDialog.mOnEndPwdListener() {
        @Override
        public void OnEnd(boolean is_reset) {
            if (is_reset) {
                changeWiFi();
                mApplication.setIsOffLineMode(true);
            }
        }
    };

    /** 回调修改名称和密码 */
    final ModifyDeviceDialog.OnChangeListener mOnChangeListener = new ModifyDeviceDialog.OnChangeListener() {

        @Override
        public void ChangePwd(boolean is_pwd) {
            isFirst = true;
            CHANGE_PWD = is_pwd;
        }

        @Override
        public void ChangeSsid(boolean is_ssid) {
            isFirst = true;
            CHANGE_SSID = is_ssid;
        }
    };

    /** 显示重启进度，延时后断开设备并重新搜索WiFi */
    public void changeWiFi() {
        // pdRestart is dismissed only by message 1111, 15000 ms later, which then disconnects and
        // searches. Every caller sets offline mode right after this, so the controls refuse to
        // send commands during the wait.
        pdRestart = ProgressDialog.show(SettingActivity.this, "提示", "重启中，请稍后……");
        mHandler.sendEmptyMessageDelayed(1111, 15000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the name and password shown always follow the
        // values saved in preferences.
        upData();
    }

    /**
     * Every UI update from a device reply goes through here on the main thread. The receiver
     * stores the value and posts a code; each painting case ends by setting its BACK_ flag and
     * posting 1115 to test for a complete load.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // End of the restart wait started by changeWiFi: the restart dialog closes, then
                // the device is disconnected and the WiFi search begins, in that order.
                case 1111:
                    if (pdRestart != null) {
                        pdRestart.dismiss();
                    }
                    disconnectDevice();
                    searchWiFi();
                    break;

                case 1:
                    // Example: only the password was changed, so CHANGE_PWD is true and
                    // CHANGE_SSID false. After the password success broadcast, SUCESS_CHANGE_PWD
                    // is true and SUCESS_CHANGE_SSID false, both pairs match, and the restart goes
                    // out. If both were changed and only the name success has arrived, the
                    // password pair still differs and nothing happens yet.
                    if (CHANGE_PWD == SUCESS_CHANGE_PWD
                            && CHANGE_SSID == SUCESS_CHANGE_SSID) {
                        isUpdataSelect = true;
                        SUCESS_CHANGE_PWD = SUCESS_CHANGE_SSID = false; // a second message 1 restarts nothing
                        // isUpdataSelect is set before the restart so the next connection (device_connection_success)
                        // reloads every setting. The order 0035 "1", restart wait, then offline
                        // mode is the same as in the reset_device branch.
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_RESTART_DEVICE, ARGS_RESTART_DEVICE);
                        changeWiFi();
                        mApplication.setIsOffLineMode(true);
                        showToastLong("修改成功，正在重启设备");
                    }
                    break;

                case 1112:
                    mTvName.setText("未连接");
                    mTvPwd.setText("未连接");
                    break;

                case 1113:
                    // "1" highlights the VGA row and "0" the 720 row. Any other value leaves both
                    // rows as they were but still counts as a reply for the load check.
                    if ("1".equals(SettingActivity.mVideoSize)) {
                        mTvVga2.setTextColor(getResources().getColor(R.color.text_white));
                        mLlVga.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTv7202.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLl720.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    } else if ("0".equals(SettingActivity.mVideoSize)) {
                        mTv7202.setTextColor(getResources().getColor(R.color.text_white));
                        mLl720.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTvVga2.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLlVga.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                    BACK_RESOLUTION = true;
                    mHandler.sendEmptyMessage(1115);
                    break;

                case 1114:
                    pdLoading = ProgressDialog.show(SettingActivity.this, "提示", "加载中，请稍后……");
                    break;

                case 1115:
                    // 所有设置都返回后，延时关闭加载框
                    if (BACK_WHITE == true && BACK_HAVER == true && BACK_Language == true
                            && BACK_EXPOSURE == true
                            && BACK_HZ == true && BACK_RECODE == true
                            && BACK_RESOLUTION == true && BACK_SHOCK == true
                            && BACK_LOOP == true && BACK_PLAY == true
                            && BACK_BEEP == true && BACK_CLOSE == true
                            && BACK_SCREEN == true) {
                        // removeMessages keeps at most one 9999 pending. Because the flags are
                        // never cleared in this class, once a full load has happened each later
                        // reply pushes the close back: a last reply at time t closes the dialog at
                        // t plus 4000 ms.
                        mHandler.removeMessages(9999);
                        mHandler.sendEmptyMessageDelayed(9999, 4000);
                    }
                    break;

                case 1116:
                    // "0" turns the sound switch off and "1" on; any other value leaves the icon
                    // and isSound unchanged, but BACK_RECODE is still set.
                    if ("0".equals(SettingActivity.mRecode)) {
                        mImSound.setImageResource(R.mipmap.switch_off);
                        isSound = false;
                    } else if ("1".equals(SettingActivity.mRecode)) {
                        isSound = true;
                        mImSound.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_RECODE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;

                case 1117:
                    // "1", "2" and "3" all display as on, while the switch itself sends only "0"
                    // or "1", so a device level above 1 becomes 1 after one tap off and one tap
                    // on.
                    if ("0".equals(SettingActivity.mShock)) {
                        mImShock.setImageResource(R.mipmap.switch_off);
                        isShock = false;
                    } else if ("1".equals(SettingActivity.mShock)
                            || "2".equals(SettingActivity.mShock)
                            || "3".equals(SettingActivity.mShock)) {
                        isShock = true;
                        mImShock.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_SHOCK = true;
                    mHandler.sendEmptyMessage(1115);
                    break;

                case 2002:
                    // mLoop must be a decimal integer string when this runs. Values 1 to 3 are
                    // shown as that many minutes, and any other number leaves the label as it was.
                    int loop = Integer.valueOf(SettingActivity.mLoop);
                    switch (loop) {
                        case 1:
                            mTvLoopTime.setText("1分钟");
                            break;
                        case 2:
                            mTvLoopTime.setText("2分钟");
                            break;
                        case 3:
                            mTvLoopTime.setText("3分钟");
                            break;
                    }
                    BACK_LOOP = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 2009:
                    // Reverse order of the labels: 1 is high and 3 is low, matching
                    // normallOnClick, which sends "1" for 高 and "3" for 低.
                    int haver = Integer.valueOf(SettingActivity.mHaver);
                    switch (haver) {
                        case 0:
                            mTvNormall.setText("关");
                            break;
                        case 1:
                            mTvNormall.setText("高");
                            break;
                        case 2:
                            mTvNormall.setText("中");
                            break;
                        case 3:
                            mTvNormall.setText("低");
                            break;
                    }
                    BACK_HAVER = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3000:
                    // The device index 0 to 6 is shown as the index minus 3. For example, "4" is
                    // shown as "1" and "0" as "-3"; an index outside 0 to 6 leaves the label
                    // unchanged.
                    int exposure = Integer.valueOf(SettingActivity.mExposure);
                    switch (exposure) {
                        case 0:
                            mTvExposure.setText("-3");
                            break;
                        case 1:
                            mTvExposure.setText("-2");
                            break;
                        case 2:
                            mTvExposure.setText("-1");
                            break;
                        case 3:
                            mTvExposure.setText("0");
                            break;
                        case 4:
                            mTvExposure.setText("1");
                            break;
                        case 5:
                            mTvExposure.setText("2");
                            break;
                        case 6:
                            mTvExposure.setText("3");
                            break;
                    }
                    BACK_EXPOSURE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3001:
                    // Index 0 is off, and 1 to 3 are shown as ten times the index in seconds; for
                    // example, "2" is shown as 20秒.
                    int close = Integer.valueOf(SettingActivity.mClose);
                    switch (close) {
                        case 0:
                            mTvClose.setText("关");
                            break;
                        case 1:
                            mTvClose.setText("10秒");
                            break;
                        case 2:
                            mTvClose.setText("20秒");
                            break;
                        case 3:
                            mTvClose.setText("30秒");
                            break;
                    }
                    BACK_CLOSE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3002:
                    // Index 0 is off, then 30 seconds, one minute and two minutes for 1 to 3. The
                    // choice dialog sends the same indexes in the reverse order of its ids.
                    int screen = Integer.valueOf(SettingActivity.mScreen);
                    switch (screen) {
                        case 0:
                            mTvScreensave.setText("关");
                            break;
                        case 1:
                            mTvScreensave.setText("30秒");
                            break;
                        case 2:
                            mTvScreensave.setText("1分钟");
                            break;
                        case 3:
                            mTvScreensave.setText("2分钟");
                            break;
                    }
                    BACK_SCREEN = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3006:
                    // Indexes 0 to 4 map to the five language labels; languageOnClick sends the
                    // same index for the same label.
                    int language = Integer.valueOf(SettingActivity.mLanguage);
                    switch (language) {
                        case 0:
                            mTvLanguage.setText("简体中文");
                            break;
                        case 1:
                            mTvLanguage.setText("繁体中文");
                            break;
                        case 2:
                            mTvLanguage.setText("English");
                            break;
                        case 3:
                            mTvLanguage.setText("Deutsch");
                            break;
                        case 4:
                            mTvLanguage.setText("日本语");
                            break;
                    }
                    BACK_Language = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 18:
                    // Painting uses the numeric index 0 to 4, while white-balance taps send the
                    // ARGS_WHITE_BALANCE_ constants, so the two sides meet only through the
                    // device's reply.
                    int white = Integer.valueOf(SettingActivity.mWhite);
                    switch (white) {
                        case 0:
                            mTvWhite.setText("自动");
                            break;
                        case 1:
                            mTvWhite.setText("日光");
                            break;
                        case 2:
                            mTvWhite.setText("阴天");
                            break;
                        case 3:
                            mTvWhite.setText("钨丝灯");
                            break;
                        case 4:
                            mTvWhite.setText("荧光灯");
                            break;
                    }
                    BACK_WHITE = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3008:
                    // Only 0 and 1 are known, shown as 50Hz and 60Hz; hzOnClick offers the same
                    // two values.
                    int hz = Integer.valueOf(SettingActivity.mHz);
                    switch (hz) {
                        case 0:
                            mTvHz.setText("50Hz");
                            break;
                        case 1:
                            mTvHz.setText("60Hz");
                            break;
                    }
                    BACK_HZ = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3010:
                    // "0" turns the switch off and "1" on; isPlay follows so the next tap sends
                    // the opposite value.
                    if ("0".equals(SettingActivity.mPlay)) {
                        mImPlay.setImageResource(R.mipmap.switch_off);
                        isPlay = false;
                    } else if ("1".equals(SettingActivity.mPlay)) {
                        isPlay = true;
                        mImPlay.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_PLAY = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 3100:
                    // Same rule as the other switches: only "0" and "1" change the icon and
                    // isBeep.
                    if ("0".equals(SettingActivity.mBeep)) {
                        mImBeep.setImageResource(R.mipmap.switch_off);
                        isBeep = false;
                    } else if ("1".equals(SettingActivity.mBeep)) {
                        isBeep = true;
                        mImBeep.setImageResource(R.mipmap.switch_on);
                    }
                    BACK_BEEP = true;
                    mHandler.sendEmptyMessage(1115);
                    break;
                case 9999:
                    // Runs once per load: if the cached status says the device is recording at the
                    // moment loading ends, a stop-record command goes out. Clearing isFirst first
                    // means later 9999 messages only close the dialog.
                    if (isFirst) {
                        isFirst = false;
                        String recordState = CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS);
                        if (ARGS_IN_RECORDING.equals(recordState)) {
                            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_STOP_RECORD, ARGS_STOP_RECORD);
                        }
                    }
                    // pdLoading is null when the screen opened offline and no reload has happened,
                    // hence the check.
                    if (pdLoading != null) {
                        pdLoading.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Handles the loop-time dialog options. Each option dismisses the dialog, sends code "2002"
     * with the chosen index, and sets the label right after the send rather than on a reply.
     * dialog_expouse_0 is 3 minutes here; the same ids mean different values in each listener
     * below.
     */
    private OnClickListener looptimeOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2002", "3");
                    mTvLoopTime.setText("3分钟");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2002", "2");
                    mTvLoopTime.setText("2分钟");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2002", "1");
                    mTvLoopTime.setText("1分钟");
                    break;
            }
        }
    };

    /**
     * The option ids from dialog_expouse_0 down to dialog_expouse__3 send "3" down to "0", so the
     * first option is the longest delay and the last is off.
     */
    private OnClickListener closeOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3001", "3");
                    mTvClose.setText("30秒");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3001", "2");
                    mTvClose.setText("20秒");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3001", "1");
                    mTvClose.setText("10秒");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3001", "0");
                    mTvClose.setText("关");
                    break;
            }
        }
    };

    /**
     * Uses the same id order as the close listener: the first option sends the highest index, two
     * minutes, and dialog_expouse__3 sends "0", off.
     */
    private OnClickListener screensaveOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3002", "3");
                    mTvScreensave.setText("2分钟");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3002", "2");
                    mTvScreensave.setText("1分钟");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3002", "1");
                    mTvScreensave.setText("30秒");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3002", "0");
                    mTvScreensave.setText("关");
                    break;
            }
        }
    };

    /**
     * Five options, each sending a named white-balance argument; the label set here matches the
     * text the 18 handler shows for the corresponding index.
     */
    private OnClickListener whiteOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_WHITE_BALANCE, ARGS_WHITE_BALANCE_TUNGSTEN);
                    mTvWhite.setText("钨丝灯");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_WHITE_BALANCE, ARGS_WHITE_BALANCE_CLOUDY);
                    mTvWhite.setText("阴天");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_WHITE_BALANCE, ARGS_WHITE_BALANCE_SUNLIGHT);
                    mTvWhite.setText("日光");
                    break;
                case R.id.dialog_expouse_1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_WHITE_BALANCE, ARGS_WHITE_BALANCE_FLUORESCENT);
                    mTvWhite.setText("荧光灯");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_WHITE_BALANCE, ARGS_WHITE_BALANCE_AUTO);
                    mTvWhite.setText("自动");
                    break;
            }
        }
    };

    /**
     * dialog_expouse_0 sends "3", low, and dialog_expouse__3 sends "0", off; the 2009 handler
     * paints the same values in reverse.
     */
    private OnClickListener normallOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2009", "3");
                    mTvNormall.setText("低");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2009", "2");
                    mTvNormall.setText("中");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2009", "1");
                    mTvNormall.setText("高");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2009", "0");
                    mTvNormall.setText("关");
                    break;
            }
        }
    };

    /**
     * Only two ids are handled: dialog_expouse__2 sends "1" (60Hz) and dialog_expouse__3 sends "0"
     * (50Hz). A click on any other id only dismisses the dialog.
     */
    private OnClickListener hzOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3008", "1");
                    mTvHz.setText("60Hz");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3008", "0");
                    mTvHz.setText("50Hz");
                    break;
            }
        }
    };

    /**
     * Each id maps to its signed suffix plus 3, with two underscores marking the negative steps.
     * For example, dialog_expouse__2 sends "1" and shows "-2", and dialog_expouse_3 sends "6" and
     * shows "3".
     */
    private OnClickListener expouseOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "3");
                    mTvExposure.setText("0");
                    break;
                case R.id.dialog_expouse_1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "4");
                    mTvExposure.setText("1");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "2");
                    mTvExposure.setText("-1");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "1");
                    mTvExposure.setText("-2");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "0");
                    mTvExposure.setText("-3");
                    break;
                case R.id.dialog_expouse_2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "5");
                    mTvExposure.setText("2");
                    break;
                case R.id.dialog_expouse_3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3000", "6");
                    mTvExposure.setText("3");
                    break;
            }
        }
    };

    /**
     * dialog_expouse__3 through dialog_expouse_1 send "0" through "4"; the label matches what the
     * 3006 handler shows for that index.
     */
    private OnClickListener languageOnClick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            exWindow.dismiss();
            switch (v.getId()) {
                case R.id.dialog_expouse_0:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3006", "3");
                    mTvLanguage.setText("Deutsch");
                    break;
                case R.id.dialog_expouse_1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3006", "4");
                    mTvLanguage.setText("日本语");
                    break;
                case R.id.dialog_expouse__1:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3006", "2");
                    mTvLanguage.setText("English");
                    break;
                case R.id.dialog_expouse__2:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3006", "1");
                    mTvLanguage.setText("繁体中文");
                    break;
                case R.id.dialog_expouse__3:
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3006", "0");
                    mTvLanguage.setText("简体中文");
                    break;
            }
        }
    };

    /** 请求各项设置状态 */
    private void sendMessage() {
        // All thirteen requests go out back to back without waiting. Replies may come back in any
        // order because each one completes only its own BACK_ flag.
        isFirst = true;
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, CMD_VIDEO_SIZE);
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "2008");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3101");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "2002");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "2009");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3010");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3100");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3001");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3002");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3008");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3000");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, "3006");
        CommandHub.getInstance().requestStatus(CTP_ID_DEFAULT, CMD_WHITE_BALANCE);
    }

    /** 需要时重新获取设置状态 */
    private void upDataSetting(boolean isSelect) {
        // The flag is cleared before the reload, so repeated connection callbacks reload only once
        // per reset or successful change.
        if (isSelect) {
            isUpdataSelect = false;
            // Shows a fresh loading dialog, which message 9999 closes once the replies from the
            // sendMessage call that follows have all been painted.
            pdLoading = ProgressDialog.show(SettingActivity.this, "提示", "加载中，请稍后……");
            sendMessage();
        }
    }

    /** 设备设置页面的SSID和Pwd */
    private void upData() {
        // The current device name and password are read from the shared preferences keys
        // cur_dev_ssid and cur_dev_pwd each time, not cached here.
        SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(MainApplication.getApplication());
        mOldName = sharedPreferences.getString("cur_dev_ssid", null);
        mOldPassword = sharedPreferences.getString("cur_dev_pwd", null);
        if (!mApplication.getIsOffLineMode()) {
            // A null name leaves the previous text in place.
            if (mOldName != null) {
                mTvName.setText(mOldName);
            }
            // A null or empty password shows the hint that no password is set, not a blank field.
            if (!TextUtils.isEmpty(mOldPassword)) {
                mTvPwd.setText(mOldPassword);
            } else {
                mTvPwd.setText("您还未设置密码");
            }
            mRlWaring.setVisibility(View.GONE);
        } else {
            // In offline mode both fields show the not-connected text, whatever the preferences
            // hold.
            mTvName.setText("未连接");
            mTvPwd.setText("未连接");
        }
    }

    /** 恢复默认设置 */
    private void showDefault() {
        // The dialog's OK and cancel clicks go to defaultListener; the dialog is kept in twoDialog
        // so that listener can dismiss it.
        twoDialog = new TwoDialog(this, "提示", "确定后设备的所有参数将恢复默认设置,并且行车记录仪将要重启，是否继续？", defaultListener);
        twoDialog.show();
    }

    /** 格式化 */
    private void showFormat() {
        // Same pattern as showDefault, but the OK click goes to formatListener.
        twoDialog = new TwoDialog(this, "提示", "格式化后将清除内存卡中所有内容,是否确认格式化?", formatListener);
        twoDialog.show();
    }

    /** 恢复默认设置 */
    private OnClickListener defaultListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_ok:
                    twoDialog.dismiss();
                    // No restart happens here. The device's ACTION_RESET_DEVICE reply in the
                    // receiver sends the restart and starts the wait.
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_RESET_DEVICE, ARGS_RESET_DEVICE);
                    // Makes the next device_connection_success reload every setting after the device comes
                    // back.
                    isUpdataSelect = true;
                    break;
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
            }
        }
    };

    /** 格式化SD卡 */
    private OnClickListener formatListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_btn2_rl_ok:
                    // The format command goes out before the progress dialog; pdFormat is closed
                    // when the ACTION_FORMAT_SDCARD broadcast arrives.
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_FORMAT_SDCARD, ARGS_FORMAT_SDCARD);
                    pdFormat = ProgressDialog.show(SettingActivity.this, "提示", "正在格式化，请稍后……");
                    twoDialog.dismiss();
                    break;
                case R.id.dialog_btn2_rl_canale:
                    twoDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Builds the same confirmation from a layout with AlertDialog: isSetting true gives the reset
     * text and action, false gives the format text and action. Outside touches and the back key
     * cannot close it, so only its two buttons do.
     */
    private void showThreeDialog(final boolean isSetting) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View view = View.inflate(this, R.layout.dialog_btn2, null);
        TextView tvText = view
                .findViewById(R.id.dialog_btn2_tv_info);
        RelativeLayout rlOk = view
                .findViewById(R.id.dialog_btn2_rl_ok);
        RelativeLayout rlCancle = view
                .findViewById(R.id.dialog_btn2_rl_canale);

        builder.setView(view);
        final AlertDialog installDialog = builder.create();

        installDialog.setCanceledOnTouchOutside(false);
        installDialog.setCancelable(false);
        installDialog.getWindow().setGravity(Gravity.CENTER);

        if (isSetting) {
            tvText.setText("确定后设备的所有参数将恢复默认设置,并且行车记录仪将要重启，是否继续？");
        } else {
            tvText.setText("格式化后将清除内存卡中所有内容,是否确认格式化?");
        }
        rlOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSetting) {
                    installDialog.dismiss();
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_RESET_DEVICE, ARGS_RESET_DEVICE);
                    isUpdataSelect = true;
                } else {
                    installDialog.dismiss();
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_FORMAT_SDCARD, ARGS_FORMAT_SDCARD);
                    pdFormat = ProgressDialog.show(SettingActivity.this, "提示", "正在格式化，请稍后……");
                }
            }
        });
        rlCancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                installDialog.dismiss();
            }
        });
        // Setting the view again with zero spacing places the layout flush against the dialog
        // window's edges.
        installDialog.setView(view, 0, 0, 0, 0);
        installDialog.show();
    }

    /**
     * Registered in onCreate and removed in onDestroy. Each status branch reads a StateInfo under
     * its own extra key, takes element 0 of its parameters, stores it in the matching static field
     * and posts the handler code that paints it; at least one parameter must be present.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(IAction.ACTION_DEVICE_CONNECTION_SUCCESS)) {
                // Reload happens only here, after the command link is reported up, and only when a
                // reset or restart set isUpdataSelect.
                upDataSetting(isUpdataSelect); // the link is up again: reload if a reset or change is pending
            } else if (action.equals(IAction.ACTION_SPECIAL_DATA)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_SPECIAL_STATE);
                String s = stateInfo.getParam()[0];
                // While this receiver is registered, any notification carrying the start-record
                // command is answered at once with a stop-record command.
                if (stateInfo.getCmdNumber().equals(CMD_START_RECORD)) {
                    CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_STOP_RECORD, ARGS_STOP_RECORD);
                }
            } else if (action.equals(IAction.ACTION_GET_VIDEO_SIZE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_VIDEO_SIZE_STATUS);
                String param = stateInfo.getParam()[0];
                mVideoSize = param;
                // Keeps the tap guard in step with the device, so a later tap on the row the
                // device already uses sends nothing.
                resolution = Integer.valueOf(mVideoSize);
                mHandler.sendEmptyMessage(1113);
            } else if (action.equals(IAction.ACTION_GET_RECORDING_VOICE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_RECORDING_VOICE_STATUS);
                String param = stateInfo.getParam()[0];
                mRecode = param;
                mHandler.sendEmptyMessage(1116);
            } else if (action.equals(IAction.ACTION_GET_SOS_SHAKE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_SOS_SHAKE_STATUS);
                String param = stateInfo.getParam()[0];
                mShock = param;
                mHandler.sendEmptyMessage(1117);
            } else if (action.equals(IAction.ACTION_GET_LOOPRECORD_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_LOOPRECORD__STATUS);
                String param = stateInfo.getParam()[0];
                mLoop = param;
                mHandler.sendEmptyMessage(2002);
            } else if (action.equals(IAction.ACTION_GET_DETECTDV_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_DETECTDV__STATUS);
                String param = stateInfo.getParam()[0];
                mPlay = param;
                mHandler.sendEmptyMessage(3010);
            } else if (action.equals(IAction.ACTION_GET_DEEPVOICE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_DEEPVOICE__STATUS);
                String param = stateInfo.getParam()[0];
                mBeep = param;
                mHandler.sendEmptyMessage(3100);
            } else if (action.equals(IAction.ACTION_GET_AUTOCLOSE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_AUTOCLOSE__STATUS);
                String param = stateInfo.getParam()[0];
                mClose = param;
                mHandler.sendEmptyMessage(3001);
            } else if (action.equals(IAction.ACTION_GET_SCREENSAVE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_SCREENSAVE__STATUS);
                String param = stateInfo.getParam()[0];
                mScreen = param;
                mHandler.sendEmptyMessage(3002);
            } else if (action.equals(IAction.ACTION_GET_SUNNY_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_SUNNY__STATUS);
                String param = stateInfo.getParam()[0];
                mHz = param;
                mHandler.sendEmptyMessage(3008);
            } else if (action.equals(IAction.ACTION_GET_ADD_SUNNY_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_ADD_SUNNY__STATUS);
                String param = stateInfo.getParam()[0];
                mExposure = param;
                mHandler.sendEmptyMessage(3000);
            } else if (action.equals(IAction.ACTION_GET_LANGUNE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_LANGUNE__STATUS);
                String param = stateInfo.getParam()[0];
                mLanguage = param;
                mHandler.sendEmptyMessage(3006);
            } else if (action.equals(IAction.ACTION_GET_HEAVRY_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_HEAVRY__STATUS);
                String param = stateInfo.getParam()[0];
                mHaver = param;
                mHandler.sendEmptyMessage(2009);
            } else if (action.equals(IAction.ACTION_GET_WHITE_BALANCE_STATUS)) {
                StateInfo stateInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_WHITE_BALANCE__STATUS);
                String param = stateInfo.getParam()[0];
                mWhite = param;
                mHandler.sendEmptyMessage(18);
            } else if (action.equals(IAction.ACTION_FORMAT_SDCARD)) {
                if (pdFormat != null) {
                    pdFormat.dismiss();
                }
                showToastLong("格式化成功");
                // Raises a static flag on MainActivity after the device reports the format is
                // done.
                MainActivity.CLEAN_ALL = true;
            } else if (action.equals(IAction.ACTION_RESET_DEVICE)) {
                // A reset is followed by a restart: isFirst makes the reload after reconnection
                // stop recording again, and offline mode blocks further commands during the
                // 15-second wait.
                isFirst = true;
                showToastLong("默认设置恢复成功");
                CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_RESTART_DEVICE, ARGS_RESTART_DEVICE);
                changeWiFi();
                mApplication.setIsOffLineMode(true);
            } else if (action.equals(IAction.ACTION_CHANGE_PWD_SUCCESS)) {
                // Each success records its half and posts message 1, which restarts only once both
                // halves match what was requested.
                SUCESS_CHANGE_PWD = true;
                mHandler.sendEmptyMessage(1);
            } else if (action.equals(IAction.ACTION_CHANGE_SSID_SUCCESS)) {
                SUCESS_CHANGE_SSID = true;
                mHandler.sendEmptyMessage(1);
            } else if (action.equals(IAction.ACTION_CHANGE_PWD_FAILED)) {
                // A failure clears the matching success flag and only shows a toast, so no restart
                // follows from a failed change.
                SUCESS_CHANGE_PWD = false;
                showToastLong("密码修改失败");
            } else if (action.equals(IAction.ACTION_CHANGE_SSID_FAILED)) {
                SUCESS_CHANGE_SSID = false;
                showToastLong("设备名称修改失败");
            }
        }
    };

    /** 点击事件集合 **/
    @Override
    public void onClick(View v) {
        // Every command branch checks offline mode first and otherwise only shows a toast.
        // Switches and rows change their display before sending, and nothing waits for a device
        // reply.
        switch (v.getId()) {
            case R.id.left_imageview:
                finish();
                break;
            case R.id.setting_btn_name:
                if (!mApplication.getIsOffLineMode()) {
                    modifyWifiDialog = ModifyDeviceNameDialog.newInstance();
                    modifyWifiDialog.setOnEndListener(mOnEndListener);
                    modifyWifiDialog.show(getFragmentManager(), "ModifyDeviceNameDialog");
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_btn_pwd:
                if (!mApplication.getIsOffLineMode()) {
                    modifyDevicePasswordDialog = ModifyDevicePasswordDialog.newInstance();
                    modifyDevicePasswordDialog.setOnEndListener(mOnEndPwdListener);
                    modifyDevicePasswordDialog.show(getFragmentManager(), "ModifyDevicePasswordDialog");
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_tv_change:
                if (!mApplication.getIsOffLineMode()) {
                    onChangeNamePwd();
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_ll_vga:
                if (!mApplication.getIsOffLineMode()) {
                    // Guarded by resolution, so tapping the row already selected sends nothing and
                    // changes no colours.
                    if (resolution != 1) {
                        resolution = 1;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_VIDEO_SIZE, "1");
                        mTvVga2.setTextColor(getResources().getColor(R.color.text_white));
                        mLlVga.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTv7202.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLl720.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_ll_720:
                if (!mApplication.getIsOffLineMode()) {
                    if (resolution != 0) {
                        resolution = 0;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_VIDEO_SIZE, "0");
                        mTv7202.setTextColor(getResources().getColor(R.color.text_white));
                        mLl720.setBackgroundResource(R.mipmap.btn_select_sense);
                        mTvVga2.setTextColor(getResources().getColor(R.color.setting_normal2));
                        mLlVga.setBackgroundResource(R.mipmap.btn_no_select_sense);
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_loop_time:
                if (!mApplication.getIsOffLineMode()) {
                    // ExpouseDialog gets the listener that handles its options, mRlExposure as the
                    // same view argument for every setting, a per-setting number (1 to 8 as passed
                    // here) and the current value parsed from the last status reply.
                    exWindow = new ExpouseDialog(SettingActivity.this, looptimeOnClick, mRlExposure, 1, Integer.valueOf(mLoop));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_close:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, closeOnClick, mRlExposure, 2, Integer.valueOf(mClose));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_im_beep:
                if (!mApplication.getIsOffLineMode()) {
                    // Toggles use the local flag, not the stored reply: the flag flips, the icon
                    // changes and "0" or "1" is sent.
                    if (isBeep) {
                        isBeep = false;
                        mImBeep.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3100", "0");
                    } else {
                        isBeep = true;
                        mImBeep.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3100", "1");
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            // The sound switch sends on code "3101", the same code sendMessage requests and whose
            // reply the 1116 handler paints.
            case R.id.setting_im_sound:
                if (!mApplication.getIsOffLineMode()) {
                    if (isSound) {
                        mImSound.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3101", "0");
                        isSound = false;
                    } else {
                        mImSound.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3101", "1");
                        isSound = true;
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_screensave:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, screensaveOnClick, mRlExposure, 3, Integer.valueOf(mScreen));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_white:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, whiteOnClick, mRlExposure, 4, Integer.valueOf(mWhite));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_exposure:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, expouseOnClick, mRlExposure, 7, Integer.valueOf(mExposure));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_im_play_detect:
                if (!mApplication.getIsOffLineMode()) {
                    if (isPlay) {
                        isPlay = false;
                        mImPlay.setImageResource(R.mipmap.switch_off);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3010", "0");
                    } else {
                        isPlay = true;
                        mImPlay.setImageResource(R.mipmap.switch_on);
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "3010", "1");
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_normall:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, normallOnClick, mRlExposure, 5, Integer.valueOf(mHaver));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            // The shock switch sends "0" or "1" on code "2008", matching the request in
            // sendMessage whose reply the 1117 handler paints.
            case R.id.setting_im_shock:
                if (!mApplication.getIsOffLineMode()) {
                    if (isShock) {
                        isShock = false;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2008", "0");
                        mImShock.setImageResource(R.mipmap.switch_off);
                    } else {
                        isShock = true;
                        CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, "2008", "1");
                        mImShock.setImageResource(R.mipmap.switch_on);
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_language:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, languageOnClick, mRlExposure, 8, Integer.valueOf(mLanguage));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_hz:
                if (!mApplication.getIsOffLineMode()) {
                    exWindow = new ExpouseDialog(SettingActivity.this, hzOnClick, mRlExposure, 6, Integer.valueOf(mHz));
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            // Reset and format both ask for confirmation first; the command is sent only from the
            // dialog's OK button.
            case R.id.setting_rl_default:
                if (!mApplication.getIsOffLineMode()) {
                    showDefault();
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
            case R.id.setting_rl_format:
                if (!mApplication.getIsOffLineMode()) {
                    showFormat();
                } else {
                    showToast("请连接行车记录仪");
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is removed before closeVideo, and closeVideo runs only when not in offline
        // mode.
        unregisterReceiver(mReceiver);
        if (!mApplication.getIsOffLineMode()) {
            closeVideo();
        }
    }

    /** 关闭视频 */
    private void closeVideo() {
        // VIDEO_OPEN is taken once, in initSetting. 0014 is sent only if status 0027 was "1" at
        // that time and is no longer "1" now (or unknown: the cache was cleared). onDestroy calls
        // this only when online.
        if (VIDEO_OPEN
                && !ARGS_IN_RECORDING.equals(CommunicationService.getInstance().getDeviceStatus(CMD_GET_RECORDING_STATUS))) {
            CommandHub.getInstance().sendCommand(CTP_ID_DEFAULT, CMD_START_RECORD, ARGS_START_RECORD);
        }
    }

    @Override
    public void onWiFiState(boolean isAutoDisable, int state) {
        // Only states 1 and 2 are handled; any other state changes nothing on this screen.
        super.onWiFiState(isAutoDisable, state);
        // State 1 refreshes the name and password; the reload after a reset or change waits for
        // device_connection_success (the command link is not up yet here). State 2 shows the warning and replaces the name and password with the
        // not-connected text.
        switch (state) {
            case 1:
                upData();
                isOnLine = true;
                mRlWaring.setVisibility(View.GONE);
                break;
            case 2:
                connectError();
                isOnLine = false;
                mRlWaring.setVisibility(View.VISIBLE);
                mTvName.setText("未连接");
                mTvPwd.setText("未连接");
                break;
        }
    }

    /**
     * Clears all four change flags before the dialog opens, so message 1 compares only this
     * round's requests and results and not those from an earlier change.
     */
    private void onChangeNamePwd() {
        SUCESS_CHANGE_PWD = false;
        SUCESS_CHANGE_SSID = false;
        CHANGE_SSID = false;
        CHANGE_PWD = false;
        modifyDialog = ModifyDeviceDialog.newInstance();
        modifyDialog.setOnEndListener(mOnChangeListener);
        modifyDialog.show(getFragmentManager(), "ModifyDeviceDialog");
    }

}

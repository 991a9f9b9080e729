/*
 * Shows the app's version plus the firmware version and device id reported by a connected device,
 * checks the app for updates online, and pushes a saved firmware file to the device over FTP. On
 * creation it registers mReceiver and, when not in offline mode, shows a waiting dialog; onResume
 * then sends two info requests, and the receiver fills the fields and hides the dialog once both
 * answers have arrived. An app update check needs internet access, so when the device is attached
 * the click drops the device link and the check starts later from a connectivity broadcast. A
 * firmware install uploads on a worker thread, then posts its outcome back to the UI thread
 * through mHandler.
 */
package com.pelberix.wifi.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelberix.wifi.R;
import com.pelberix.wifi.base.BaseActivity;
import com.pelberix.wifi.ui.dialog.OneDialog;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.pelberix.wifi.update.UpDateTool;
import com.pelberix.wifi.update.UpdateChecker;
import com.pelberix.wifi.util.PreferencesHelper;
import com.pelberix.wifi.util.IAction;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * @desc 版本界面
 */
public class VersionActivity extends BaseActivity implements UpdateChecker.IUpdateCheckerListener, View.OnClickListener {
    private RelativeLayout mBack;
    private ImageView mImCheckHf;
    private TextView mTvCheckSf;
    private LinearLayout mLL_update;
    private TextView mVersion_id;
    private TextView mDevice_id;
    private TextView mTvVersion;
    /**
     * Filled from the first parameter of the version and device-info broadcasts; the handler shows
     * both only when both flags are set.
     */
    private String mVersion_info;
    private String mDevice_info;
    /**
     * The two flags gate hiding the waiting dialog: whichever answer arrives second finds the
     * other flag already true and closes it.
     */
    private boolean mIsGetVerisonInfo = false;
    private boolean mIsGetDeviceInfo = false;
    /**
     * Set by the software-check click and read by the connectivity branch of mReceiver;
     * autoCheckUpdate clears it, so the first connected-network broadcast after the click starts
     * the check and later ones do not.
     */
    private boolean isUpdate = false;    // 是否执行自动版本更新操作
    private boolean isConnect = false;   // 是否连接上设备
    private ProgressDialog mProgressDialog;
    private RelativeLayout mRlWaring;
    /**
     * Kept as a field so installListener can dismiss the dialog it was attached to.
     */
    private OneDialog oneDialog;

    @Override
    public void onWiFiState(boolean isOffLines, int state) {
        super.onWiFiState(isOffLines, state);
        // Only state 2 gets extra handling here; every other state is left to the superclass call
        // above.
        switch (state) {
            case 2:
                connectError();
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Listens for device info, version info and connectivity changes; the registration made in
     * onCreate is undone in onDestroy.
     */
    private void registerGetVersionAndDeviceInfo() {

        IntentFilter intentFilter = new IntentFilter(IAction.ACTION_GET_DEVICE_INFO);
        intentFilter.addAction(IAction.ACTION_GET_VERSION_INFO);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, intentFilter);
    }

    private void unRegisterGetVersionAndDeviceInfo() {
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.version_infolayout);
        initView();
        // connectFTP runs on a worker thread and posts its UI result through this handler, so it
        // is created here on the main thread.
        mHandler = new Handler();
        registerGetVersionAndDeviceInfo();

        // When online, the waiting dialog stays up until both the version and device answers
        // arrive; when offline, the warning layout is shown instead and no request is sent.
        if (!mApplication.getIsOffLineMode()) {
            isConnect = true;
            showProcessDialog(); //获取数据前显示加载对话框
            mRlWaring.setVisibility(View.GONE);
        } else {
            mRlWaring.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        mProgressDialog = new ProgressDialog(this);
        mBack = findViewById(R.id.left_imageview);
        mImCheckHf = findViewById(R.id.version_im_check_hw);
        mTvCheckSf = findViewById(R.id.version_tv_check_sf);
        mLL_update = findViewById(R.id.version_ll_text);
        mVersion_id = findViewById(R.id.version_id);
        mDevice_id = findViewById(R.id.device_id);
        mTvVersion = findViewById(R.id.version_tv_banben);

        mRlWaring = findViewById(R.id.version_rl_warring);
        // getAppInfo returns null when the package lookup fails, and a TextView shows null as
        // empty text.
        mTvVersion.setText(getAppInfo());

        mBack.setOnClickListener(this);
        mImCheckHf.setOnClickListener(this);
        mTvCheckSf.setOnClickListener(this);
        mLL_update.setOnClickListener(this);
    }

    /**
     * Reads versionName from the package manager for this app's own package; any exception yields
     * null instead of propagating.
     */
    private String getAppInfo() {
        String versionName = null;
        try {

            String pkName = this.getPackageName();

            versionName = getPackageManager().getPackageInfo(pkName, 0).versionName;
            int versionCode = getPackageManager().getPackageInfo(pkName, 0).versionCode;

        } catch (Exception e) {
            versionName = null;
        }
        return versionName;
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (!mApplication.getIsOffLineMode()) {
            // Sent on every resume while online, after onCreate has registered mReceiver; the
            // receiver's version and device-info branches fill the two text views.
            CommandHub.getInstance().sendCommand("2", "0550", "0");
            CommandHub.getInstance().sendCommand("2", "0551", "0");

        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_imageview:
                finish();
                break;

            case R.id.version_tv_check_sf://检查软件版本更新
                // Marks a pending check, so that the connectivity broadcast that follows switching
                // to offline mode runs autoCheckUpdate.
                isUpdate = true;
                showProcessDialog("版本检查中...");
                boolean isOffLineMode = mApplication.getIsOffLineMode();
                // An update check needs internet access: if offline already, check at once;
                // otherwise disconnect the device and set offline mode with the reconnect flag,
                // and let the CONNECTIVITY_ACTION branch of mReceiver start the check.
                if (isOffLineMode) {
                    autoCheckUpdate();
                } else {
                    disconnectDevice();
                    mApplication.setIsOffLineMode(true);
                    mApplication.setIsNeedReconnect(true);
                }
                break;

            case R.id.version_im_check_hw://检查硬件版本更新
                if (!mApplication.getIsOffLineMode()) {
                    // Each lookup defaults to "xxx" when the key has never been stored; soft_id is
                    // written by mReceiver from the device's reported version.
                    String download_str = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("downLoad_soft_id", "xxx");
                    String soft_id = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("soft_id", "xxx");
                    String down_path = PreferencesHelper.getSharedPreferences(VersionActivity.this).getString("downLoad_soft_path", "xxx");
                    // "xxx" 表示对应的值尚未保存
                    if (soft_id.equals(download_str) || download_str.equals("xxx") || soft_id.equals("xxx") || down_path.equals("xxx")) {
                        showToastLong("当前固件是最新固件");
                    } else {
                        showInstall();
                    }
                } else {
                    showToast("请连接行车记录仪");
                }
                break;

            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterGetVersionAndDeviceInfo();
    }


    /**
     * 自动检测软件版本更新
     */
    private void autoCheckUpdate() {
        // Cleared first so that further connectivity broadcasts do not start a second check.
        isUpdate = false;
        // Restarts the network timeout; onUpdateCheckResult checks isTimeOut and reports a timeout
        // instead of the result.
        resetTimeOutStatus();
        checkNetTimeOut();

        // The checker calls back into onUpdateCheckResult because this activity registers itself
        // as its listener.
        UpdateChecker checker = new UpdateChecker(this);
        checker.addUpdateCheckerListener(this);
        checker.execute();
    }


    /**
     * 提示更新 对话框
     */
    private AlertDialog updateDialog;
    private AlertDialog installDialog;

    /**
     * Builds a non-cancelable notice whose single button only dismisses it; it starts no download
     * or install.
     */
    private void showIsUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_update_one_btn, null);
        TextView tvText = view.findViewById(R.id.dialog_update_one_tv);
        RelativeLayout rlOk = view.findViewById(R.id.dialog_update_one_rl);
        builder.setView(view);
        updateDialog = builder.create();
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setCancelable(false);
        tvText.setText("发现新固件，是否升级");

        rlOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
            }
        });

        updateDialog.setView(view, 0, 0, 0, 0);
        updateDialog.show();
        builder.setCancelable(true);
    }

    /***提示是否安装*/
    private void showInstall() {
        // Confirming this dialog is handled by installListener, which starts the FTP upload.
        oneDialog = new OneDialog(this, "下载固件成功，是否安装", installListener);
        oneDialog.show();
    }

    /**
     * On the confirm button, closes the dialog, starts uploadFTPServer on a new thread and shows
     * the spinner, which stays up until connectFTP posts its result.
     */
    private View.OnClickListener installListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.dialog_update_one_rl:
                    oneDialog.dismiss();
                    new Thread(uploadFTPServer).start();
                    showProgress("固件升级中！");
                    break;
            }
        }
    };

    /**
     * Same flow as showInstall built from an AlertDialog: confirm starts the upload thread, then
     * swaps this dialog for the progress spinner.
     */
    private void showInstallDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_update_one_btn, null);
        TextView tvText = view.findViewById(R.id.dialog_update_one_tv);
        RelativeLayout rlOk = view.findViewById(R.id.dialog_update_one_rl);
        builder.setView(view);
        installDialog = builder.create();
        installDialog.setCanceledOnTouchOutside(false);
        installDialog.setCancelable(false);
        tvText.setText("下载固件成功，是否安装");

        rlOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(uploadFTPServer).start();
                installDialog.dismiss();
                showProgress("固件升级中！");
            }
        });

        installDialog.setView(view, 0, 0, 0, 0);
        installDialog.show();
        builder.setCancelable(false);
    }


    /**
     * 显示进度对话框
     *
     * @param str
     */
    private void showProgress(String str) {

        // The spinner cannot be cancelled by back or outside touches; the runnable posted at the
        // end of connectFTP dismisses it.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(str);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Each message code marks one answer as received; whichever comes second fills both text views
     * and hides the waiting dialog, so the arrival order does not matter.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 74565://获取版本信息新指令
                    mIsGetVerisonInfo = true;
                    if (mIsGetDeviceInfo) {//已经获取到信息，同时关闭等待框
                        mVersion_id.setText(mVersion_info);
                        mDevice_id.setText(mDevice_info);
                        hideProgressDialog();
                    }
                    break;

                case 74566://获取设备信息新指令
                    mIsGetDeviceInfo = true;
                    if (mIsGetVerisonInfo) {//已经获取到信息，同时关闭等待框
                        mVersion_id.setText(mVersion_info);
                        mDevice_id.setText(mDevice_info);
                        hideProgressDialog();
                    }
                    break;
            }
        }
    };

    /**
     * 监听是否有版本信息和版本特征码
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The version is shown and stored as soft_id, which the hardware check compares with
            // the saved download id.
            if (action.equals(IAction.ACTION_GET_VERSION_INFO)) {
                StateInfo verionInfo = (StateInfo) intent.getSerializableExtra(IAction.KEY_GET_VERSION_INFO);
                mVersion_info = verionInfo.getParam()[0];
                mIsGetVerisonInfo = true;
                mVersion_id.setText(mVersion_info);
                PreferencesHelper.putStringValue(context.getApplicationContext(), "soft_id", mVersion_info);
                if (mIsGetDeviceInfo) {
                    hideProgressDialog();
                }
            } else if (action.equals(IAction.ACTION_GET_DEVICE_INFO)) {
                StateInfo deviceInfoUuid = (StateInfo) intent.getSerializableExtra(IAction.KEY_GETDEVICE_INFO);
                // The device id is only displayed; unlike the version it is not stored in
                // preferences.
                mDevice_info = deviceInfoUuid.getParam()[0];
                mIsGetDeviceInfo = true;
                mDevice_id.setText(mDevice_info);
                if (mIsGetVerisonInfo) {
                    hideProgressDialog();
                }
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                ConnectivityManager mConnectivityManager = (ConnectivityManager) VersionActivity.this.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
                // A check starts only when an active network is both available and connected and a
                // software-check click is still pending.
                if (netInfo != null && netInfo.isAvailable()) {

                    /** 判断是否在2G、3G或者wifi 网络下连接上*/
                    if (netInfo != null && netInfo.isConnected() && netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                        if (isUpdate) {
                            autoCheckUpdate();
                        }
                    }
                }
            }

        }
    };


    /**********************************
     * 下载固件 上传固件
     * **************************************
     */

    /**
     * 判断是否有已连接的网络
     *
     * @param activity
     * @return
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            // 获取网络连接管理的对象
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println(i + "===状态===" + info[i].getState());
                    System.out.println(i + "===类型===" + info[i].getTypeName());
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocking network I/O, run on the worker thread started by the install dialogs. Connect, log
     * in, upload the file saved under downLoad_soft_path, stop recording if needed, then send the
     * restart command; any failure leaves upgraded false.
     */
    private void connectFTP(String host, int port, String name, String password) {
        FTPClient mFTPClient;
        mFTPClient = new FTPClient();
        // The control encoding sets how commands and file names are encoded on the control
        // connection.
        mFTPClient.setControlEncoding("GBK");// 设置编码
        mFTPClient.setDefaultPort(port);
        boolean upgraded = false;
        try {
            mFTPClient.connect(host);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Nothing is uploaded unless the server's connect reply is a positive completion code;
        // otherwise the code skips straight to posting a failed result.
        if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
            InputStream input = null;
            try {
                if (mFTPClient.login(name, password)) {
                    input = new FileInputStream(PreferencesHelper.getSharedPreferences(VersionActivity.this).getString("downLoad_soft_path", "xxx"));
                    // Passive mode makes the phone open the data connection, and binary type sends
                    // the firmware bytes without ASCII line-ending conversion.
                    mFTPClient.enterLocalPassiveMode();
                    mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
                    // 5 * 1024 * 1024 gives a 5,242,880-byte transfer buffer.
                    mFTPClient.setBufferSize(5 * 1024 * 1024);
                    // The file is stored under a fixed remote name; recording state is queried
                    // only after the store succeeds.
                    if (mFTPClient.storeFile("JL_AC51.bfu", input)) {
                        //判断当前设备的录像状态
                        String recordState = CommunicationService.getInstance().getDeviceStatus(ICommon.CMD_GET_RECORDING_STATUS);
                        // While recording, the stop command is sent first and the thread waits
                        // 2000 ms before asking for the restart.
                        if (ICommon.ARGS_IN_RECORDING.equals(recordState)) {
                            CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_STOP_RECORD, ICommon.ARGS_STOP_RECORD);//关闭录像
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        CommandHub.getInstance().sendCommand(ICommon.CTP_ID_DEFAULT, ICommon.CMD_RESTART_DEVICE, ICommon.ARGS_RESTART_DEVICE);//升级
                        // Set only after a successful store and the restart command; a failed
                        // login or store leaves it false.
                        upgraded = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (mFTPClient.isConnected()) {
                    try {
                        mFTPClient.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Copied into a final local so the anonymous Runnable can read it.
        final boolean done = upgraded;
        // Dialog and toast calls must happen on the UI thread, so the outcome is posted rather
        // than handled on the worker thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (done) {
                    clearAllInfo();
                } else {
                    showToastLong(R.string.update_failed);
                }
            }
        });
    }

    /**
     * Targets the device's AP-mode address on the standard FTP port 21 with fixed login details.
     */
    private final Runnable uploadFTPServer = new Runnable() {
        @Override
        public void run() {
            connectFTP(ICommon.AP_MODE_DEVICE_IP, FTP.DEFAULT_PORT, "FTPX", "YOUR_FTP_PASSWORD");
        }
    };

    /**
     * After a successful upgrade the device restarts, so the app drops its connection to it.
     */
    private void clearAllInfo() {
        disconnectDevice();
    }


    @Override
    public void onUpdateCheckResult(boolean needUpdate, UpdateChecker.AppVersionInfo verInfo) {

        // On timeout the result is dropped and only the timeout toast is shown.
        if (isTimeOut) {
            showToast("网络连接超时");
            return;
        }
        hideProgressDialog();
        // A null version info shows nothing at all, not even the up-to-date toast.
        if (verInfo != null) {
            final String versionUrl = verInfo.mVersionURL;
            if (needUpdate) {
                String message = "";
                FileInputStream inputStream;
                try {
                    // The notes file is named after the new version code, e.g. code 12 gives
                    // ".../VersionFiles/cwcex_version_desc_12.xml" on external storage.
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.pelberix.wifi/VersionFiles/" + "cwcex_version_desc_" + String.valueOf(verInfo.mVersionCode) + ".xml";
                    File file = new File(path);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                        HashMap hashmap = UpDateTool.parse(inputStream);
                        // The key joins language and country, e.g. "zh_CN"; without a matching
                        // entry the "版本更新" entry is used, and with no file at all the default
                        // reminder string.
                        String key = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                        if (hashmap.containsKey(key)) {
                            message = (String) hashmap.get(key);
                        } else {
                            message = (String) hashmap.get("版本更新");
                        }
                    } else {
                        message = getString(R.string.update_remind);
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                }

                // Non-cancelable, so the user must pick download or cancel.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_Transparent);
                builder.setCancelable(false);
                View view = View.inflate(this.getApplicationContext(), R.layout.dialog_update, null);
                TextView tvTitle = view.findViewById(R.id.dialog_up_title);
                TextView msg_info = view.findViewById(R.id.dialog_up_msg);
                TextView textview_cancle = view.findViewById(R.id.dialog_up_canale);
                TextView textview_ok = view.findViewById(R.id.dialog_up_ok);

                msg_info.setText(message);

                textview_ok.setText(R.string.download_now);
                textview_cancle.setText(R.string.download_cancle);

                builder.setView(view);
                final AlertDialog dialog = builder.create();

                textview_ok.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();
                        // A non-null URL is opened with ACTION_VIEW in a new task; a null URL
                        // shows the failure toast and closes this screen.
                        if (versionUrl != null) {
                            Uri url = Uri.parse(versionUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            Toast.makeText(VersionActivity.this,
                                    getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });

                textview_cancle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setView(view, 0, 0, 0, 0);
                dialog.show();
            } else {
                // Shown when the checker reports no newer version.
                showToast("已是最新版本，不需要更新");
            }
        }
    }
}

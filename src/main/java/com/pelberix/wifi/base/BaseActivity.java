package com.pelberix.wifi.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.pelberix.wifi.MainApplication;
import com.pelberix.wifi.R;
import com.pelberix.wifi.tool.WifiHelper;
import com.pelberix.wifi.ui.dialog.ModifyDeviceNameDialog;
import com.pelberix.wifi.ui.dialog.NotifyDialog;
import com.pelberix.wifi.ui.service.CommunicationService;
import com.pelberix.wifi.util.Dbug;
import com.pelberix.wifi.util.PreferencesHelper;

/**
 * Base of the app's screens: toasts and the loading dialog, the Wi-Fi link to the camera
 * (search, join, leave), the CommunicationService commands, and the Wi-Fi state callback
 * onWiFiState (1 = Wi-Fi connected, 2 = Wi-Fi lost).
 */
public class BaseActivity extends Activity {
    private final String tag = getClass().getSimpleName();
    /** Time a network job may take before checkNetTimeOut raises isTimeOut. */
    private static final long NET_TIME_OUT = 10000;
    protected MainApplication mApplication;
    protected boolean isTimeOut = false;

    private final Handler mBaseHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mProgressDialog;
    private NotifyDialog mNotifyDialog;
    /** Last Wi-Fi state given to onWiFiState (1 or 2). */
    private int mWiFiState;
    private boolean isScanning = false;

    private final BroadcastReceiver mWiFiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = currentWiFiState();
            if (state != mWiFiState) {
                mWiFiState = state;
                onWiFiState(mApplication.getIsOffLineMode(), state);
            }
        }
    };

    /** One scan at a time: joins the first camera network found, else lets the user pick one. */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isScanning) {
                return;
            }
            isScanning = false;
            unregisterReceiver(this);
            SharedPreferences sp = PreferencesHelper.getSharedPreferences(getApplicationContext());
            for (ScanResult result : WifiHelper.getInstance(context).getScanResults()) {
                if (isDeviceSSID(result.SSID)) {
                    connectDevice(result.SSID, sp.getString(result.SSID, null));
                    return;
                }
            }
            Dbug.w(tag, "no camera network found");
            startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
        }
    };

    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            isTimeOut = true;
            hideProgressDialog();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (MainApplication) getApplication();
        mWiFiState = currentWiFiState();
        registerAppReceiver(mWiFiReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mWiFiReceiver);
        if (isScanning) {
            isScanning = false;
            unregisterReceiver(mScanReceiver);
        }
        mBaseHandler.removeCallbacksAndMessages(null);
        hideProgressDialog();
        super.onDestroy();
    }

    /** Registers a receiver the way API 33+ wants it (not exported: the app's and the system's broadcasts). */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    private int currentWiFiState() {
        return WifiHelper.getInstance(this).isWiFiActive(this) ? 1 : 2;
    }

    /**
     * Called when the phone's Wi-Fi connects (state 1) or drops (state 2). autoDisabled tells
     * whether the app had already left the camera (offline mode) before the change.
     */
    public void onWiFiState(boolean autoDisabled, int state) {
        Dbug.i(tag, "onWiFiState autoDisabled=" + autoDisabled + ", state=" + state);
        if (state == 1) {
            dismissNotifyDialog();
        }
    }

    public void showToast(String msg) {
        toast(msg, Toast.LENGTH_SHORT);
    }

    public void showToastLong(String msg) {
        toast(msg, Toast.LENGTH_LONG);
    }

    public void showToastLong(int resId) {
        toast(getString(resId), Toast.LENGTH_LONG);
    }

    private void toast(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, duration).show();
            }
        });
    }

    public void showProcessDialog() {
        showProcessDialog("加载中，请稍候……");
    }

    public void showProcessDialog(String msg) {
        if (isFinishing()) {
            return;
        }
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(msg);
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /** Starts the time-out clock of a network job; isTimeOut is raised when it runs out. */
    public void checkNetTimeOut() {
        mBaseHandler.removeCallbacks(mTimeOutRunnable);
        mBaseHandler.postDelayed(mTimeOutRunnable, NET_TIME_OUT);
    }

    /** Clears isTimeOut and stops the clock. */
    public void resetTimeOutStatus() {
        mBaseHandler.removeCallbacks(mTimeOutRunnable);
        isTimeOut = false;
    }

    /** The link to the camera is lost: the screen goes offline. */
    public void connectError() {
        hideProgressDialog();
        mApplication.setIsOffLineMode(true);
        showToast("与行车记录仪的连接已断开");
    }

    /** Starts CommunicationService with service_command 1 (open the command channel) or 2 (close it). */
    public void sendCommandToService(int cmd) {
        Dbug.i(tag, "sendCommandToService " + cmd);
        Intent intent = new Intent(this, CommunicationService.class);
        intent.putExtra("service_command", cmd);
        startService(intent);
    }

    /** Closes the command channel and leaves the camera's Wi-Fi. */
    public void disconnectDevice() {
        sendCommandToService(2);
        WifiHelper.getInstance(this).disconnect();
    }

    /** Forgets the current Wi-Fi network (the camera's name or password changed). */
    public void removeCurrentNetwork() {
        WifiHelper.getInstance(this).removeCurrentNetwork();
    }

    /**
     * Looks for the camera: on Wi-Fi already, the command channel is opened; otherwise a scan
     * runs and the first camera network found is joined.
     */
    public void searchWiFi() {
        if (WifiHelper.getInstance(this).isWiFiActive(this)) {
            sendCommandToService(1);
            return;
        }
        if (!isScanning) {
            isScanning = true;
            registerAppReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        WifiHelper.getInstance(this).startScan();
    }

    /**
     * Joins the camera's Wi-Fi network (may be called from a worker thread). A notify dialog shows
     * until Wi-Fi is connected. Without an ssid the camera is searched for instead.
     */
    public void connectDevice(final String ssid, final String pwd) {
        Dbug.i(tag, "connectDevice ssid=" + ssid);
        if (TextUtils.isEmpty(ssid)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    searchWiFi();
                }
            });
            return;
        }
        WifiHelper helper = WifiHelper.getInstance(this);
        if (helper.isWiFiActive(this) && ssid.equals(helper.getCurrentSSID())) {
            // Already on that network: no Wi-Fi change will come, so report it now.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onWiFiState(mApplication.getIsOffLineMode(), 1);
                }
            });
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotifyDialog();
            }
        });
        if (!helper.connect(ssid, pwd)) {
            Dbug.e(tag, "connectDevice: " + ssid + " refused");
        }
    }

    /** The dialog shown while joining the camera's Wi-Fi; null when none is showing. */
    public NotifyDialog getNotifyDialog() {
        return mNotifyDialog;
    }

    private void showNotifyDialog() {
        if (mNotifyDialog == null && !isFinishing()) {
            mNotifyDialog = new NotifyDialog(true, R.string.please_wait);
            mNotifyDialog.show(getFragmentManager(), "notify_dialog");
            getFragmentManager().executePendingTransactions();
        }
    }

    private void dismissNotifyDialog() {
        if (mNotifyDialog != null) {
            mNotifyDialog.dismiss();
            mNotifyDialog = null;
        }
    }

    /** Drops the link to the camera (it restarts): command channel closed, offline, dialogs gone. */
    public void release() {
        sendCommandToService(2);
        mApplication.setIsOffLineMode(true);
        dismissNotifyDialog();
        hideProgressDialog();
    }

    /** Colours the status bar with colorRes. */
    public void setTranslucen(int colorRes) {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(getResources().getColor(colorRes));
    }

    private boolean isDeviceSSID(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return false;
        }
        String saved = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("cur_dev_ssid", null);
        if (ssid.equals(saved)) {
            return true;
        }
        for (String prefix : ModifyDeviceNameDialog.SSID_PREFIXES) {
            if (ssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}

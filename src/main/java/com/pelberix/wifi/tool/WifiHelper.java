package com.pelberix.wifi.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelberix.wifi.util.Dbug;

import java.util.List;

/**
 * The phone's Wi-Fi and network state, through the platform's WifiManager and
 * ConnectivityManager.
 */
public class WifiHelper {
    private static final String tag = "WifiHelper";
    private static WifiHelper instance;
    private final Context mContext;

    public enum NetState { NET_NO, NET_2G, NET_3G, NET_4G, NET_WIFI }

    private WifiHelper(Context context) {
        mContext = context;
    }

    /** One helper per application context (a new application gets a new helper). */
    public static synchronized WifiHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new WifiHelper(app);
        }
        return instance;
    }

    /** Type of the network the phone uses now. */
    public static NetState getConnectedType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetState.NET_NO;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NetState.NET_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NetState.NET_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NetState.NET_4G;
            default:
                return NetState.NET_3G;
        }
    }

    /** The network the phone uses now is Wi-Fi. */
    public static boolean isWifi(Context context) {
        return getConnectedType(context) == NetState.NET_WIFI;
    }

    /** The phone is connected to a Wi-Fi network (whether or not it is the default network). */
    public boolean isWiFiActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public WifiInfo getWifiConnectionInfo() {
        return getWifiManager().getConnectionInfo();
    }

    /** SSID of the current Wi-Fi network without quotes, or null. */
    public String getCurrentSSID() {
        WifiInfo info = getWifiConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return null;
        }
        return info.getSSID().replace("\"", "");
    }

    /** Turns Wi-Fi on if needed and asks for a scan; results come with SCAN_RESULTS_AVAILABLE_ACTION. */
    public boolean startScan() {
        WifiManager wm = getWifiManager();
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
        return wm.startScan();
    }

    public List<ScanResult> getScanResults() {
        return getWifiManager().getScanResults();
    }

    /** Joins the network ssid (open when pwd is empty, WPA otherwise); false if it was refused. */
    public boolean connect(String ssid, String pwd) {
        WifiManager wm = getWifiManager();
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(pwd)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + pwd + "\"";
        }
        int netId = wm.addNetwork(config);
        Dbug.i(tag, "connect " + ssid + ", netId=" + netId);
        return netId != -1 && wm.enableNetwork(netId, true) && wm.reconnect();
    }

    /** Leaves the current Wi-Fi network and keeps the phone from joining it again by itself. */
    public void disconnect() {
        WifiManager wm = getWifiManager();
        WifiInfo info = wm.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            wm.disableNetwork(info.getNetworkId());
        }
        wm.disconnect();
    }

    /** Forgets the current Wi-Fi network (its name or password changed). */
    public void removeCurrentNetwork() {
        WifiManager wm = getWifiManager();
        WifiInfo info = wm.getConnectionInfo();
        if (info != null && info.getNetworkId() != -1) {
            wm.removeNetwork(info.getNetworkId());
        }
    }

    private WifiManager getWifiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }
}

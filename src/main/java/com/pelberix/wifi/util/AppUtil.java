package com.pelberix.wifi.util;

import android.content.Context;
import android.text.TextUtils;

import com.pelberix.wifi.data.beans.FileInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 应用工具类
 *
 * Version texts, as PersonalSettingActivity (getTryUpgradeVersion, connectFTP), ParseHelper and
 * CommunicationService use them (type 0 = app, 1 = firmware):
 * - pref "device_version_msg" is vermatch.txt exactly as the camera served it, a JSON object such
 *   as {"product_type":"DVR","firmware_version":"1.0.0","match_app_type":["A1"],
 *   "match_android_version":["1.0","1.1"]}. It gives the firmware version ("firmware_version")
 *   and the product ("product_type"); it carries no app version.
 * - R.raw.version_info is the app's own version, one line "APP_V" + version, e.g. "APP_V1.0.0".
 * - The update server's FTP login folder holds a folder per product, "/" + product_type (what
 *   getDeviceFirmwarePath returns; "" when the product is unknown), and in it one folder per
 *   release: "APP_V" + version holding DVRunning.apk and "Release Notes.txt", or "FW_V" + version
 *   holding JL_AC51.bfu and "Release Notes.txt".
 * - A version is dot-separated numbers, each 0..999: "1.2.3" is read as 1 + 2/1000 + 3/1000000,
 *   so numbers compare as versions do ("1.0.10" > "1.0.9") and the same text gives the same value.
 */
public class AppUtil {
    private static final String tag = "AppUtil";
    public static final int TYPE_FIRMWARE = 1;
    private static final String APP_PREFIX = "APP_V";
    private static final String FIRMWARE_PREFIX = "FW_V";

    /**
     * The files (not folders) in dir, newest first (same modification time: by name), so every
     * call on the same folder gives the same order. The list may be changed by the caller; it is
     * empty when dir does not exist.
     */
    public static List<FileInfo> getLocalFileInfo(String dir) {
        List<FileInfo> list = new ArrayList<FileInfo>();
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return list;
        }
        List<File> sorted = new ArrayList<File>();
        for (File file : files) {
            if (file.isFile()) {
                sorted.add(file);
            }
        }
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int byTime = Long.compare(b.lastModified(), a.lastModified());
                return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
            }
        });
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault());
        for (File file : sorted) {
            list.add(new FileInfo(file.getName(), file.getAbsolutePath(), file.length(),
                    format.format(new Date(file.lastModified()))));
        }
        return list;
    }

    /**
     * @return the raw resource as UTF-8 text, null when it cannot be read
     */
    public static String getFromRaw(Context context, int resId) {
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Dbug.e(tag, "getFromRaw failed: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The version of the given type that text carries (see the class comment), as a number; 0
     * when text is null or carries none.
     *
     * @param text      a release folder name, R.raw.version_info's text or vermatch.txt's JSON
     * @param type      0 (app) or TYPE_FIRMWARE
     * @param typedOnly true: plain text counts only when marked for type ("APP_V"/"FW_V"), so a
     *                  release folder of the other type gives 0; false: an unmarked "1.2.3" or
     *                  "V1.2.3" counts as well
     */
    public static double getDeviceVersionInfo(String text, int type, boolean typedOnly) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        text = text.trim();
        String version = null;
        if (text.startsWith("{")) {
            if (type == TYPE_FIRMWARE) {
                try {
                    version = new JSONObject(text).optString("firmware_version", null);
                } catch (JSONException e) {
                    Dbug.e(tag, "version text is not JSON: " + e.getMessage());
                }
            }
        } else {
            String prefix = type == TYPE_FIRMWARE ? FIRMWARE_PREFIX : APP_PREFIX;
            if (text.startsWith(prefix)) {
                version = text.substring(prefix.length());
            } else if (!typedOnly) {
                version = text.startsWith("V") ? text.substring(1) : text;
            }
        }
        return versionToNumber(version);
    }

    /**
     * @param versionMsg vermatch.txt's JSON (pref "device_version_msg"), may be null
     * @return "/" + product_type, the product's folder on the update server; "" when unknown
     */
    public static String getDeviceFirmwarePath(String versionMsg) {
        if (TextUtils.isEmpty(versionMsg)) {
            return "";
        }
        try {
            String product = new JSONObject(versionMsg.trim()).optString("product_type", "");
            return TextUtils.isEmpty(product) ? "" : "/" + product;
        } catch (JSONException e) {
            Dbug.e(tag, "version text is not JSON: " + e.getMessage());
            return "";
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        if (!file.delete()) {
            Dbug.w(tag, "could not delete " + file.getPath());
        }
    }

    private static double versionToNumber(String version) {
        if (TextUtils.isEmpty(version)) {
            return 0;
        }
        double value = 0;
        double scale = 1;
        for (String part : version.trim().split("\\.")) {
            int number;
            try {
                number = Integer.parseInt(part);
            } catch (NumberFormatException e) {
                return 0;
            }
            if (number < 0 || number > 999) {
                return 0;
            }
            value += number * scale;
            scale /= 1000;
        }
        return value;
    }
}

package com.pelberix.wifi.util;

import android.os.Environment;
import android.os.StatFs;

public class BufChangeHex {

    /**
     * @return free bytes on the phone's external storage, 0 when it is not mounted
     */
    public static long readSDCard() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return statFs.getAvailableBytes();
    }
}

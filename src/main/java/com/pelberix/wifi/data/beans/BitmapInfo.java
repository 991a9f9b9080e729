package com.pelberix.wifi.data.beans;

import android.graphics.Bitmap;

/**
 * A playback thumbnail and the time (epoch ms) it was taken at.
 */
public class BitmapInfo {
    private Bitmap mBitmap;
    private long time;

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    public void setmBitmap(Bitmap bitmap) {
        this.mBitmap = bitmap;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

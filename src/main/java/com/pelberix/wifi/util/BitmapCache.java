package com.pelberix.wifi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * 图片缓存：decodes image files once and keeps them, up to an eighth of the heap. One instance
 * for the app; getBitmap is called from pool threads and from the UI thread.
 */
public class BitmapCache {
    private static BitmapCache sInstance;
    private final LruCache<String, Bitmap> mCache;

    private BitmapCache() {
        int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
        mCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapCache();
        }
        return sInstance;
    }

    /**
     * @return the image at path, or null when the file is missing or is not an image (nothing is
     * kept then, so a file that appears later is read)
     */
    public synchronized Bitmap getBitmap(String path) {
        if (path == null) {
            return null;
        }
        Bitmap bitmap = mCache.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                mCache.put(path, bitmap);
            }
        }
        return bitmap;
    }

    public synchronized void clearCache() {
        mCache.evictAll();
    }
}

package com.pelberix.wifi.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理：the long pool runs slow jobs such as loading thumbnails from storage.
 */
public class ThreadPoolManager {
    private static final int LONG_POOL_SIZE = 3;
    private static ExecutorService sLongPool;

    public static synchronized ExecutorService getLongPool() {
        if (sLongPool == null) {
            sLongPool = Executors.newFixedThreadPool(LONG_POOL_SIZE);
        }
        return sLongPool;
    }
}

package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Whether the cache may keep files and whether queued downloads may start now. */
final class CacheSettings {

    /** The application context, handed over by AudioCacheService when it is created. */
    private static Context context;

    private CacheSettings() {
    }

    static void init(Context context) {
        CacheSettings.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    /** The cache may keep files: the external storage the cache lives on is mounted. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start now: a network is connected. */
    static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}

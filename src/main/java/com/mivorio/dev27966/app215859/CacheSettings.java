package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the cache may keep files and whether queued downloads may start now. No caller hands
 * it a context, so it uses the application context of the running process.
 */
final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * The application context of this process (ActivityThread.currentApplication), or null if it
     * cannot be had. Looked up on each call, so it is always the current application's.
     */
    static Context getContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return ((Context) app).getApplicationContext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The cache may keep files: the external storage the cache lives on is mounted. */
    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads may start now: a network is connected. */
    static boolean isDownloadAllowed() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (info != null) && info.isConnected();
    }
}

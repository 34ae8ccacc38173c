package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerCacheMap and answers …AudioCacheLoader.broadcast.LOADED,
 * FILE_NOT_FOUND, CANCELLED or ERROR with the request's extras: FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.extra.FILENAME";

    /** Set when the service is destroyed; a load still running then answers CANCELLED. */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            answer("FILE_NOT_FOUND", intent);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(file);
            if (cancelled) {
                answer("CANCELLED", intent);
                return;
            }
            // Registered first: the LOADED receiver looks the map up by name.
            AudioCacheService.registerCacheMap(filename, map);
            answer("LOADED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", intent);
        }
    }

    private void answer(String result, Intent request) {
        Intent broadcast = new Intent("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}

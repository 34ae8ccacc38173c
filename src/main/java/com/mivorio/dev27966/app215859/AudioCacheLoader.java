package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files, registers the map with
 * AudioCacheService.registerCacheMap and answers LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Each
 * answer carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String ACTION_LOADED = "com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_CANCELLED = "com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.CANCELLED";
    static final String ACTION_FILE_NOT_FOUND = "com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR = "com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev27966.app215859.extra.MERGE_AND_DELETE";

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
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if ((filename == null) || (filename.length() == 0)) {
            broadcast(ACTION_ERROR, filename, merge);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast(ACTION_FILE_NOT_FOUND, filename, merge);
            return;
        }
        try {
            AudioCacheMap map = AudioCacheMap.readFrom(file);
            if (cancelled) {
                broadcast(ACTION_CANCELLED, filename, merge);
                return;
            }
            // Registered first: the LOADED receiver looks the map up by name.
            AudioCacheService.registerCacheMap(filename, map);
            broadcast(ACTION_LOADED, filename, merge);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR, filename, merge);
        }
    }

    private void broadcast(String action, String filename, boolean merge) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        broadcastManager.sendBroadcast(broadcast);
    }
}

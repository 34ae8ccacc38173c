package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map if there is one, else the file read from the app's private files), writes the
 * file and answers SAVED, CANCELLED or ERROR. The answer carries the request's extras: KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev27966.app215859.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String ACTION_SAVED = "com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.ERROR";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev27966.app215859.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev27966.app215859.extra.PATH";

    /** Set when the service is destroyed; an update still running then answers CANCELLED. */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if ((cacheFile == null) || (cacheFile.length() == 0) || (key == null) || (path == null)) {
            broadcast(ACTION_ERROR, intent);
            return;
        }
        try {
            File file = getFileStreamPath(cacheFile);
            AudioCacheMap map = AudioCacheService.findCacheMap(cacheFile);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            }
            map.setLocalFile(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            if (cancelled) {
                broadcast(ACTION_CANCELLED, intent);
                return;
            }
            map.writeTo(file);
            broadcast(ACTION_SAVED, intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR, intent);
        }
    }

    private void broadcast(String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            broadcast.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}

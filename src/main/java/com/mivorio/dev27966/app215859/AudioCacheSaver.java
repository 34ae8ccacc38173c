package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file in the
 * app's private files and answers …AudioCacheSaver.broadcast.SAVED, CANCELLED or ERROR with the
 * request's extras. Started with startForegroundService, so it runs in the foreground.
 * AudioCacheUpdater is the same service with another job and its own answers.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.extra.FILENAME";

    /** The class name in the answers: …<name>.broadcast.SAVED, CANCELLED or ERROR. */
    private final String name;
    private final int notificationId;
    /** Set when the service is destroyed; a save still running then answers CANCELLED. */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        this("AudioCacheSaver", R.id.audio_cache_saver_notification);
    }

    AudioCacheSaver(String name, int notificationId) {
        super(name);
        this.name = name;
        this.notificationId = notificationId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The "audio_cache" channel is AudioCacheService's, which starts these services.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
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
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when a merge-load has dropped the name since the save was asked.
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            answer("ERROR", intent);
        } else {
            save(map, getFileStreamPath(filename), intent);
        }
    }

    /** Writes map to file and answers SAVED, or CANCELLED once destroyed, or ERROR. */
    final void save(AudioCacheMap map, File file, Intent request) {
        if (cancelled) {
            answer("CANCELLED", request);
            return;
        }
        try {
            map.writeTo(file);
            answer("SAVED", request);
        } catch (IOException e) {
            e.printStackTrace();
            answer("ERROR", request);
        }
    }

    final void answer(String result, Intent request) {
        Intent broadcast = new Intent("com.mivorio.dev27966.app215859." + name + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}

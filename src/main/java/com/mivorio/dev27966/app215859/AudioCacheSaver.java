package com.mivorio.dev27966.app215859;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) to that file in the
 * app's private files and answers SAVED, CANCELLED or ERROR with FILENAME. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    static final String ACTION_SAVED = "com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.mivorio.dev27966.app215859.extra.FILENAME";

    /** Set when the service is destroyed; a save still running then answers CANCELLED. */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The silent notification the cache services show while in the foreground. */
    static Notification foregroundNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same channel as AudioCacheService's; creating it again changes nothing.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, foregroundNotification(this));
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
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            broadcast(ACTION_ERROR, filename);
            return;
        }
        if (cancelled) {
            broadcast(ACTION_CANCELLED, filename);
            return;
        }
        try {
            map.writeTo(getFileStreamPath(filename));
            broadcast(ACTION_SAVED, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(ACTION_ERROR, filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}

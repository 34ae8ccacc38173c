/*
 * Keeps an in-memory AudioCacheMap for the current cache file and drives helper services by
 * intent. AudioCacheSaver writes a map, AudioCacheLoader reads one, FileDownloader fetches audio,
 * and AudioCacheUpdater records a download in a cache file that is no longer current. Their
 * replies come back as local broadcasts to receivers registered in onCreate, which match each
 * reply against savingFile, loadingFile, currentFile or pendingDownloads before touching state.
 * Maps are shared with those helpers by filename through the static cacheMaps registry. Status
 * changes stamp lastChangeTime, and a save runs when that is newer than lastSaveTime: when the
 * last active download ends, on switching files, or on destroy.
 */
package com.mivorio.dev27966.app215859;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves CacheBinding callers through the binder returned by onBind, and serves action intents
 * handled in onStartCommand. Most CacheBinding methods forward to cacheMap and return a neutral
 * value when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Static, so it outlives a service instance and is seen by any code in the process that calls
     * findCacheMap. Created lazily by registerCacheMap; until then findCacheMap returns null. A
     * ConcurrentHashMap accepts no null values, which is why a null map is handled as a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamped in the saver receiver when a SAVED reply for savingFile arrives; hasChanged compares
     * it against lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Stamped by statusListener on every item status change and by the loader receiver after a
     * load or merge, so any of these marks the map as needing a save.
     */
    private long lastChangeTime;
    /**
     * Name of the cache file that cacheMap belongs to; empty until switchTo picks one. It is sent
     * as AUDIO_CACHE_FILENAME with download and cancel requests, so later replies can tell whether
     * they belong to the file still in use.
     */
    private String currentFile = "";
    /**
     * Keys of downloads that were requested or reported as DOWNLOADING and have not yet finished.
     * Set back to null whenever the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Assigned in onCreate; every broadcast method sends through it, so none of them may run
     * before onCreate. Broadcasts sent this way stay inside this process.
     */
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file AudioCacheSaver is writing, or empty. startSaving refuses a second save of
     * the same name while it is set, and the saver receiver ignores replies for any other name.
     */
    private String savingFile;
    /**
     * Name of the file a plain AudioCacheLoader request is reading, or empty. startLoading will
     * not start the same name twice, and the loader receiver matches CANCELLED, FILE_NOT_FOUND and
     * ERROR replies against it.
     */
    private String loadingFile;
    /**
     * File to load once the running save finishes; each saver reply for savingFile starts it and
     * clears it. startLoading also clears it when asked for the same name.
     */
    private String nextFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and each
     * progress update. Values set by an earlier update, such as the progress bar, stay on the
     * builder until overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts the downloads that download() sent to FileDownloader. It is decremented on each finished,
     * cancelled or failed download and clamped at zero. Reaching zero saves changes and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * A null or empty filename changes nothing. A null map removes the entry, and any other map
     * replaces the one stored under that name.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cache = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /*
     * ----------------------------------------------------------------------
     * External listener to intercept events
     * ----------------------------------------------------------------------
     */

    private CacheBinding.StatusCallback externalListener;

    /**
     * Handles the replies of AudioCacheSaver. A reply counts only when its FILENAME equals
     * savingFile; savingFile is then cleared, which lets a later save of that name start, and a
     * queued nextFile load begins. Only SAVED stamps lastSaveTime, so after CANCELLED or ERROR
     * hasChanged stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String oldFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                if ((oldFile != null) && oldFile.equals(savingFile)) {
                    // With lastSaveTime now at or above lastChangeTime, hasChanged is false until
                    // a later status change. Example: a change at 1000 ms and a save confirmed at
                    // 1500 ms give 1000 > 1500, which is false, so nothing is saved again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastCacheSaved(oldFile);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        // startLoading clears nextFile itself when it starts that name; this clear
                        // also drops the name when startLoading skipped it because that same name
                        // was already loading.
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String oldFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                if ((oldFile != null) && oldFile.equals(savingFile)) {
                    broadcastCancelled(oldFile);
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String oldFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                if ((oldFile != null) && oldFile.equals(savingFile)) {
                    // broadcastError sends an empty FILE extra, so the name of the file whose save
                    // failed does not travel with it.
                    broadcastError();
                    savingFile = "";
                    if ((nextFile != null) && (nextFile.length() > 0)) {
                        startLoading(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the replies of AudioCacheUpdater, which this service starts when a download finishes
     * for a cache file other than currentFile. The key comes as KEY and the stored path as PATH.
     * Only a key still in pendingDownloads takes the active count down; a key already settled by
     * FileDownloaderReceiver is only rebroadcast, so one download is not counted off twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.KEY");
                if ((cur_key != null) && (cur_key.length() > 0)) {
                    final String cur_path = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.PATH");
                    // The autoplay intent is fired here too; a CanceledException means its target
                    // is gone and is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            //  Fire the autoplay intent
                            try {
                                pending.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // A key stays pending when FileDownloaderReceiver found it neither current nor
                    // tracked by cacheMap, for example after switching files mid-download; its
                    // count is then taken down here.
                    if (isPending(cur_key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cur_key, cur_path);

                        // Clamped at zero so stray replies cannot drive the count negative.
                        // Reaching zero saves the current map if it changed, and
                        // stopForeground(true) also removes the notification.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(cur_key, cur_path);
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.KEY");
                if ((cur_key != null) && (cur_key.length() > 0)) {
                    if (isPending(cur_key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.KEY");
                if ((cur_key != null) && (cur_key.length() > 0)) {
                    if (isPending(cur_key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies for two kinds of request. A plain load from startLoading,
     * without MERGE_AND_DELETE, is accepted for currentFile and makes its map current. A merge
     * load from prepareLoad carries MERGE_AND_DELETE: the loaded file's entries are folded into
     * the current map, the file is deleted, and it is marked not found so prepareLoad skips it
     * afterwards.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String newFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                // The extra alone picks the branch. With it set, a LOADED reply is never treated
                // as a plain load, even when the merge below does not happen.
                boolean shouldMergeWith = newFile != null && newFile.length() > 0 && intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.MERGE_AND_DELETE", false);
                boolean merged = false;
                if (shouldMergeWith) {
                    // A file is never merged into itself, so a merge load of currentFile is
                    // dropped.
                    if ((newFile != null) && (newFile.length() > 0) && !newFile.equals(currentFile)) {
                        // Nothing is merged unless a map is registered under the loaded name.
                        AudioCacheMap otherMap = findCacheMap(newFile);
                        if (otherMap != null) {
                            otherMap.deleteListener = mapListener;
                            otherMap.statusCallback = statusListener;
                            // Current entries are merged into the loaded map, and that map then
                            // replaces cacheMap under currentFile. Its delete and status callbacks
                            // are moved over first, so its changes reach this service.
                            if (otherMap != cacheMap) {
                                if (cacheMap != null) {
                                    otherMap.merge(cacheMap);
                                }
                            }
                            cacheMap = otherMap;
                            registerCacheMap(currentFile, cacheMap);
                            // Delete the merged cache file
                            File file = getFileStreamPath(newFile);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    public void onResult(boolean success) {
                                    }
                                }).execute(path);
                            }
                            // Recorded even if the file was already gone, so prepareLoad does not
                            // ask for this name again.
                            markNotFound(AudioCacheService.this, newFile);

                            if (newFile != null && !newFile.isEmpty()) {
                                // Drops the loaded map's old name, so the map stays registered
                                // only under currentFile.
                                registerCacheMap(newFile, null);
                            }
                            merged = true;
                        }
                    }
                }

                if (merged) {
                    // Stamping the change makes the merged map count as unsaved for the next
                    // saveIfChanged.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(newFile);
                } else if (!shouldMergeWith && (newFile != null) && (newFile.length() > 0) && newFile.equals(currentFile)) {
                    // With addAll set, switchCurrent merges the in-memory map into the map
                    // registered for the file when the two differ, so items changed while the load
                    // ran are kept.
                    switchCurrent(newFile, true);
                    if (newFile.equals(nextFile)) {
                        nextFile = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(newFile);
                    // Clearing loadingFile lets the same file be loaded again later.
                    loadingFile = "";
                }

            } else if ("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String newFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                if ((newFile != null) && newFile.equals(loadingFile)) {
                    broadcastCancelled(newFile);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String oldFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, oldFile);
                } else if ((oldFile != null) && oldFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String newFile = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
                // Errors of merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.MERGE_AND_DELETE", false) && (newFile != null) && newFile.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /*
     * ----------------------------------------------------------------------
     * Private methods
     * ----------------------------------------------------------------------
     */

    private void saveIfChanged() {
        // Saves only currentFile, and only when hasChanged is true; startSaving then also skips an
        // empty name, a null map, or a save of that name already running.
        if (hasChanged()) {
            final long now = System.currentTimeMillis();
            final String file = currentFile;
            startSaving(file, cacheMap);
        }
    }

    /**
     * Writes notfound_<filename> = true to the private preferences file that prepareLoad reads.
     * apply writes to disk asynchronously. No code in this class clears the flag, so a name marked
     * here stays skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the filename before the saver starts, because only the name
     * travels in the intent. On Android O and later ContextCompat.startForegroundService calls
     * startForegroundService, so the started service has to call startForeground soon after.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null) && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When a map is already registered for the file, it is adopted and its callbacks are pointed
     * at this service; with addAll set, the old map is also merged into it. Otherwise a new empty
     * map is created, registered, and filled by startLoading. Either way currentFile becomes
     * filename.
     */
    private void switchCurrent(String filename, boolean addAll) {
        AudioCacheMap other_cache = findCacheMap(filename);
        if (other_cache == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusCallback = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoading(filename);
        } else {
            other_cache.deleteListener = mapListener;
            other_cache.statusCallback = statusListener;
            if (addAll && (cacheMap != null) && (other_cache != cacheMap)) {
                other_cache.merge(cacheMap);
            }
            cacheMap = other_cache;
        }
        currentFile = filename;
    }

    /**
     * True when a status change or load came after the last confirmed save. Both fields start at
     * 0, so a fresh service reports no change until the first one. Example: lastChangeTime 2000
     * and lastSaveTime 1500 give true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /*
     * ----------------------------------------------------------------------
     * Status updates listener
     * ----------------------------------------------------------------------
     */

    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Called by an AudioCacheMap with the outcome of deleting an item's file. Success is
        // broadcast as DELETED; failure is broadcast as an error carrying a formatted message with
        // the path.
        public void onDeleteResult(String cur_key, String cur_path, boolean success) {
            if (success) {
                broadcastDeleted(cur_key, cur_path);
            } else {
                broadcastErrorMessage(cur_key, getString(R.string.unable_to_delete_file, cur_path));
            }
        }
    };

    /**
     * Must stay below mapListener: field initializers run in textual order, and placed earlier
     * this map would get a null delete listener. It is set to null in onDestroy, which is why the
     * CacheBinding methods check it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private CacheBinding.StatusCallback statusListener = new CacheBinding.StatusCallback() {
        // Every status change marks the map unsaved, is broadcast, and is forwarded to
        // externalListener when one is set.
        public void setStatus(String cur_key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cur_key, status);
            if (externalListener != null) {
                externalListener.setStatus(cur_key, status);
            }
        }
    };

    /*
     * ----------------------------------------------------------------------
     * Broadcast messages
     * ----------------------------------------------------------------------
     */

    private NotificationCompat.Builder getNotificationBuilder() {
        // Lazy, so the builder is made on first use. The channel id matches the one created in
        // onCreate on Android O and later. setOnlyAlertOnce keeps repeated progress updates from
        // alerting again, and setOngoing keeps the user from swiping the notification away.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * A set, so a key added both at request time and on its DOWNLOADING report is stored once.
     */
    private void addPending(String cur_key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(cur_key);
    }

    /**
     * The status travels as its enum name, and the item key travels under FILE, not FROM_URI as in
     * the download broadcasts.
     */
    final void broadcastStatusChange(String cur_key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILE", cur_key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a save confirmed by a SAVED reply for savingFile.
     */
    final void broadcastCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.SAVED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Refuses a null or empty name, or the name already loading. loadingFile is set before the
     * loader starts so that its replies can be matched.
     */
    final void startLoading(String filename) {
        if ((filename != null) && (filename.length() > 0) && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    /**
     * Used for both cancelled saves and cancelled loads; the name alone does not tell which.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastErrorMessage, but with an empty FILE and no ERROR_MESSAGE, so
     * listeners tell the two forms apart by the message extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after plain loads and after merges; for a merge the name is the merged file, not
     * currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.LOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String cur_key, String cur_path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.DELETED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.TO_PATH", cur_path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String cur_key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FILE", cur_key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String cur_key, String cur_path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.TO_PATH", cur_path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isPending(String cur_key) {
        return (pendingDownloads != null) && (cur_key != null) && pendingDownloads.contains(cur_key);
    }

    /*
     * ----------------------------------------------------------------------
     * File Downloader
     * ----------------------------------------------------------------------
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles FileDownloader replies. is_current compares the AUDIO_CACHE_FILENAME each
         * request carried with the present currentFile; a reply for an earlier file is still
         * applied to cacheMap when that map tracks the key. Every branch ignores a null or empty
         * FROM_URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cache_file = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME");
            final boolean is_current = (cache_file != null) && cache_file.equals(currentFile);
            // The DOWNLOADING test stands apart from the chain below, but the actions differ, so
            // at most one branch runs.
            if ("com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
                if ((cur_key != null) && (cur_key.length() > 0) && (is_current || cacheMap.isTracked(cur_key))) {
                    final String cur_path = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.TO_PATH");
                    cacheMap.setStatus(cur_key, CacheItem.CacheState.DOWNLOADING);
                    // Adding the key is harmless when download already added it, since
                    // pendingDownloads is a set.
                    addPending(cur_key);
                    broadcastDownloading(cur_key, cur_path);
                }
            }
            if ("com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
                if (cur_key != null && cur_key.length() > 0) {
                    // Untracked keys of an earlier file skip this block and stay pending, for
                    // AudioCacheUpdaterReceiver to settle.
                    if ((is_current || cacheMap.isTracked(cur_key))) {
                        final String cur_path = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.TO_PATH");
                        cacheMap.setCached(cur_key, true);
                        cacheMap.setStatus(cur_key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                //  Fire the autoplay intent
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads below; afterwards
                        // isPending would be false and the count would not come down.
                        boolean has_active_download = is_current || isPending(cur_key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cur_key, cur_path);
                        // A download of the current file is counted off even when its key was not
                        // pending.
                        if (has_active_download) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a reply whose file is no longer current, the original extras are
                    // forwarded to AudioCacheUpdater with the cache file, KEY and PATH added, so
                    // that file records the download; its reply arrives in
                    // AudioCacheUpdaterReceiver. The forward runs whether or not the block above
                    // already handled the key.
                    if (!is_current) {
                        //  Non-current file: update its cache through AudioCacheUpdater
                        final String cur_path = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.TO_PATH");
                        if ((cache_file != null) && !cache_file.isEmpty() &&
                                (cur_key != null) && !cur_key.isEmpty() &&
                                (cur_path != null) && !cur_path.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev27966.app215859.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME", cache_file);
                            updateIntent.putExtra("com.mivorio.dev27966.app215859.extra.KEY", cur_key);
                            updateIntent.putExtra("com.mivorio.dev27966.app215859.extra.PATH", cur_path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
                if ((cur_key != null) && (cur_key.length() > 0) && (is_current || cacheMap.isTracked(cur_key))) {
                    // Missing byte counts default to 0, and the values are narrowed to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.mivorio.dev27966.app215859.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev27966.app215859.extra.TOTAL_BYTES", 0);
                    final String cur_path = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.TO_PATH");

                    // Shows only the last path part: "/sdcard/a/song.mp3" gives "song.mp3". A name
                    // without separators is shown as it is, and a backslash is tried only when no
                    // slash is found.
                    String shortName = "";
                    if (cur_path != null) {
                        shortName = cur_path;
                        int separatorIndex = shortName.lastIndexOf('/');
                        if (separatorIndex < 0) {
                            separatorIndex = shortName.lastIndexOf('\\');
                        }
                        if (separatorIndex >= 0) {
                            shortName = shortName.substring(separatorIndex + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) total, (int) progress, false).build();
                    // Same notification id as startForeground, so the foreground notification
                    // itself is updated.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev27966.app215859.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
                if ((cur_key != null) && (cur_key.length() > 0) && (is_current || cacheMap.isTracked(cur_key))) {
                    // The status is set for any tracked key, but the count comes down only for the
                    // current file or a pending key.
                    cacheMap.setStatus(cur_key, CacheItem.CacheState.CANCELLED);
                    if (is_current || isPending(cur_key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app215859.FileDownloader.broadcast.ERROR".equals(action)) {
                final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
                if ((cur_key != null) && (cur_key.length() > 0) && (is_current || cacheMap.isTracked(cur_key))) {
                    cacheMap.setStatus(cur_key, CacheItem.CacheState.ERROR);
                    final String error_msg = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE");
                    // A reply without a message goes out as the generic error; otherwise an error
                    // carrying the message and key is sent.
                    if ((error_msg == null) || (error_msg.length() <= 0)) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev27966.app215859.extra.ERROR_MESSAGE", error_msg);
                        errorIntent.putExtra("com.mivorio.dev27966.app215859.extra.FILE", cur_key);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    if (is_current || isPending(cur_key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cur_key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(String cur_key, String cur_path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
        intent.putExtra("com.mivorio.dev27966.app215859.extra.TO_PATH", cur_path);
        broadcastManager.sendBroadcast(intent);
    }

    /*
     * ----------------------------------------------------------------------
     * Implementation of service interfaces
     * ----------------------------------------------------------------------
     */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart this service with a null intent after killing it.
        final String action = intent.getAction();
        // START and SET_ITEM only make sure the service is running.
        if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
            // An empty FILENAME falls back to currentFile, and with ONLY_IF_CHANGED the save also
            // needs hasChanged to be true. startSaving still drops a name that is empty after the
            // fallback.
            if (((filename == null) || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean only_if_changed = intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasChanged()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FILENAME");
            if (((filename == null) || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            // Same fallback to currentFile; startLoading ignores an empty name or one already
            // loading.
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.DOWNLOAD")) {
            final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here.
            download(cur_key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev27966.app215859.AudioCache.action.DELETE")) {
            final String cur_key = intent.getStringExtra("com.mivorio.dev27966.app215859.extra.FROM_URI");
            deleteCached(cur_key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        // broadcastManager and notificationManager are set first because the receivers and
        // notifications below depend on them.
        super.onCreate();
        CacheSettings.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O onward; "audio_cache" is the id
        // getNotificationBuilder uses. Low importance without lights, vibration or badge keeps
        // download updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the AudioCacheMap.EMPTY instance with a fresh one, so the
        // status callback below is never attached to EMPTY.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusCallback = statusListener;
        // Each receiver is registered only once. savingFile and loadingFile are reset to empty
        // along with their receivers, so no stale name blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app215859.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app215859.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app215859.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215859.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app215859.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before saving, so replies to the final save no longer reach this
        // instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after savingFile is cleared, so a save still marked as running does not block this
        // last one. It also runs before cacheMap is nulled, since startSaving needs the map.
        saveIfChanged();
        if (cacheMap != null) {
            // The callbacks are cut so the map, which stays in the static registry if it was
            // registered, no longer calls into this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /*
     * ----------------------------------------------------------------------
     * CacheBinding implementation
     * ----------------------------------------------------------------------
     */

    public final void setPinned(String cur_key, boolean pinned) {
        // Pinning is stored as the item's cached flag.
        if (cacheMap != null) {
            cacheMap.setCached(cur_key, pinned);
        }
    }

    public final void setProgress(String cur_key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(cur_key, progress);
        }
    }

    public final void setStatus(String cur_key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(cur_key, status);
        }
    }

    /**
     * A plain download without overwrite or autoplay.
     */
    public final boolean startDownload(String cur_key) {
        return download(cur_key, false, false, null);
    }

    public final boolean download(String cur_key, boolean overwrite, boolean doAutoPlay, PendingIntent playIntent) {
        // A key already in flight returns true at once, so repeating a request neither starts a
        // second download nor raises activeDownloads.
        if (isPending(cur_key)) {
            return true;
        }

        // Returns false for a null or empty key, when there is no map, or when
        // CacheSettings.isAvailable is false; any request that is served from the cache or started
        // returns true.
        if ((cacheMap != null) && (cur_key != null) && (cur_key.length() > 0)) {
            // Already cached with the file present: the item is marked READY, ALREADY_IN_CACHE is
            // sent and an asked-for autoplay fires, without a download, a count or the foreground.
            // A cached entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(cur_key)) {
                String path = cacheMap.getPath(cur_key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(cur_key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev27966.app215859.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
                    intent.putExtra("com.mivorio.dev27966.app215859.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    if (doAutoPlay && (playIntent != null)) {
                        try {
                            playIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }
            if (CacheSettings.isAvailable()) {
                //  Bring us to the foreground while busy downloading something
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counted only for a download that is sent to FileDownloader; its DOWNLOADED,
                // CANCELLED or ERROR broadcast takes the count back down.
                ++activeDownloads;

                // Run this service in the foreground, supplying the ongoing notification
                // to be shown to the user while in this state.
                startForeground(R.id.audio_download_notification, notification);

                // QUEUED is set before the request goes out; DOWNLOADING arrives later in a
                // FileDownloader reply.
                cacheMap.setStatus(cur_key, CacheItem.CacheState.QUEUED);
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                // The local name is stored before getPath is read for TO_PATH, so the intent
                // carries the new path.
                String localFile = cacheMap.makeLocalFileName(cur_key);
                cacheMap.setLocalFile(cur_key, localFile);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.TO_PATH", cacheMap.getPath(cur_key));
                intent.putExtra("com.mivorio.dev27966.app215859.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY", doAutoPlay);
                // The currentFile at request time travels with the request and comes back in every
                // reply, where FileDownloaderReceiver compares it to decide is_current.
                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.mivorio.dev27966.app215859.extra.AUTOPLAY_INTENT", playIntent);
                }
                intent.putExtra("com.mivorio.dev27966.app215859.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev27966.app215859.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);

                addPending(cur_key);

                return true;
            }
        }
        return false;
    }

    /**
     * These queries answer false, an empty path or CacheItem.empty() when there is no map.
     */
    public final boolean isTracked(String cur_key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(cur_key);
        }
        return false;
    }

    public final boolean isCached(String cur_key) {
        if (cacheMap != null) {
            return cacheMap.isCached(cur_key);
        }
        return false;
    }

    public final String getFilePath(String cur_key) {
        if (cacheMap != null) {
            return cacheMap.getPath(cur_key);
        }
        return "";
    }

    public final CacheItem getCacheItem(String cur_key) {
        if (cacheMap != null) {
            return cacheMap.getItem(cur_key);
        }
        return CacheItem.empty();
    }

    /**
     * filename must not be null, since length() is called on it first. Switching to currentFile
     * does nothing. With no current file yet, items gathered in the unnamed map are merged into
     * the target; otherwise the old map is registered under its name and saved before the switch.
     * Example: with currentFile "a", switchTo("b") saves "a", then adopts or loads "b".
     */
    public final void switchTo(String filename) {
        if (filename.length() > 0) {
            boolean addAll = false;
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    //  We're already working with this file
                    return;
                }
                if ((currentFile == null) || (currentFile.length() <= 0)) {
                    addAll = true;
                } else {
                    registerCacheMap(currentFile, cacheMap);
                    saveFile(currentFile);
                }
            }
            switchCurrent(filename, addAll);
        }
    }

    /**
     * Asks AudioCacheLoader for a merge load of another file, whose result the loader receiver
     * folds into the current map. Skipped for currentFile and for a name marked by markNotFound;
     * filename must not be null.
     */
    public final void prepareLoad(String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = null;
            boolean notFound = false;
            if (filename.length() > 0) {
                prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public final void cancelDownload(String cur_key) {
        if ((cacheMap != null) && (cur_key != null) && (cur_key.length() > 0)) {
            CacheItem.CacheState status = cacheMap.getStatus(cur_key);
            // Only queued or running downloads are cancelled; FileDownloader's CANCELLED reply
            // then sets the status and takes down the count.
            if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev27966.app215859.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.FROM_URI", cur_key);
                intent.putExtra("com.mivorio.dev27966.app215859.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a cached key. The file is deleted in the background when it exists, the
     * entry is reset at once when the file is missing, and an empty path leaves the entry
     * unchanged. Returns false when the key is not cached or empty, when there is no map, or when
     * CacheSettings.isAvailable is false.
     */
    public final boolean deleteCached(final String cur_key) {
        if ((cacheMap != null) && (cur_key != null) && (cur_key.length() > 0)) {
            if (CacheSettings.isAvailable()) {
                if (cacheMap.isCached(cur_key)) {
                    final String path = cacheMap.getPath(cur_key);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                public void onResult(boolean success) {
                                    // On success the entry is uncached, set back to READY, and the
                                    // deletion is broadcast; on failure an error carrying the path
                                    // is sent and the entry is left as it was.
                                    if (success) {
                                        cacheMap.setCached(cur_key, false);
                                        cacheMap.setStatus(cur_key, CacheItem.CacheState.READY);
                                        broadcastDeleted(cur_key, path);
                                    } else {
                                        broadcastErrorMessage(cur_key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            //  File does not exist, but set it as deleted anyway.
                            cacheMap.setCached(cur_key, false);
                            cacheMap.setStatus(cur_key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each onBind call makes a new binder wrapping this service.
        ServiceBinder<AudioCacheService> binder = new ServiceBinder<AudioCacheService>(this);
        return binder;
    }
}

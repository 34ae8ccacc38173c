package com.mivorio.dev27966.app215859;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (the
 * registered map if there is one, else the file read from the app's private files), writes the
 * file and answers …AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR. The answer carries
 * the request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. Runs in the foreground like
 * AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev27966.app215859.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev27966.app215859.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev27966.app215859.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        File file = getFileStreamPath(cacheFile);
        AudioCacheMap map = AudioCacheService.findCacheMap(cacheFile);
        if (map == null) {
            try {
                map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
            } catch (IOException e) {
                e.printStackTrace();
                answer("ERROR", intent);
                return;
            }
        }
        map.setLocalFile(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        save(map, file, intent);
    }
}

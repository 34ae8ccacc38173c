package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The index of one cache file: a CacheItem per track uri (the key). Every access locks the map,
 * since the screens' CacheSyncTasks and the cache services use it off the main thread.
 */
final class AudioCacheMap {

    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    volatile DeleteListener deleteListener;
    volatile CacheBinding.StatusCallback statusCallback;

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Puts every entry of other into this map; other's entries replace those with the same key.
     * Only AudioCacheService merges, on the main thread, so the two locks cannot be taken the
     * other way round.
     */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** Creates the entry if needed, then tells statusCallback. */
    void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        CacheBinding.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.setStatus(key, state);
        }
    }

    /** Pins (keeps) or unpins the downloaded file of key. */
    synchronized void setCached(String key, boolean cached) {
        entry(key).pinned = cached;
    }

    synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.pinned;
    }

    /**
     * Full path of the local file of key, or "" when it has none. A string that is not a key is
     * read as a local file name in getDirectory(): the screens pass CacheItem.fileName here.
     */
    String getPath(String s) {
        String name;
        synchronized (this) {
            CacheItem item = items.get(s);
            name = (item != null) ? item.fileName : s;
        }
        if (name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The folder the downloaded files go to, in the app's external files. While that storage is
     * away (CacheSettings.isAvailable() false) it is a folder in the internal files, where no
     * download is ever put, so a cached entry is then simply not found.
     */
    String getDirectory() {
        Context context = CacheSettings.getContext();
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }

    /** A file name unique to key (a hash of it), keeping the extension of its path. */
    String makeLocalFileName(String key) {
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        return (extension.length() > 0) ? name + "." + extension : name;
    }

    synchronized void setLocalFile(String key, String name) {
        entry(key).fileName = name;
    }

    /** The live record of key, or an empty one (not stored) when key is not tracked. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /*
     * ----------------------------------------------------------------------
     * Cache file, written by AudioCacheSaver/AudioCacheUpdater, read by AudioCacheLoader
     * ----------------------------------------------------------------------
     */

    /** Holds the map's lock while writing, as the main thread keeps changing entries. */
    synchronized void writeTo(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                out.writeUTF(item.fileName);
            }
        } finally {
            out.close();
        }
    }

    static AudioCacheMap readFrom(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.fileName = in.readUTF();
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }
}

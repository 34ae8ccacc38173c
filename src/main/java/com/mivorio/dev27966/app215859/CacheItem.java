package com.mivorio.dev27966.app215859;

/**
 * Cache record of one track, kept by AudioCacheMap under the track uri. The fields are volatile
 * because the screens' CacheSyncTasks read them off the main thread.
 */
class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /** True while the downloaded file is kept in the cache. */
    volatile boolean pinned;
    /** Name of the local file inside AudioCacheMap.getDirectory(), empty when none. */
    volatile String fileName = "";
    volatile CacheState state = CacheState.NONE;
    volatile int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}

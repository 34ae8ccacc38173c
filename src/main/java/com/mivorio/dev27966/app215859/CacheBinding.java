package com.mivorio.dev27966.app215859;

/** Marks the cache service side; StatusCallback hears every status change of a cache item. */
interface CacheBinding {

    interface StatusCallback {
        void setStatus(String key, CacheItem.CacheState state);
    }
}

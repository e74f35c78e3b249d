package com.mivorio.dev665279.app990113;

/**
 * Told by AudioCacheMap of every status set on an item; key is the item's URI.
 */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}

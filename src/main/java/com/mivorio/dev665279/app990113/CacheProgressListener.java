package com.mivorio.dev665279.app990113;

/**
 * A screen's listener for cache download progress; the radio screens keep none yet.
 */
public interface CacheProgressListener {
}

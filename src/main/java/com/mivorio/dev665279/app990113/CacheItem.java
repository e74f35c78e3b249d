package com.mivorio.dev665279.app990113;

/**
 * One cache entry: whether its file is downloaded, the file's full path, the status shown in the
 * lists and the saved playback position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean cached;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

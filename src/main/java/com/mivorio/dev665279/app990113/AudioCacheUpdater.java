package com.mivorio.dev665279.app990113;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY saved and DOWNLOADED at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the file) and saves that file. Replies SAVED or ERROR carrying the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Foreground like the saver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.KEY");
        String result = "ERROR";
        if ("com.mivorio.dev665279.app990113.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && fileName != null && fileName.length() > 0 && key != null) {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            try {
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) {
                        map.load(file);
                    }
                }
                map.setSaved(key, true);
                map.setPath(key, intent.getStringExtra("com.mivorio.dev665279.app990113.extra.PATH"));
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast." + result)
                .putExtras(intent));
    }
}

/*
 * Loads a named cache file into a fresh map and registers it with AudioCacheService under the
 * file's name. It then reports the outcome in a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR. The MERGE_AND_DELETE flag is not acted on here; it is only copied from
 * the request into the reply.
 */
package com.mivorio.dev665279.app990113;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a new map and registers it under that name with
 * AudioCacheService. Replies LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.mivorio.dev665279.app990113.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev665279.app990113.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND when the file is absent, and then no map is registered.
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            // The map has no delete callback and is capped at the default size, so a file with
            // more entries than that drops the eldest while loading and deletes their downloaded
            // files.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.load(file);
                // Registration happens only after every line has parsed; a malformed line throws
                // first and yields ERROR.
                AudioCacheService.registerCache(fileName, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast." + result)
                .putExtra(EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}

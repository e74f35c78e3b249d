package com.mivorio.dev665279.app990113;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by URI, least recently used first. Past maxSize
 * entries the eldest is dropped and its downloaded file deleted, which deleteCallback reports.
 * Synchronized, because the loader, saver and updater services use maps from worker threads.
 * File format: UTF-8 text, one line per entry: key, cached, status, progress, path, tab-separated.
 */
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /** The download directory; AudioCacheService sets it in onCreate. */
    static String directory = "";

    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                if (eldest.getValue().cached && file.exists()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /** Entries of other replace entries of this map under the same key. */
    synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean isAvailable(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    /** Creates the entry if needed and tells the status listener. */
    synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        entry(uri).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    synchronized void setSaved(String uri, boolean saved) {
        entry(uri).cached = saved;
    }

    synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    synchronized void updateItem(String uri, int progress, CacheItem.CacheStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    String getDirectory() {
        return directory;
    }

    /** A file in the directory named by the URI's hash and the file name guessed from it. */
    String generatePath(String uri) {
        return new File(directory, Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null)).getPath();
    }

    synchronized void setPath(String uri, String path) {
        entry(uri).filePath = path;
    }

    synchronized String getPath(String uri) {
        return getItem(uri).filePath;
    }

    String getFileName(String uri) {
        return new File(getPath(uri)).getName();
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    synchronized void save(File file) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                out.write(e.getKey() + "\t" + item.cached + "\t" + item.status + "\t" + item.progress + "\t" + item.filePath + "\n");
            }
        }
    }

    /** Adds the file's entries; a malformed line throws. */
    synchronized void load(File file) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t", -1);
                if (f.length != 5) {
                    throw new IOException("Bad cache entry: " + line);
                }
                CacheItem item = entry(f[0]);
                item.cached = Boolean.parseBoolean(f[1]);
                item.status = CacheItem.CacheStatus.valueOf(f[2]);
                item.progress = Integer.parseInt(f[3]);
                item.filePath = f[4];
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

/*
 * Keeps a map of audio items for one named cache file at a time and coordinates helper services
 * (downloader, saver, loader, updater) through intents and in-process local broadcasts. Callers go
 * through the controller interface or start commands to download, delete, save, load or switch
 * cache files. The service starts the matching helper, and one of four inner receivers later
 * handles that helper's reply. The receivers update the current map, keep the set of pending URIs
 * and a count of active downloads, and rebroadcast results under this service's own actions. A
 * foreground notification stays up while downloads run, and when the count drops to zero any
 * unsaved changes are saved and the notification is removed.
 */
package com.mivorio.dev665279.app990113;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started and a bound service; bound clients receive this instance through a binder
 * typed as the controller interface, so the public final methods below are the calls they make.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Actions this service sends to its own listeners, distinct from the helper services' actions
     * it listens for in onCreate.
     */
    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app990113.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app990113.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev665279.app990113.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev665279.app990113.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_ERROR = "com.mivorio.dev665279.app990113.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.mivorio.dev665279.app990113.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.mivorio.dev665279.app990113.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_DELETED = "com.mivorio.dev665279.app990113.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev665279.app990113.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra holding an item's source URI, both in updater replies and in the SET_DOWNLOADED
     * request forwarded to the updater.
     */
    private static final String EXTRA_KEY = "com.mivorio.dev665279.app990113.extra.KEY";

    /**
     * Assigned in onCreate; every send and receiver registration goes through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused, so progress updates change the text
     * and bar of one shared builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download has started; kept null instead of empty, created by markPending and set
     * back to null whenever its last entry is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and cleared in
     * onDestroy; the null checks there prevent a second registration.
     */
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;

    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Name of the cache file the current map belongs to; empty until the first switch, which
     * switchCache treats as a special case.
     */
    private String currentFileName = "";
    /**
     * Name of the save in progress, empty when none; set by startSaver and cleared by matching
     * saver replies and onDestroy. It both drops duplicate saves and filters out stale replies.
     */
    private String pendingSaveFileName;
    /**
     * Name of the load in progress, empty when none; loadFile refuses a name equal to it, and
     * loader replies are matched against it.
     */
    private String loadingFileName;
    /**
     * Name to load once the running save ends; every saver reply that matches the pending save
     * loads it and resets it to empty.
     */
    private String nextFileName = "";

    /**
     * Raised once per foreground start and lowered by each finished, cancelled or failed pending
     * download; reaching zero or below resets it to zero, saves unsaved changes and leaves the
     * foreground state.
     */
    private int activeDownloadCount;
    /**
     * Wall-clock stamps compared by hasUnsavedChanges; lastChangeTime is stamped by every status
     * change and by successful loads or merges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in progress; it becomes lastSaveTime only when that save's SAVED
     * reply arrives.
     */
    private long pendingSaveTime;

    /**
     * Installed on every map this service creates or adopts, so a deletion inside a map is
     * reported as DELETED, or as an error broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                String msg = getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, msg);
            }
        }
    };

    /**
     * The map every controller call acts on; replaced by switchToFile and by the merge-and-delete
     * path and set to null in onDestroy, which is why the public methods check it for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    private StatusListener statusListener;
    /**
     * Installed on the current map, so every item status change stamps lastChangeTime (making the
     * map count as unsaved), is rebroadcast with the status name and file, and is then passed on
     * to statusListener if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {

            lastChangeTime = System.currentTimeMillis();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILE", fileName);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }

        }
    };

    /**
     * Static registry from cache file name to map, so a map can be handed to another component by
     * name alone, as startSaver does. It is created on first registration, and entries leave it
     * only when a key is registered with a null map or in the merge-and-delete path.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * startForeground with the same id replaces the shown notification, so several downloads share
     * one notification while the counter records how many must end before it is removed.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty keys are ignored. A null map removes the key instead of storing it, since a
     * ConcurrentHashMap cannot hold null values.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(key, cache);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key is null or empty, when nothing was ever registered, or when the
     * name has no map.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Records in this service's private preferences that a cache file is gone, under the notfound_
     * prefix that isFileNotFound reads; mergeAndDelete skips names marked here. apply writes in
     * the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            String key = "notfound_" + fileName;
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * At most one save per name is outstanding: a request for the name already saving is dropped.
     * The map is registered before the saver starts because the intent carries only the name. A
     * request for a different name replaces pendingSaveFileName, so replies for the earlier save
     * are ignored from then on.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(this.pendingSaveFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", fileName);
                this.pendingSaveFileName = fileName;
                this.pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered for the name, a fresh map is registered and filled from disk by the
     * loader. Otherwise the registered map is reused and rebound to this service's callbacks.
     * When load is true, entries of the current map are merged into either one.
     */
    private void switchToFile(String fileName, boolean load) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (load && previous != null) {
                currentCache.merge(previous);
            }
            currentCache.statusListener = cacheStatusListener;
            registerCache(fileName, currentCache);
            // The fresh map is registered before the loader starts, so when LOADED arrives and
            // switchToFile runs again it finds this map and takes the reuse branch; since it is
            // still the current map, nothing is merged a second time.
            loadFile(fileName);
        } else {
            // Rebinding makes the adopted map report its deletions and status changes through this
            // instance, whatever it was created with.
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;
            if (load && currentCache != null && map != currentCache) {
                map.merge(currentCache);
            }
            currentCache = map;
        }
        currentFileName = fileName;
    }

    public AudioCacheService() {
    }

    /**
     * Saves the current map under the current name only when something changed after the last
     * confirmed save; called when active downloads reach zero and on destroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, typed as the controller so clients
        // see only that interface.
        return new ServiceBinder<AudioCacheController>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets process-wide statics before anything else uses them: the context used for network
        // checks and the cache directory files/audio in internal storage.
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The id matches the one the notification builder uses,
        // and low importance with lights, vibration and badge off and secret lockscreen visibility
        // keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        // A map from the field initializer is kept; a new one replaces it only when it is missing
        // or is the shared EMPTY_CACHE, so the listener below is never attached to that shared
        // instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        currentCache.statusListener = cacheStatusListener;
        // The downloader receiver takes all five FileDownloader actions; the saver, loader and
        // updater receivers below follow the same pattern for their own replies.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev665279.app990113.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev665279.app990113.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Clearing the name at registration means no save is considered outstanding when
                // the service starts.
                this.pendingSaveFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Likewise no load is considered in progress at start, so the first loadFile call
                // is not refused.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Handles replies from the updater, which records downloads that finished for a cache file
     * other than the current one. A reply for a pending URI ends that download just as the
     * downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", false);
                    // The play intent fires before the bookkeeping; a cancelled PendingIntent is
                    // ignored so the rest still runs.
                    if (autoPlay) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a pending URI lowers the count; otherwise the result is only
                    // rebroadcast, so the count is not reduced for a download that was never
                    // marked pending.
                    if (isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(cacheKey, path);
                        // Example: two downloads started give a count of 2; the first reply lowers
                        // it to 1 and keeps the notification, the second reaches 0, saves any
                        // changes and removes the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Passing true also removes the foreground notification.
                            stopForeground(true);
                        }
                    } else {

                        broadcastDownloaded(cacheKey, path);

                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies carry nothing to rebroadcast; they only release the
                // pending URI and lower the count.
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra(EXTRA_KEY);
                if (cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(cacheKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Every reply that matches the save in progress clears pendingSaveFileName, which lets a later
     * save of that name start, and then starts any load waiting in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                // Only the reply for the save in progress counts. Stale replies for other names
                // leave lastSaveTime and the queue untouched. Changes made after the save started
                // stay unsaved.
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    lastSaveTime = pendingSaveTime;

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", saveFileName);
                    // Listeners receive the saved file name under this service's own SAVED action.
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    pendingSaveFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String saveFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and the next saveIfChanged starts another save.
                    broadcastCancelled(saveFileName);

                    pendingSaveFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String saveFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                if (saveFileName != null && saveFileName.equals(pendingSaveFileName)) {
                    // A failed save also keeps lastSaveTime; the generic error broadcast carries
                    // an empty FILE extra.
                    broadcastError();

                    pendingSaveFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes chosen by the MERGE_AND_DELETE extra: a normal load of
     * the current file, or folding another cache file into the current map and then removing that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                if (loadFileName != null && loadFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current cache into the loaded one, then delete the loaded file
                        boolean success = false;
                        // The merge runs only when the loaded file differs from the current one
                        // and its map is registered; otherwise success stays false and nothing is
                        // broadcast.
                        if (!loadFileName.equals(currentFileName)) {
                            AudioCacheMap map = getCache(loadFileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteCallback = deleteCallback;
                                    map.statusListener = cacheStatusListener;
                                    if (map != currentCache) {
                                        if (currentCache != null) {
                                            // The loaded map absorbs the current entries and then
                                            // becomes the current map under the current name, so
                                            // its entries now belong to the current file.
                                            map.merge(currentCache);
                                        }
                                    }
                                    currentCache = map;
                                    registerCache(currentFileName, currentCache);
                                }
                                // getFileStreamPath resolves the name inside the app's files
                                // directory. The file is deleted on a background task whose result
                                // is ignored, and the name is marked not found so mergeAndDelete
                                // will not request it again.
                                File file = getFileStreamPath(loadFileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    })
                                            .execute(path);
                                }
                                markNotFound(AudioCacheService.this, loadFileName);
                                if (loadFileName != null && loadFileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        // The map is unregistered under the loaded name; it stays
                                        // registered under the current name from the step above.
                                        cacheMaps.remove(loadFileName);
                                    }
                                }
                                success = true;
                            }
                        }
                        if (success) {

                            // Stamping a change makes the merged map count as unsaved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadFileName);
                        }
                    } else {
                        // A normal load reply is acted on only while its file is still the current
                        // one.
                        if (loadFileName.equals(currentFileName)) {
                            // With load true, switchToFile finds the map registered before loading
                            // and merges the current map into it if the two differ.
                            switchToFile(loadFileName, true);
                            if (loadFileName.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(loadFileName);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String loadFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                // Matched against loadingFileName rather than currentFileName, so only the load in
                // progress is reported.
                if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                    broadcastCancelled(loadFileName);

                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String loadFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete request a missing file is only marked in preferences,
                // with no broadcast and no change to the current map.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, loadFileName);
                } else {
                    if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String loadFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.MERGE_AND_DELETE", false);
                // Errors in merge-and-delete mode are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (loadFileName != null && loadFileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Acts on a downloader broadcast when it names the current cache file, or when isAvailable
     * holds for the URI in the current map. Finished, cancelled and failed downloads then leave
     * the pending set and lower the active count.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.AUDIO_CACHE_FILENAME");
            // A null file name never matches, so such broadcasts depend on the isAvailable check
            // alone.
            boolean relevant = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || currentCache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URI pending so that a later DOWNLOADED, CANCELLED or ERROR
                        // broadcast for it is counted as the end of a download.
                        markPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // Starts a new if chain; the PROGRESS, CANCELLED and ERROR branches below belong to
            // this test, and since the actions differ at most one branch runs.
            if ("com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || currentCache.isAvailable(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.TO_PATH");
                        currentCache.setSaved(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed just below, since isPending would be
                        // false afterwards.
                        boolean wasPending = relevant || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!relevant) {

                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.TO_PATH");
                        // All four values must be non-empty or nothing is forwarded. The
                        // downloader's extras are copied first, and then the file name, key and
                        // path are set explicitly.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Context myContext = getApplicationContext();
                            Intent sendIntent = new Intent("com.mivorio.dev665279.app990113.AudioCacheUpdater.action.SET_DOWNLOADED", null, myContext, AudioCacheUpdater.class);
                            if (intent != null) {
                                sendIntent.putExtras(intent.getExtras());
                            }
                            sendIntent.putExtra("com.mivorio.dev665279.app990113.extra.AUDIO_CACHE_FILENAME", fileName);
                            sendIntent.putExtra(EXTRA_KEY, fromUri);
                            sendIntent.putExtra("com.mivorio.dev665279.app990113.extra.PATH", toPath);
                            // The updater's reply comes back to AudioCacheUpdaterReceiver, which
                            // rebroadcasts DOWNLOADED with this key and path.
                            ContextCompat.startForegroundService(AudioCacheService.this, sendIntent);
                        }

                    }
                }
            } else if ("com.mivorio.dev665279.app990113.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || currentCache.isAvailable(fromUri)) {
                        // Missing byte counts default to 0, and both are cast to int for the
                        // progress bar.
                        long received = intent.getLongExtra("com.mivorio.dev665279.app990113.extra.PROGRESS_BYTES", 0);
                        long contentLength = intent.getLongExtra("com.mivorio.dev665279.app990113.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.TO_PATH");
                        String toFileName = "";

                        if (toPath != null) {
                            // The file name is the text after the last slash, or after the last
                            // backslash if there is no slash; with neither, separator is -1 and
                            // the whole path is used. Example: /data/audio/a.mp3 gives a.mp3.
                            int separator = toPath.lastIndexOf('/');
                            if (separator < 0) {
                                separator = toPath.lastIndexOf('\\');
                            }
                            toFileName = toPath.substring(separator + 1);
                        }

                        Notification n = getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) contentLength, (int) received, false)
                                .build();
                        // Posting under the foreground id updates the same notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            } else if ("com.mivorio.dev665279.app990113.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || currentCache.isAvailable(fromUri)) {
                        // The status becomes CANCELLED for any matching URI, but the count drops
                        // only when the broadcast names the current file or the URI is pending.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (relevant || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev665279.app990113.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (relevant || currentCache.isAvailable(fromUri)) {
                        // A non-empty message from the downloader goes out in the ERROR broadcast;
                        // otherwise the generic error is sent.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);

                        } else {
                            broadcastError();
                        }

                        if (relevant || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Created once with the application context and the audio_cache channel. Callers set text and
     * progress on this shared builder before each build, so a value set earlier stays until it is
     * overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(context.getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }


    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so replies to that save and to any
        // work still running are not handled by this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentCache != null) {
            // Detaching the callbacks means a map still held in the static registry stops
            // reporting to this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false the save runs even when nothing changed since the last
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            loadFile(cacheFileName);
        } else if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoPlay, playIntent);
        } else if (action.equals("com.mivorio.dev665279.app990113.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.FROM_URI");
            deleteCache(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Adding a URI already in the set has no effect, so marking it twice is harmless.
     */
    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    private void saveCache(final String localFileName) {
        startSaver(localFileName, currentCache);
    }

    /**
     * A request for the name already loading is dropped. The name is recorded before the loader
     * starts so its replies can be matched. A queued nextFileName equal to it is cleared because
     * this load covers it.
     */
    final void loadFile(String localFileName) {
        if (localFileName != null && localFileName.length() > 0 && !localFileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", localFileName);
            loadingFileName = localFileName;
            startService(intent);
            if (localFileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }


    /**
     * These setters forward to the current map and do nothing once it is null after onDestroy.
     */
    public final void setProgress(String fromUri, int progress) {

        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }

    }


    public final void updateItem(String fromUri, int progress, CacheItem.CacheStatus status) {

        if (currentCache != null) {
            currentCache.updateItem(fromUri, progress, status);
        }

    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {

        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }

    }

    /**
     * Each broadcast helper sends one of this service's actions with the default category; this
     * one and the two that follow carry the source URI and target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra, used where no detail is available.
     */
    final void broadcastError() {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Reports a cancelled save or load by its cache file name.
     */
    final void broadcastCancelled(String localFileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", localFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Sent when a download request finds the item already cached and its file present.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    public final void setSaved(String fromUri, boolean saved) {
        if (currentCache != null) {
            currentCache.setSaved(fromUri, saved);
        }
    }

    /**
     * Returns true at once for a URI that is already pending, without starting another
     * notification. The foreground notification is started only together with the downloader.
     * Returns false when the URI is null or empty, or when no network is available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent playIntent) {

        // For a new URI the order is: cache check, network check, then status, path and downloader
        // start.
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an item that is cached and whose file still exists is reported at
            // once as READY and ALREADY_IN_CACHE; if the file is gone, the code falls through to a
            // new download.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getPath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkState.isNetworkAvailable()) {
                // QUEUED is set before the downloader starts; cancelDownload accepts only this
                // status or DOWNLOADING.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File dirFile = new File(currentCache.getDirectory());
                // Creates the cache directory and any missing parents; an existing directory is
                // left as is.
                dirFile.mkdirs();
                String path = currentCache.generatePath(fromUri);
                // The generated path is stored on the item first, and the downloader's target path
                // is read back from the map.
                currentCache.setPath(fromUri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev665279.app990113.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the download, so later broadcasts can be
                // matched to this cache file, or forwarded to the updater if the service has
                // switched files in the meantime.
                intent.putExtra("com.mivorio.dev665279.app990113.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent != null) {
                    intent.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT", playIntent);
                }

                intent.putExtra("com.mivorio.dev665279.app990113.extra.OVERWRITE", false);

                ArrayList<String> unacceptableTypes = new ArrayList<String>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev665279.app990113.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // The count is raised and the notification shown before the downloader starts, and
                // the URI is marked pending afterwards; the receivers undo each of these when the
                // download ends.
                startForegroundNotification(notification);
                startService(intent);
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The name must not be null. An empty name, a name marked not found and the current file are
     * skipped; the loader's reply is handled in the merge branch of the loader receiver.
     */
    public final void mergeAndDelete(String localFileName) {
        if (localFileName.length() > 0) {
            if (!isFileNotFound(localFileName) && !localFileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", localFileName);
                intent.putExtra("com.mivorio.dev665279.app990113.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * updates the status and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                final Intent cancelIntent =
                        new Intent("com.mivorio.dev665279.app990113.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class)
                                .putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", fromUri)
                                .putExtra("com.mivorio.dev665279.app990113.extra.TIMESTAMP", System.currentTimeMillis())
                                .putExtra("com.mivorio.dev665279.app990113.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * The name must not be null. Switching to the current name does nothing, and with no current
     * name yet the current entries are merged into the target. Otherwise the current map is
     * registered and saved under its own name, then the target is switched to without merging.
     */
    public final void switchCache(String localFileName) {
        if (localFileName.length() > 0) {
            if (currentCache != null) {
                if (localFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchToFile(localFileName, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }
            switchToFile(localFileName, false);
        }
    }

    /**
     * The map counts as changed when a status change or load was stamped after the last confirmed
     * save started. Both stamps are wall-clock milliseconds.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Null-safe: a null URI or an empty set gives false.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Reads the flag written by markNotFound; false for a null or empty name or a missing key.
     */
    private boolean isFileNotFound(String fileName) {
        boolean result = false;
        if (fileName != null && fileName.length() > 0) {
            String key = "notfound_" + fileName;
            SharedPreferences prefs = this.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Plain download with no overwrite, no autoplay and no play intent.
     */
    public final boolean startDownload(String fromUri) {

        return download(fromUri, false, false, null);

    }


    /**
     * Needs a cached item, a non-empty URI and an available network, and returns false otherwise.
     * It returns true before a background deletion has finished; the outcome arrives later as
     * DELETED or as an error message.
     */
    public final boolean deleteCache(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkState.isNetworkAvailable()) {
                if (currentCache.isCached(fromUri)) {
                    final String path = currentCache.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleteResult(boolean success) {
                                    if (success) {

                                        // After deletion the item stays in the map as READY but no
                                        // longer saved.
                                        currentCache.setSaved(fromUri, false);
                                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        String msg = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorMessage(fromUri, msg);
                                    }
                                }
                            })
                                    .execute(path);
                        } else {
                            // When the file is already gone, the item is only reset, with no
                            // broadcast.
                            currentCache.setSaved(fromUri, false);
                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This getter and the ones below fall back to empty values or false once the map is gone.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        } else {
            return "";
        }
    }

    public final boolean isAvailable(String fromUri) {
        if (currentCache != null) {
            return currentCache.isAvailable(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (currentCache != null) {
            return currentCache.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Full path of a cached file: a full path (as items hold) is returned as is, a bare file name
     * is taken from the cache directory.
     */
    public final String getCachedFilePath(String filePath) {
        // Example: a.mp3 with the cache directory /files/audio becomes /files/audio/a.mp3, while
        // /sdcard/b.mp3 is returned unchanged.
        return new File(filePath).isAbsolute() ? filePath : new File(getCacheDirectory(), filePath).getPath();
    }

    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Reports a finished load or merge by cache file name.
     */
    final void broadcastLoaded(String localFileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILENAME", localFileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);

    }

    /**
     * Error broadcast with a readable message, used for failed deletions; the FILE extra carries
     * the URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mivorio.dev665279.app990113.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }


}

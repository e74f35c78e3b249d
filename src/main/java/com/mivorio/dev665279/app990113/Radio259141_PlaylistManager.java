/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, saving it, or cancelling. Each step
 * records a PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can query it through the static readStatus helpers. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. The current playlist lives in the
 * static loadedPlaylist, which a load stores and which expand and save then read. Cancel requests
 * are handled in onStartCommand on the main thread, where they flag the loader, the builder and
 * the cancelled field that the worker checks.
 */
package com.mivorio.dev665279.app990113;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio259141_PlaylistManager extends IntentService {
    /**
     * Shared prefix for every action and broadcast name below, so receivers must filter on names
     * built from this same prefix.
     */
    static public String getActionPrefix() {
        return "com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.";
    }

    /**
     * Actions dispatched by onHandleIntent; ACTION_CANCEL is acted on earlier, in onStartCommand.
     */
    static private String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager, each with CATEGORY_DEFAULT added.
     */
    static private String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static private String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static private String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static private String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static private String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static private String EXTRA_FILENAME = "com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME";
    static private String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app990113.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app990113.PlaylistManager.extra.PLAYLIST_ID";
    static private String EXTRA_STATUS = "com.mivorio.dev665279.app990113.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses 24 hours (86,400,000 ms).
     */
    static private String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app990113.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app990113.PlaylistManager.extra.FILES_RES_ID";
    static private String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app990113.PlaylistManager.extra.TITLES_RES_ID";
    static private String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app990113.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app990113.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Private preferences file and key under which the status enum name is stored.
     */
    static private String PREFS_NAME = "com.mivorio.dev665279.app990113.Radio259141.PlaylistManager";
    static private String PREFS_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces these while onStartCommand and onDestroy read
     * and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never reset within this instance, so every later load or expand
     * in the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single service instance; expand and save both start from
     * this value.
     */
    private static Playlist loadedPlaylist;

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus  readStatus(ContextWrapper context) {
        PlaylistStatus   playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            if (settings.contains(PREFS_STATUS)) {
                String sz = settings.getString(PREFS_STATUS,PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(sz);
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers see a busy state throughout load and expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus  playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus  playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds an explicit intent for this service; a max age of 0 makes the load accept a file of
     * any age, unlike the 24-hour default used when the extra is missing.
     */
    static Intent newLoadIntent(Context context, String szFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio259141_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, szFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * commit writes synchronously, so a readStatus call right after setStatus already sees the new
     * value.
     */
    private void persistStatus(String szKey, PlaylistStatus playlistStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor  = settings.edit();

            if (editor != null) {
                editor.putString(szKey, playlistStatus.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        persistStatus(PREFS_STATUS, playlistStatus);
    }

    /**
     * Returns null when the loader is cancelled or failed, the file is stale, missing or
     * unreadable, setting STALE, NOT_FOUND or ERROR_LOADING for the last three. Example: with max
     * age 86,400,000 and a file timestamp 25 hours before lNow, lAge is 90,000,000, above the
     * limit, so the status becomes STALE. A timestamp later than lNow gives a negative age and is
     * also stale.
     */
    private Playlist loadPlaylist(String szFileName, long lMaxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load so the time spent loading does not count toward the file's
                // age.
                long    lNow = System.currentTimeMillis();
                loader.load(this, szFileName);
                // On a cancelled or failed loader no exception is thrown, so the status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (lMaxAgeMilliSecs > 0) {
                        long    lAge = lNow - loader.timestamp;

                        if (lAge < 0 || lAge > lMaxAgeMilliSecs) {
                            setStatus(PlaylistStatus.STALE);
                            return(null);                           // Playlist is too old
                        }
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }


    /**
     * A null playlist, an empty or null file name, or an IOException all end in ERROR_SAVING plus
     * an error broadcast; only a completed save sets SAVED and sends the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String szFileName) {
        boolean bSaved = false;

        if (playlist != null) {
            if (szFileName != null && !"".equals(szFileName)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the loader field, so a cancel arriving now targets this saving loader,
                // while onDestroy leaves it alone because the status is SAVING.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, szFileName);
                        bSaved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(szFileName);
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!bSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(szFileName, null);
        }
    }

    private void broadcastPlaylistSaved(String szFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, szFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads status at send time, so every caller sets the error status before calling this.
     */
    private void broadcastError(String szFileName, String szPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (szFileName != null) {
            intent.putExtra(EXTRA_FILENAME, szFileName);
        }
        if (szPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, szPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Radio259141_PlaylistManager() {
        super("Radio259141_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left to finish so destroying the service does not cut a save
        // short; a running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isStarted() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String szFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra defaults to 24 hours; newLoadIntent always supplies 0.
                long   lMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if (szFileName == null || "".equals(szFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(szFileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(szFileName, lMaxAgeMilliSecs);
                    // Cancellation is checked after loading and wins even when a playlist came
                    // back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(szFileName, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // already see the new playlist.
                            loadedPlaylist = playlist;     // Hopefully this is atomic.
                            loadIntent.putExtra(EXTRA_FILENAME, szFileName);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else {
                        // Carries the status that explains the failure: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader failed without an exception.
                        Intent loadIntent = new Intent();

                        loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, szFileName);

                        broadcastManager.sendBroadcast(loadIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static loadedPlaylist; with nothing loaded it ends in
                // ERROR_EXPANDING with no playlist id.
                Playlist playlist = loadedPlaylist;
                String szPlaylistId;
                if (playlist != null) {
                    szPlaylistId = playlist.id;
                    // Callers must supply all four string-array resource ids; each defaults to 0
                    // when absent.
                    int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String szFileName = intent.getStringExtra(EXTRA_FILENAME);
                    boolean bSaveAfterExpanding = false;
                    // Saving is only considered for a non-empty name; a null name passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(szFileName)) {
                        bSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String szFiles[] = resources.getStringArray(nFilesResId);
                                    String szTitles[] = resources.getStringArray(nTitlesResId);
                                    String szDescriptions[] = resources.getStringArray(nDescriptionsResId);
                                    String szTrackTypes[] = resources.getStringArray(nTrackTypesResId);

                                    // The builder constructor takes only id and title, so the
                                    // remaining metadata is copied from the source playlist.
                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = expander.addTracks(szFiles, szTitles, szDescriptions, szTrackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the builder during addTracks or build takes precedence
                    // over its result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, szPlaylistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent   expandIntent = new Intent();
                                expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one before the
                                // broadcast goes out.
                                loadedPlaylist = expandedPlaylist;     // Hopefully this is atomic.
                                expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                broadcastManager.sendBroadcast(expandIntent);
                            }
                            if (bSaveAfterExpanding) {
                                // Saving overwrites EXPANDED with SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, szFileName); // Can override status.
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, szPlaylistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds under the file name from the intent; a null
                // playlist or name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a running expander and
                // any loader that is not saving.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

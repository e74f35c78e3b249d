/*
 * Runs playlist work on one background thread, one queued intent at a time: it loads a playlist
 * from a file, expands the current playlist with tracks taken from string-array resources, and
 * saves a playlist to a file. Each step records a status both in a field and in SharedPreferences
 * under "STATUS", so other components can query it through readStatus and the is* helpers, and it
 * reports results as local broadcasts. The static currentPlaylist is set by a successful load or
 * expand and read by expand and save, so those two need an earlier load or a call to
 * setCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which
 * flags the running loader or builder.
 */
package com.mivorio.dev665279.app990113;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio259140_PlaylistManager extends IntentService {
	// Intent Action constants
	private static final String PREFIX = "com.mivorio.dev665279.app990113.Radio259140.PlaylistManager";
    /**
     * Matched against the intent action in onHandleIntent; ACTION_CANCEL is acted on earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    // Intent broadcast constants
	private static final String BROADCAST_PREFIX = PREFIX + ".broadcast";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them;
	 * every one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";

    // Intent extras constants
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app990113.PlaylistManager.extra";
    /**
     * Keys are read from incoming intents, and FILENAME, PLAYLIST_ID and STATUS are also written
     * into outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
    /**
     * Maximum allowed age of the loaded file; a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a cancel request; it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel the work that is running; during a save, loader
	 * holds the saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

    public Radio259140_PlaylistManager() {
        super("Radio259140_PlaylistManager");
    }

	public static String getKeyPrefix() {
		return PREFIX + ".";
	}

	/**
	 * The stored string always comes from name() in setStatus, so valueOf gets a valid constant
	 * name back; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFIX,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand may save afterwards in the
	 * same request.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the manager exists when a broadcast is
		// sent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancels any loader or builder work still in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isStarted() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		// Null intents are ignored.
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
        	// reads parameters
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the file may be at most one day old.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // A missing or empty filename fails at once; broadcastError leaves out the filename
            // extra when it is null.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            
            Playlist loadedPlaylist =
            	loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation overrides whatever status loadPlaylist set; the builder check also
			// catches a builder left over from an earlier cancelled expand.
			if (cancelled || 
				(loader != null && loader.isCancelled()) ||
				(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
            
			// A null result covers the stale, not-found and I/O error cases, and a loader that
			// failed without throwing, which leaves the status at LOADING; the STATUS extra tells
			// receivers which case it was.
			if (loadedPlaylist == null) {
				// Broadcast that the playlist could not be loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			} else {
                if (loadedPlaylist != null) {
                	// Let interested parties know the playlist has been loaded            
                	// Broadcast that the playlist has been loaded
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	// Replaced only on success; the status stays FRESH, as loadPlaylist set it.
                	currentPlaylist = loadedPlaylist;
                	
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                	broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
        	// reads parameters
            Playlist sourcePlaylist = getCurrentPlaylist();
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when its extra is absent.
            final int resourceFilesId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int resourceTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int resourceDescriptionsId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int resourceTrackTypesId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // Saving afterwards is allowed unless the filename is empty; a null filename passes
            // this test, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                        : false;

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
			} else {
				if (sourcePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						
						// A new builder replaces any earlier one, so a cancel request reaches the
						// build that is running now.
						builder = new Playlist.PlaylistBuilder(
							sourcePlaylist.id, sourcePlaylist.title);
						if (builder != null) {
                            final String[] fileArray =
                                    resources.getStringArray(resourceFilesId);
							final String[] titleArray =
								resources.getStringArray(resourceTitlesId);
							final String[] descriptionArray =
								resources.getStringArray(resourceDescriptionsId);
							final String[] trackTypeArray =
								resources.getStringArray(resourceTrackTypesId);
                            // Copies properties from original playlist to expanded one
							builder.author = sourcePlaylist.author;
							builder.imageUrl = sourcePlaylist.imageUrl;
							builder.description = sourcePlaylist.description;
							builder.category = sourcePlaylist.category;
							expandedPlaylist = builder.addTracks(fileArray, titleArray, 
								descriptionArray, trackTypeArray).build();
						}
					}
				}
			}
			// Cancellation is checked before the null result, so a cancelled build is reported as
			// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
			} else if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
			} else {
                if (expandedPlaylist != null) {
                	setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast is sent and before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                	
                    // Let interested parties know the playlist has been expanded
                	
                	// Broadcast that the playlist has been expanded
                	Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_EXPANDED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	currentPlaylist = expandedPlaylist;
                	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                		expandedPlaylist.id);
                	broadcastManager.sendBroadcast(broadcastIntent);
                }
                
				// Saves on this same thread, so the status goes from EXPANDED to SAVING, then to
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
                    return;
				}
			}
		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the shared playlist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlistToSave = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, filename);
		} else if (ACTION_CANCEL.equals(action)) {

		}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel is handled here because onHandleIntent runs intents in order, so a queued
		// cancel would arrive only after the work finished; the intent still goes to super and
		// reaches the empty ACTION_CANCEL branch.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	        if (loader != null) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
			if (builder != null) {
				builder.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
    }

	private Playlist loadPlaylist(final String filename,
		final long allowStaleMaxAgeMilliseconds) {

		// Stored in the field before load runs, so a cancel on the main thread can reach it.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		Playlist loadedPlaylist = null;
		try {
            // The time is taken before loading, so the load's own duration does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {

				// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, age exceeds the limit, so the status becomes STALE and null is returned; a
				// timestamp in the future gives a negative age and is also rejected.
				final long age = now - loader.timestamp;
                
                // Reject cached data older than the allowed maximum age
				if (allowStaleMaxAgeMilliseconds > 0) {
					if (age < 0 || age > allowStaleMaxAgeMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
                
                loadedPlaylist = loader.readPlaylist(this);
                
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
			}
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException, which it extends, so a missing file is reported as
			// NOT_FOUND rather than as a general I/O error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return loadedPlaylist;
	}
	
	/**
	 * Saves the {@link Playlist} to a file specified.
	 * 
	 * @param playlist Playlist to save
	 */
	private void savePlaylist(final Playlist playlist,
		final String filename) {
		
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING.
        boolean allParamsValid = playlist != null && filename != null && !"".equals(filename);

        if (allParamsValid) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which keeps onDestroy from flagging this write while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached both for invalid parameters and after an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    private void broadcastPlaylistSaved(final String filename) {
        // Broadcast that the playlist has been saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * STATUS is read from the field, so callers set the status before they broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast that an error occurred
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String keyName, PlaylistStatus newStatusValue) {
        SharedPreferences prefs = getSharedPreferences(PREFIX,
            Context.MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
                editor.putString(keyName, newStatusValue.name());
                // commit writes synchronously, so the persisted status is in place before the
                // broadcast that follows it.
                editor.commit();
        	}
        }
    }

	private void setStatus(PlaylistStatus newValue) {
		this.status = newValue;
		// The field and the stored preference are updated together, so readStatus in other
		// components matches this instance.
		saveStatus("STATUS", newValue);
	}

	static Intent createLoadIntent(Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio259140_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}

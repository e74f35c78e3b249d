/*
 * Shows one station playlist in a list with play, pause and stop controls, and drives playback and
 * track caching through two bound services: AudioService plays, AudioCacheService keeps downloads.
 * The playlist is either built straight from resource arrays or, when expandable, loaded and
 * expanded by the Radio259141_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist and a refreshed list. Player state comes back
 * the same way through AudioServiceReceiver, and CacheSyncTask matches each row's cache status
 * against files on disk and the service's current track. onStart binds the services and registers
 * the receivers, and onStop releases all of it, so service fields are null outside that window.
 * Context menu actions for ringtones pass through a two-step permission flow, and track info goes
 * through a progress dialog and a background metadata task.
 */
package com.mivorio.dev665279.app990113;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so all user actions arrive in this class.
 */
public class Radio259141 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;

	private AudioCacheController playlistLoader;
	/**
	 * At most one sync task is kept here; syncCache cancels the previous one before starting
	 * another, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Url of a live stream whose info lookup is to be skipped; it is saved and restored under the
	 * "LastBad7Html" key and checked through differsFromLastBadHtml.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it decides whether onStop saves the playlist file and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification; the first point where both
	 * a playlist and a bound service exist then starts track 0 and clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * refreshNeeded keeps the refresh item in the options menu; progressWhenReady records a
	 * request to show the refresh progress made before the menu existed.
	 */
	private boolean refreshNeeded, progressWhenReady;

	private MenuItem refreshMenuItem;

	/**
	 * Menu group (1 to 3) and row carried across a permission round trip; -1 in either means no
	 * request is pending.
	 */
	private int pendingPermType = -1;
	private int pendingPermIndex = -1;
	private StreamType streamType = StreamType.STREAM;

	private Toast toast = null;

	private View trackInfoView;
	/**
	 * Index of this screen from ActivityIds, used to name the station in share text when no track
	 * text is available.
	 */
	int fallbackStationId = -1;
	/**
	 * Track info dialog state; these fields are written to the saved state so the dialog and its
	 * scroll position survive a rotation.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	String trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;

	private int toolbarColor;
	/**
	 * Defaults used until applyToolbarColor runs; toolbarTextColorAlt gets a blend with the
	 * toolbar theme color.
	 */
	private int toolbarTextColor = 0xDFFFFFFF, toolbarTextColorAlt = 0xDFFFFFFF;

	/**
	 * Last text put in the title view; saved with the instance state and shown again in onCreate.
	 */
	private String statusText;

	/**
	 * audioBound is true between the connection callback and onStop; bindRequested stops onStart
	 * from issuing a second bind while the first is still connecting.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private AudioService audioService;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private boolean blinkState = false;

	/**
	 * Created when the activity is constructed, so posts to it run on the main thread;
	 * showTrackInfo relies on this.
	 */
	private final Handler mainHandler = new Handler();

	private int lastRotation = -1;

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" check passes for
	 * this activity.
	 */
	private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return materialChecker.check(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio259141_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Joins title with artist, album and year in brackets, for example title "Song", artist "A",
	 * year "1999" and no album give "Song (A, 1999)"; a stream also gets its url after a space.
	 * With no title the url alone is used, and the result is always passed through the
	 * listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += artist;
						if (hasAlbum) {
							itemTitle += ", " + album;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum) {
						itemTitle += album;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					}
					else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ')';
				}
				if (item.isStream()) {
					if (itemTitle.length() > 0) {
						itemTitle += ' ';
					}
					itemTitle += item.url;
				}
				nowPlaying = itemTitle;
			}
			else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * A null url counts as not differing, so no lookup is made for it.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs the cache service bound, since the service turns the stored file name into a full
	 * path.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getCachedFilePath(fileName)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and service fields directly;
	 * its Boolean result tells onPostExecute whether any row status changed and the list must be
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio259141 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changes = false;
			Playlist playlist = activity.playlist;
			// Nothing is checked until both the playlist and the cache service are present; the
			// task is started again when the cache service connects.
			if (playlist != null && activity.audioCacheService != null) {
				// Both loops count a cached file as present only while cellular is on, so with
				// cellular off every saved item is marked unsaved and every downloaded one is
				// reset to NONE.
				boolean cellOn = NetworkState.isCellularOn();
				boolean wifiOn = NetworkState.isWifiOn();
				if (activity.audioService != null) {
					// When the service plays another list, nowPlaying is the empty item, so no row
					// matches it and all playing statuses below are cleared.
					boolean playing = activity.playlist.sameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked once per row, so a cancel from syncCache or onStop stops the
						// walk at the next item.
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.url;
							boolean samePlaying = item.isSameAs(nowPlaying);
							// Only urls the cache service already knows get their status
							// reconciled; the current-track status below is written for any row.
							if (activity.audioCacheService.isAvailable(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								// A saved item whose file no longer exists is marked unsaved.
								if (cacheItem.cached) {
									boolean pathValid = cellOn && activity.cacheFileExists(cacheItem.filePath);
									if (pathValid == false) {
										activity.audioCacheService.setSaved(uriString, false);
										changes = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean pathValid = cellOn && activity.cacheFileExists(cacheItem.filePath);
									if (pathValid) {
										activity.audioCacheService.setSaved(uriString, true);
									}
									else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
									}
									changes = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued downloads start only on wifi, and only for downloadable
								// items that are not live streams.
								if (wifiOn && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && item.source.isLive() == false) {
										activity.audioCacheService.startDownload(item.url);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.PAUSED) {
									// A row still marked playing, streaming or paused that is not
									// the service's current item is set to STOPPED.
									if (playing == false || samePlaying == false) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
										changes = true;
									}
								}
							}
							// The current row takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// the row as it is.
							if (playing && samePlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
									}
									changes = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
									changes = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uriString = item.url;
							if (activity.audioCacheService.isAvailable(uriString)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uriString);
								if (cacheItem.cached) {
									boolean pathValid = cellOn && activity.cacheFileExists(cacheItem.filePath);
									if (pathValid == false) {
										activity.audioCacheService.setSaved(uriString, false);
										changes = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									boolean pathValid = cellOn && activity.cacheFileExists(cacheItem.filePath);
									if (pathValid) {
										activity.audioCacheService.setSaved(uriString, true);
									}
									else {
										activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
									}
									changes = true;
								}
							}
						}
					}
				}
			}
			return changes;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changes = (Boolean)result;
			// A cancelled task skips the redraw, since a newer task will report its own changes.
			if (isCancelled() == false && changes && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fills the dialog fields from an item and optional stream stats; with stats the stream title
	 * follows the item title after a blank line, and the status, listener counts and bitrate form
	 * five lines. Artist, album and year are always cleared, so onPrepareDialog hides those
	 * sections.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastStats stats) {
		String shoutcast;
		if (stats != null && stats != ShoutcastStats.none()) {
			String newLine = System.getProperty("line.separator");
			if (stats.getTitle().length() > 0) {
				trackTitle = item.title + newLine + newLine + stats.getTitle();
			}
			else {
				trackTitle = item.title;
			}
			shoutcast = stats.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			shoutcast += newLine + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
			shoutcast += newLine + getString(R.string.metadata_peak_listeners, stats.peakListeners);
			shoutcast += newLine + getString(R.string.metadata_max_listeners, stats.maxListeners);
			shoutcast += newLine + getString(R.string.metadata_bitrate, stats.bitrate);
		}
		else {
			trackTitle = item.title;
			shoutcast = "";
		}
		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastStats stats) {
		// Cleared before posting. A cancel of the progress dialog in the meantime then finds no
		// task. Dialog work is posted to the handler created with the activity, so this may be
		// called from any thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Removing the progress dialog rather than dismissing it means it is created
					// afresh on the next request, with its cancel listener.
					removeDialog(DIALOG_GET_TRACK_INFO);
					setTrackInfo(item, stats);
					// A fresh result starts at the top; only a restored dialog uses a saved scroll
					// position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Both buttons share fixListener, which tells them apart by the button code it receives.
	 */
	private void showPermissionDialog(String message, final DialogInterface.OnClickListener fixListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, fixListener)
			.setNegativeButton(android.R.string.cancel, fixListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, index valid, item not live,
	 * phone available for the ringtone type; each failure shows a toast and stops. On success
	 * SetRingtoneService gets the item, playlist folder and type, and reports back through
	 * SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist == null) {
				Toast.makeText(Radio259141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			final AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (audioItem == null) {
				Toast.makeText(Radio259141.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			if (audioItem.source.isLive()) {
				Toast
					.makeText(Radio259141.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				return;
			}
			if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast
					.makeText(Radio259141.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(Radio259141.this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
		}
		else {
			Toast
				.makeText(Radio259141.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this activity are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || playlist.isValidIndex(position) == false) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dialog ids passed to showDialog and removeDialog; DIALOG_GET_TRACK_INFO is the progress
	 * dialog whose preparation starts the lookup.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		String event = "Radio";
		return event.toLowerCase() + "_" + "event";
	}

	/**
	 * The track info view is inflated once per dialog creation and kept in trackInfoView so
	 * onPrepareDialog and onSaveInstanceState can reach it. Both closing paths clear
	 * showingTrackInfo so a later rotation does not reopen it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GET_TRACK_INFO:
				ProgressDialog b = new ProgressDialog(this);
				b.setMessage(getString(R.string.getting_track_info));
				b.setIndeterminate(true);
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a lookup runs stops the task and drops the dialog, so a
						// late result has no pending item to show.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				dialog = b;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Context menu group ids; the row position travels in the item id, so each group is one action
	 * for any row.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_RESUME = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET = 18;
	private static final int GROUP_DELETE_CACHE = 19;

	/**
	 * A missing telephony service counts as having phone service; only a reported PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// An item id of -1 does not come from this class's context menu, so it goes to the
		// superclass.
		int track = item.getItemId();
		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Showing the progress dialog is what starts the lookup, because onPrepareDialog reads
		// pendingTrackInfoItem and launches the task.
		if (groupId == GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem itemTrackInfo = playlist.getItem(track);
				if (itemTrackInfo != null) {
					pendingTrackInfoItem = itemTrackInfo;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		switch (groupId) {

			// On API 23 and up the system settings write permission is asked for first;
			// setRingtoneWithPermission then handles the storage permission.
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(GROUP_RINGTONE, track);
					}
					else {
						requestWriteSettingsPermission(GROUP_RINGTONE, track);
					}
				}
				return true;

			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(GROUP_NOTIFICATION, track);
					}
					else {
						requestWriteSettingsPermission(GROUP_NOTIFICATION, track);
					}
				}
				return true;

			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(GROUP_ALARM, track);
					}
					else {
						requestWriteSettingsPermission(GROUP_ALARM, track);
					}
				}
				return true;

			// The share text is built from the item itself, not from what the service is playing;
			// an empty result falls back to the station name.
			case GROUP_SHARE: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(track);
							if (audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ActivityIds.getName(Radio259141.this, fallbackStationId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast
									.makeText(Radio259141.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast
								.makeText(Radio259141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				}
				return true;

			// Starts a download whose completion sends autoPlayIntent back to AudioService, which
			// then plays this row; the intent carries a load intent so the service can reload this
			// activity's playlist file.
			case GROUP_DOWNLOAD_AND_PLAY: {
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLive() == false) {
							// Each PendingIntent gets its own request code from RequestCodes,
							// because PendingIntents with equal request codes and matching intents
							// are shared and would lose their differing extras.
							int requestCode = RequestCodes.next();
							String title = audioItem.title;
							Intent playIntent, loadIntent;
							playIntent = new Intent("com.mivorio.dev665279.app990113.audio.action.PLAY", null, Radio259141.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", track);
							playIntent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_MANAGER_PREFIX", Radio259141_PlaylistManager.getActionPrefix());
							if (title != null && title.isEmpty() == false) {
								playIntent.putExtra("com.mivorio.dev665279.app990113.extra.TITLE", title);
							}
							loadIntent = Radio259141_PlaylistManager.newLoadIntent(Radio259141.this, "Radio259141_playlist.json");
							playIntent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio259141.this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(Radio259141.this, requestCode, playIntent, 0);
							if (autoPlayIntent != null) {
								// A bound cache service is called directly; otherwise the same
								// request goes to it as a started-service intent with the url,
								// autoplay flag and play intent as extras.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url, false, true, autoPlayIntent);
								}
								else {
									Intent i = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);
									i.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(i);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast
									.makeText(Radio259141.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				return true;

			case GROUP_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null && audioItem.isDownloadable() && audioItem.source.isLive() == false) {
							// Without a bound cache service the download is sent as a
							// started-service intent with autoplay off.
							if (audioCacheService == null) {
								Intent i = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);
								i.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", false);
								startService(i);
							}
							else {
								audioCacheService.startDownload(audioItem.url);
							}
						}
					}
				}
				return true;

			case GROUP_CANCEL_DOWNLOAD: {
					// Cancelling needs the bound cache service; with none the action does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				return true;

			case GROUP_PLAY:
			case GROUP_RESUME: {
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			case GROUP_PAUSE: {
					// Pause and stop act only when this row is the current track of the playlist
					// the service is playing; any other row is ignored.
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
						boolean samePlaying = playingThisPlaylist && playlist.isCurrentIndex(track);
						if (samePlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							final Intent pause = new Intent(audioService.getPauseAction(), null, Radio259141.this, audioService.getClass());
							startService(pause);
						}
					}
				}
				return true;

			case GROUP_STOP: {
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
						boolean samePlaying = playingThisPlaylist && playlist.isCurrentIndex(track);
						if (samePlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							final Intent stop = new Intent(audioService.getStopAction(), null, Radio259141.this, audioService.getClass());
							startService(stop);
						}
					}
				}
				return true;

			case GROUP_RESET: {
					if (audioService != null && playlist != null) {
						boolean playingThisPlaylist = playlist.sameAs(audioService.getPlaylist());
						boolean samePlaying = playingThisPlaylist && playlist.isCurrentIndex(track);
						boolean updatedAdapter = false;
						// Reset sets the saved progress to 0 by url. The current track is
						// stopped first, but only when it is the one being reset.
						if (samePlaying) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(track), 0);
							}
							updatedAdapter = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUrl(track), 0);
							updatedAdapter = true;
						}
						if (updatedAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				return true;

			// Like download, the delete goes straight to the bound service or is sent as an intent
			// when none is bound.
			case GROUP_DELETE_CACHE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(track);
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent i = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);
								startService(i);
							}
							else {
								audioCacheService.deleteCache(audioItem.url);
							}
						}
					}
				}
				return true;

			default:
				break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The refresh item is kept only when refreshNeeded is set; its reference is stored so
	 * showRefreshAction can expand it later, and a request made before the menu existed is applied
	 * here through progressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Request code for the system settings screen; onActivityResult matches it.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Stores the pending action, then asks the user. OK opens the system screen for this package
	 * and the result comes to onActivityResult; Cancel, any other button or a dismiss clears the
	 * pending action.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermType = type;
		pendingPermIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev665279.app990113"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermType = -1;
						pendingPermIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermType = -1;
				pendingPermIndex = -1;
			}
		});
	}

	/**
	 * Uses the menu group id (1, 2 or 3) as the permission request code, so
	 * onRequestPermissionsResult can map the answer back to a ringtone type. With the permission
	 * already granted the ringtone is set at once and the pending action is cleared.
	 */
	private void setRingtoneWithPermission(final int type, final int index) {

		pendingPermType = type;
		pendingPermIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio259141.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio259141.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermType still equals type here, as it was set at the top
								// of this method.
								ActivityCompat.requestPermissions(Radio259141.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermType = -1;
								pendingPermIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermType = -1;
						pendingPermIndex = -1;
					}
				});
			}
			else
			{
				// No need to show explanation - just request the permission.
				ActivityCompat.requestPermissions(Radio259141.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission granted - OK to save
			switch (type) {
			case GROUP_RINGTONE:
				setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case GROUP_NOTIFICATION:
				setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case GROUP_ALARM:
				setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermType = -1;
			pendingPermIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Dispatch is by request code, which is the menu group; the row comes from
		// pendingPermIndex. The pending action is cleared afterwards in every case, including
		// codes handled by the superclass.
		switch (requestCode) {
		case GROUP_RINGTONE: {
			// If request is canceled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermIndex, RingtoneManager.TYPE_RINGTONE);
			}
		}
		break;
		case GROUP_NOTIFICATION: {
			// If request is canceled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		break;
		case GROUP_ALARM: {
			// If request is canceled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingPermIndex, RingtoneManager.TYPE_ALARM);
			}
		}
		break;
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		}
		pendingPermType = -1;
		pendingPermIndex = -1;
	}

	/**
	 * Before API 23 there is no separate grant, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	// A text color of -1 means: take it from the toolbar theme.
	private void applyToolbarColor(int textColor) {
		// When the theme has no toolbar theme attribute the previous toolbarTextColor is kept.
		if (textColor == -1) {
			int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeAttrs.toColor(ThemeAttrs.resolveTheme(this, theme));
				toolbarTextColor = textColor;
			}
		}
		else {
			toolbarTextColor = textColor;
		}
		// The alternate color starts equal to the main one and becomes a blend only when a toolbar
		// theme resolves.
		toolbarTextColorAlt = toolbarTextColor;
		int theme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTextColorAlt = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, theme), toolbarTextColor);
		}

		// Play, pause and stop icons and both text views take the same color; any view missing
		// from the layout is skipped.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(toolbarTextColor);
		}

		v = (ImageView)findViewById(R.id.stop);
		if (v != null) {
			v.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A background of -1 keeps the current toolbar color; the text color is still applied.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio259141_activity_title);

		// The control bar is a ViewStub inflated with radio_controls; a null result hides the
		// stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of taking
			// the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, then gets this activity as click
		// listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackStationId == -1) {
			fallbackStationId = ActivityIds.getIndex(this);
		}

		boolean showing;
		// A restored lookup that was still pending counts as showing, which below turns the
		// playlist load's maximum age to 0.
		if (icicle != null) {
			showing = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showing;
			lastBadHtml = icicle.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				showing = true;
			}
			trackTitle = icicle.getString("TrackInfoTitle");
			trackAlbum = icicle.getString("TrackInfoAlbum");
			trackArtist = icicle.getString("TrackInfoArtist");
			trackYear = icicle.getString("TrackInfoYear");
			trackShoutcast = icicle.getString("TrackInfoShoutcast");
			trackDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showing = false;
		}
		Intent i = getIntent();
		boolean fromNotification = false;
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			fromNotification = i.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is armed only on a fresh launch, not after a rotation and not when opened from
		// the notification.
		autoPlayPending = icicle == null && fromNotification == false;
		// If the manager is idle, an expandable playlist is requested with a maximum age of
		// 86,400,000 ms (24 hours), or 0 while a track info dialog is showing or pending; a fixed
		// playlist is built here from the resource arrays and shown at once.
		if (!Radio259141_PlaylistManager.isLoading(Radio259141.this)) {
			playlistExpandable = Playlist.isExpandable(Radio259141.this, R.array.Radio259141_track_types, R.array.Radio259141_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistWithMaxAge(!showingTrackInfo && !showing ? 24 * 60 * 60 * 1000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Radio259141/radio_playlist_990113_665279_259141";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio259141_track_files, R.array.Radio259141_track_titles, R.array.Radio259141_track_descriptions, R.array.Radio259141_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is still loading, its broadcast delivers the playlist later; the
			// flags are recomputed only on a fresh start, since a restored state already holds
			// them.
			if (icicle == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(Radio259141.this, R.array.Radio259141_track_types, R.array.Radio259141_track_files);
			}
			if (Radio259141_PlaylistManager.isExpanding(Radio259141.this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarColor take the text color from the toolbar theme.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The playlist is handed to the manager through its static setter before the save intent
	 * starts, since the intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.action.SAVE", null, Radio259141.this, Radio259141_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259141_playlist.json");
		Radio259141_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * Updates the time text, and the seek bar when there is one, then reposts itself every 1000 ms
	 * while the service is playing; once playback stops, the next run does not repost and the
	 * updates end.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position == -1) {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position == -1) {
						setCurrentTimeText("0:00");
					}
					else {
						setCurrentTimeText(formatTime(position));
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog's scroll position is read only while it is showing; otherwise the last stored
	 * value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View panel = trackInfoView.findViewById(R.id.scrollview);
			if (panel != null) {
				trackInfoScrollY = panel.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Only manager-backed playlists react here: an EXPANDED status expands again, and SAVED
	 * reloads the file if it is less than 24 hours old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Radio259141_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Track to play once the service connects, read from the "AutoPlayTrack" intent extra; -1
	 * means none, and it is reset after one use.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onStart() {
		super.onStart();
		// Read again on every start, so a preference change takes effect after returning to the
		// activity.
		streamType = PodcastPreferences.getStreamType(this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev665279.app990113.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, since onStop always unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// all three, so every start registers each once.
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev665279.app990113.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev665279.app990113.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev665279.app990113.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev665279.app990113.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev665279.app990113.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev665279.app990113.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		// Returns at once if the audio service is not yet connected; the connection callback calls
		// it again.
		updatePlaybackState();
	}

	private static final String listIndexKey = "listIndex";
	private static final String playerStateKey = "playerState";
	private static final String currentTrackKey = "currentTrack";

	/**
	 * Player modes go to a named shared file, while the list scroll position uses the activity's
	 * own preferences.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev665279.app990113.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * playlist state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt(listIndexKey, position);
					if (playlist != null) {
						ed.putString(playerStateKey, playlist.state.name());
						ed.putInt(currentTrackKey, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt(listIndexKey, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible, which makes it blink while
	 * playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Leaves the time visible, so a stop during an invisible phase does not hide it.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service, so the activity calls it directly
			// rather than through intents.
			audioService = (AudioService) ((ServiceBinder)service).reference.get();
			audioBound = true;
			updatePlaybackState();
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays the same list, the activity adopts the
					// service's instance so both share one current index; a service with no list
					// or an empty one is given this activity's list.
					if (playlist.sameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track from the launch intent wins over the pending start at track 0,
				// and both flags are cleared.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			audioBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).reference.get();
			cacheBound = true;
			// Switches the service to the shared cache file and merges in this activity's own
			// cache file, then reconciles row statuses.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio259141_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			playlistLoader = null;
		}
	};

	private void syncCache() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Before the options menu exists there is no item to expand, so the request is kept in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager loads the saved file if it is no older than the given age and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the receiver expand instead.
	 */
	private void loadPlaylistWithMaxAge(long age) {
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.action.LOAD", null, Radio259141.this, Radio259141_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259141_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's key, modes and id; the
	 * manager fills it from the resource arrays, saves it, and broadcasts PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio259141_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio259141.this);
		builder.key = "Radio259141/radio_playlist_990113_665279_259141";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio259141_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259141_track_files);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259141_track_titles);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259141_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259141_track_types);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259141_playlist.json");
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores
	 * scroll and resyncs the cache. Auto-play starts only if the service is stopped, or paused on
	 * a different list; an explicit track is consumed even when it does not play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter listAdapter = new PlaylistAdapter(Radio259141.this, Radio259141.this, Radio259141.this, playlist, R.layout.audio_list_row_radio259141);
			recyclerView.setAdapter(listAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		syncCache();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && sameList == false) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					// Without a pending auto-play there is nothing to do, and the flag stays as it
					// is.
					return;
				}
				boolean sameList = playlist.sameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && sameList == false) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Takes the play mode from the current playlist, then from the service, and falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause so restoreListPosition can scroll back after a reload.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Each of the artist, album, year, stats and description sections shows its heading,
			// underline and text only when its text is non-empty, and hides all three otherwise.
			case DIALOG_TRACK_INFO: {
					if (showingTrackInfo && trackInfoView != null) {
						TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (title != null) {
							String titleText = trackTitle;
							if (titleText == null || titleText.length() == 0) {
								titleText = getString(R.string.track_has_no_title);
							}
							title.setText(titleText);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View underline = trackInfoView.findViewById(R.id.artist_line);
						title = (TextView)trackInfoView.findViewById(R.id.artist_text);
						String desc = trackArtist;
						if (desc != null && desc.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (title != null) {
								title.setText(desc);
								title.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (title != null) {
								title.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						underline = trackInfoView.findViewById(R.id.album_line);
						title = (TextView)trackInfoView.findViewById(R.id.album_text);
						desc = trackAlbum;
						if (desc != null && desc.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (title != null) {
								title.setText(desc);
								title.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (title != null) {
								title.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						underline = trackInfoView.findViewById(R.id.year_line);
						title = (TextView)trackInfoView.findViewById(R.id.year_text);
						desc = trackYear;
						if (desc != null && desc.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (title != null) {
								title.setText(desc);
								title.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (title != null) {
								title.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						underline = trackInfoView.findViewById(R.id.shoutcast_line);
						title = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						desc = trackShoutcast;
						if (desc != null && desc.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (title != null) {
								title.setText(desc);
								title.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (title != null) {
								title.setVisibility(View.GONE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						underline = trackInfoView.findViewById(R.id.description_line);
						title = (TextView)trackInfoView.findViewById(R.id.description_text);
						desc = trackDescription;
						if (desc != null && desc.length() > 0) {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (underline != null) {
								underline.setVisibility(View.VISIBLE);
							}
							if (title != null) {
								title.setText(desc);
								title.setVisibility(View.VISIBLE);
								final ScrollView panel = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (panel != null) {
									// The scroll is posted so it runs after layout, when the
									// description height is known.
									panel.post(new Runnable() {
										@Override
										public void run() {
											panel.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (underline != null) {
								underline.setVisibility(View.GONE);
							}
							if (title != null) {
								title.setVisibility(View.GONE);
							}
						}
					}
				}
			break;
			// The lookup starts each time this dialog is prepared. A live stream is queried unless
			// its url matches lastBadHtml, in which case the info is shown at once without stats;
			// other items read metadata from the asset or the url, and results go to a listener
			// built with this activity and the item.
			case DIALOG_GET_TRACK_INFO: {
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						boolean doGetTrackInfo = differsFromLastBadHtml(item.url);
						if (doGetTrackInfo) {
							pendingTrackInfoItem = item;
							StreamInfoTask task = new StreamInfoTask(new Radio259141_StatsListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] { item.url });
						}
						else {
							showTrackInfo(item, ShoutcastStats.none());
						}
					}
					else {
						pendingTrackInfoItem = item;
						MetadataTask.Listener handler = new Radio259141_MetadataListener(this, item);
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(handler);
							trackInfoTask = task;
							try {
								String filePathAssets = item.url;
								String assetSubFolder = playlist.folder;
								// A playlist folder is put in front of the asset path, for example
								// folder "music" and url "a.mp3" give "music/a.mp3".
								if (assetSubFolder != null && !"".equals(assetSubFolder)) {
									filePathAssets = assetSubFolder + "/" + filePathAssets;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filePathAssets) });
							}
							catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Radio259141_ItemInfoFallback(this, item));
								}
							}
						}
						else {
							UrlMetadataTask task = new UrlMetadataTask(handler);
							trackInfoTask = task;
							task.execute(new String[] { item.url });
						}
					}
				}
				else {
					// Nothing is pending, so the progress dialog is closed and the failure is
					// reported.
					if (mainHandler != null) {
						mainHandler.post(new Radio259141_TrackInfoFailure(this));
					}
				}
			}
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Sets the playlist index, gives the service this playlist and sends a play intent with the
	 * index. If the service is not yet bound, the same intent is used to bind it.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent i = new Intent(audioService.getPlayAction(), null, Radio259141.this, audioService.getClass());
			i.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", position);
			startService(i);
			// Clearing the cached view makes updatePlaybackState write the new title, since it
			// sets the title only when no view is cached.
			trackTitleView = null;

			if (audioBound == false) {
				bindRequested = true;
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackState();
			}
		}
	}

	private void setTrackTitle(String text) {
		// Kept in statusText so the title is written to the saved state and restored in onCreate.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	public void onItemClick(int pos) {
		if (pos < 0) {
			return;
		}
		playTrackAt(pos);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system settings screen: if writing is now allowed the pending action
		// resumes, which then checks the storage permission; otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermType != -1 && pendingPermIndex != -1) {
					setRingtoneWithPermission(pendingPermType, pendingPermIndex);
				}
			}
			else {
				pendingPermType = -1;
				pendingPermIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Broadcast receiver to update the player controls and list adapter
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message = null;
			// Broadcasts about a playlist other than this activity's are ignored.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev665279.app990113.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
				switch (s) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopping clears the title, except when it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The rows' cache and playing status follow the new state.
				syncCache();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev665279.app990113.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev665279.app990113.extra.SEEK_POSITION", 0);
					setCurrentTimeText(formatTime(position));
				}
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track message; while the service is stopped, a text
				// other than that message is replaced by an empty title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.ERROR".equals(action)) {
				message = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	// Broadcast receiver for audio cache events; it does not react to them
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Broadcast receiver to confirm set ringtone
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app990113.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	// Moves the service's current track over to a newly loaded copy of the playlist
	private void syncServicePlaylist(Playlist newList) {
		// When the service's list is another object, the new list is adopted only if sameAs treats
		// it as the same list; the current index is then carried over, or found again by searching
		// for the service's current item and then its url, for example an item at index 5 found at
		// 3 after reload sets index 3.
		if (audioService != null && newList != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.initialize();
				if (servicePlaylist.isSame(playlist) == false) {
					if (servicePlaylist.sameAs(newList) == false) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem()) == false) {
						AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							position = newList.indexOf(nowPlaying);
							if (position == -1) {
								position = newList.indexOf(nowPlaying.url);
							}
						}
						else {
							position = -1;
						}
					}
					if (newList.isValidIndex(position)) {
						newList.setCurrentIndex(position);
					}
				}
				// The new list takes the service's state, and the service plays from the new list
				// from then on.
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	// Broadcast receiver to take over playlists loaded or expanded by the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced: true when the service has no list or plays
				// the list this activity had.
				boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				// The new list keeps the old list's repeat mode and gets its play mode from
				// getPlaylistMode, which reads the list being replaced.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffled = getPlaylistMode();
				Playlist newList = Radio259141_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					// A loaded list keeps the repeat mode of the list it replaces (off when there is
					// none), and it takes its play mode from getPlaylistMode.
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffled;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded list is written back at once, which renews the file the age check
					// reads.
					savePlaylistFile();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file leads to a full expansion from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean match = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameAs(playlist));
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffled = getPlaylistMode();
				Playlist newList = Radio259141_PlaylistManager.getLoadedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffled;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (match) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress ends whether or not a playlist came with the broadcast.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev665279.app990113.Radio259141.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// error changes the screen, by ending the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
						break;
						default:
					}
				}
			}
		}
	}

	/**
	 * The pause button shows only while playing this activity's list, and the play button shows in
	 * every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean nowPlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (nowPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (nowPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updatePlaybackState() {
		if (audioService == null) {
			return;
		}
		if (!isPlayingCurrentPlaylist()) {
			return;
		}
		// The title is written only when no title view is cached yet, so an existing title is not
		// overwritten here.
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getCurrentTitle());
			}
			int position = audioService.getPosition();
			if (position == -1) {
				setCurrentTimeText("0:00");
			}
			else {
				setCurrentTimeText(TimeFormatter.format(position));
			}
			if (audioService.isPlaying() && currentTimeView != null) {
				// Starts the progress updates; the runnable keeps reposting itself while playing.
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		}
		else {
			setCurrentTimeText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	public void onStop() {
		super.onStop();
		// A manager-backed playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio259141_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested is reset together with audioBound, so onStart binds again. A bind still
		// connecting, or one whose service disconnected, is released too.
		if (audioBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioBound = false;
			bindRequested = false;
		}
		// The cache service is unbound on every stop to match the unconditional bind in onStart,
		// and its field is cleared so no code calls it while unbound.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent i = new Intent(audioService.getPlayAction(), null, Radio259141.this, audioService.getClass());
						// Play starts the playlist's current index, or index 0 when there is no
						// playlist.
						i.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						i.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);
						startService(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
				break;
				case R.id.pause:
					if (audioService != null) {
						final Intent pause = new Intent(audioService.getPauseAction(), null, Radio259141.this, audioService.getClass());
						startService(pause);
					}
				break;
				case R.id.stop:
					if (audioService != null) {
						final Intent stop = new Intent(audioService.getStopAction(), null, Radio259141.this, audioService.getClass());
						startService(stop);
					}
				break;
				// Previous and next go to the service only when it plays this list; otherwise only
				// the local current index moves and the list is redrawn.
				case R.id.prev:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, Radio259141.this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast
							.makeText(Radio259141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Radio259141.this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast
							.makeText(Radio259141.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode current = getPlaylistMode();
					if (current == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with OFF assumed when
					// there is no playlist.
					Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (current) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The mode goes onto both this playlist and the service's, which may be different objects, and
	 * is stored under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service gets the mode through its setter, this playlist directly, and the value is
	 * stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the reloaded list can return
				// to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share: {
					// Share text comes from the service's current title when it has a track, with
					// a stream's url added; otherwise from this playlist's current item, and
					// finally from the station name.
					String nowPlaying = "";
					if (audioService != null && audioService.hasCurrentTrack()) {
						String newMeta = audioService.getCurrentTitle();
						if (newMeta != null && newMeta.length() > 0 && !newMeta.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, newMeta);
						}
						AudioItem nowItem = audioService.getCurrentItem();
						if (nowItem != null && nowItem.isStream()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += nowItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = buildNowPlayingText(playlist.getCurrent());
					}
					if (nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.listening_to, ActivityIds.getName(Radio259141.this, fallbackStationId));
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
					startActivity(intent);
				}
				result = true;
				break;
			// The shuffle items leave result false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stop = new Intent(audioService.getStopAction(), null, Radio259141.this, audioService.getClass());
					startService(stop);
				}
				result = true;
				break;
			default:
				break;
		}
		// The superclass sees the item only when no case here handled it.
		return result || super.onOptionsItemSelected(item);
	}

}

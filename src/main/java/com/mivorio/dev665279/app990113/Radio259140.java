/*
 * Shows a radio playlist as a RecyclerView list with play, pause and stop controls, and binds to
 * AudioService for playback and to AudioCacheService for per-track cache state. onCreate either
 * asks Radio259140_PlaylistManager to load or expand the playlist, or builds it straight from
 * resource arrays. Loaded or expanded lists come back as local broadcasts to
 * PlaylistManagerReceiver, which reconciles them with the service's list and redraws the rows.
 * onStart binds both services and registers three receivers, and onStop releases them and saves
 * the playlist. The playlist, the bound services and the pending request and track-info fields are
 * shared by the playback controls, the context menu actions, the track-info dialogs and the
 * ringtone permission chain.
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
import android.support.v4.content.ContextCompat;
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
 * The activity is its own click, item-click and context-menu listener, so refreshList can pass it
 * three times when it builds the PlaylistAdapter, and every row event comes back to onItemClick or
 * onCreateContextMenu here.
 */
public class Radio259140 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about "material".
     */
    private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();

    /**
     * Stays -1 until onCreate fills it from ActivityIds.getIndex; both share handlers pass it to
     * ActivityIds.getName when they have no track text of their own.
     */
    int defaultStation = -1;
    /**
     * While a permission dialog or the write-settings screen is open, these hold the request code
     * (1 ringtone, 2 notification, 3 alarm) and the playlist position to apply once access is
     * granted. Despite its name, pendingPermissionType holds the position. -1 in either means
     * nothing is pending, and each cancel, denial or completion puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * The list that the adapter shows; it can be replaced by the service's own instance
     * (onServiceConnected) or by a list delivered from Radio259140_PlaylistManager
     * (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop; the null checks in onStart rely on that to avoid registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync task is kept; syncCache cancels the old one before starting a new one, and
     * onStop cancels and drops it.
     */
    private CacheSyncTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheProgressListener progressListener;
    /**
     * Set in onCreateOptionsMenu only while needRefresh is true; otherwise null, and the refresh
     * spinner state waits in startProgress.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;

    // dialog state
    int trackInfoScrollY;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    private Toast toast = null;
	/**
	 * The text shown by the track-info dialog. It is filled by fillTrackInfo or by the metadata
	 * listener in onPrepareDialog and saved in the instance state together with trackInfoScrollY,
	 * so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle,
        trackInfoAlbum,
        trackInfoArtist,
        trackInfoYear,
        trackInfoShoutcast,
        trackInfoDescription;

    /**
     * The track whose info is being fetched and the task fetching it. The progress dialog's cancel
     * handler cancels pendingTask, and pendingItem is saved in the instance state so the fetch can
     * restart after recreation.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    private int accentColor = 0xdfffffff;
    private int textColor = 0xdfffffff;
    private int barColor;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart tests both so a bind still in progress is not repeated. startProgress
     * remembers that the refresh spinner should start once the menu exists. autoPlayPending asks
     * for track 0 to play once the list and the service are both ready. The ringtone, notification
     * and alarm flags start false and shareAllowed starts true; onCreateContextMenu and
     * onContextItemSelected only offer and run the matching actions while their flag is set.
     */
    private boolean
            serviceBound = false,
            serviceBinding = false,
            cacheBound,
			ringtoneAllowed = false,
			notificationAllowed = false,
			alarmAllowed = false,
            shareAllowed = true,
            shareVisible = true,
            startProgress,
            needRefresh,
            playlistExpandable,
            autoPlayPending,
            retainingConfig;

    /**
     * True while dialog 2 should be on screen; cleared by its OK and cancel handlers, saved across
     * recreation, and onPrepareDialog only fills the dialog while it is set.
     */
    boolean showingTrackInfo;
    private boolean timeBlinkOn = false;

    /**
     * Created with the activity; the dialog steps in showTrackInfo and the track-info listeners
     * are posted through it rather than run inline.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is played
     * once, by refreshList or onServiceConnected, and then reset.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;
    /**
     * Url of the last live stream whose stats came back null or as the none() value; isNewHtml
     * compares against it so that stream is not queried again. Saved in the instance state.
     */
    volatile String
            lastBadHtml;

    /**
     * Runs when the bind from onStart or playTrack completes. It records the service, refreshes
     * the controls, starts blinking if our list is paused, then reconciles the two playlists
     * before any autoplay, so the track index is applied to the list the service really holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder and the service taken from its reference; the
            // audioService null checks below cover a reference that yields null.
            audioService = (AudioService)((ServiceBinder) iBinder).reference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A paused service holding our list makes the elapsed time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused
			) {
                startBlinking();
            }

            // See if we have a list from the service that differs from the list we loaded directly
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds no list or an empty one, so ours is given to it;
                // its list is sameAs ours, so we adopt the service's instance and the activity and
                // service then work on one Playlist object; or it plays some other list, which is
                // left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist - give it the one we loaded directly
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.sameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over the generic request for track
                // 0; either is attempted once here and then cleared, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until onStop
            // or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache service reference must be set before syncCache, because the sync task
            // skips all work while audioCacheService is null.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
            cacheBound = true;

            // Switches to the shared cache file first, then merges this activity's own cache file
            // into it and deletes that file.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio259140_cache.dat");

            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // progressListener is cleared along with the bound flag.
            progressListener = null;
        }
    };

    // Toggles the elapsed time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick shows or hides the elapsed time, and timeBlinkOn records the state for the
            // next tick; stopBlinking forces the view back to VISIBLE so a stop between ticks
            // cannot leave it hidden.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

	/**
	 * Polls the service position and reschedules itself one second later only while the service
	 * reports it is playing, so the loop ends by itself on pause or stop; updateNowPlayingUi
	 * starts it. With a seek bar it moves the bar as well as the text, and without one it only
	 * updates the time text.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null)
			{
                if (seekBar != null)
                {
                    int
                            seekPosition = audioService.getPosition();

                    // A position of -1 means nothing is loaded; the text then reads 0:00 and
                    // setProgress receives the -1 as is.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        // Nothing is playing - so reset seek bar
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Reposted through the seek bar when there is one; the return skips the
                    // text-only branch below.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
				}

                // No seek bar: only the elapsed time text is kept up to date, and the loop is
                // reposted through the time view.
                int
                        seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying())
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
		}
	};

    /**
     * Builds the share line for one item. The title is followed by whichever of artist, album and
     * year are present, in parentheses, joined by ", ". Worked examples: title "Song", artist "A",
     * year "1999", no album gives flags 1|4 = 5 and "Song (A, 1999)"; album "B" and year "2001"
     * only gives flags 6 and "Song (B, 2001)". Stream items also get their url after a space.
     * Without a title the url alone is used, and a null item gives an empty name. The name is
     * always wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String name = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Bit 1 marks an artist, bit 2 an album and bit 4 a year; the branches below read
                // them to place the commas.
                int flags = 0;

                if (artist != null && artist.length() > 0)
                    flags |= 1;

                if (album != null && album.length() > 0)
                    flags |= 2;

                if (year != null && year.length() > 0)
                    flags |= 4;

                if (flags != 0)
                {
                    name = title + " (";
                    if ((flags & 1) != 0)
                    {
                        // Artist is present

                        name += artist;
                        if ((flags & 2) != 0)
                        {
                            name += ", " + album;
                        }
                        if ((flags & 4) != 0)
                        {
                            name += ", " + year;
                        }
                    }
                    else if ((flags & 2) != 0)
                    {
                        // No artist, but album is present

                        name += album;
                        if ((flags & 4) != 0)
                        {
                            name += ", " + year;
                        }
                    }
                    else if ((flags & 4) != 0)
                    {
                        // Only year is present

                        name += year;
                    }

                    name += ")";
                }
                else
                {
                    // We only have the title - nothing else to add
                    name = title;
                }

                // The url is appended only inside the title branch; without a title the url is
                // already the whole name.
                if (item.isStream())
                {
                    if (name.length() > 0) name += " ";

                    name += item.url;
                }
            }
            else
            {
                // No title: fall back on the url, and leave the name empty when that is missing
                // too.
                String url = item.url;

                if (url != null && url.length() > 0)
                    name = item.url;
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Second step of the ringtone chain, reached once system-settings access is confirmed. It
     * records the request, then checks storage write access. If the rationale should be shown, a
     * confirm dialog comes first; otherwise permission is requested with requestCode (1, 2 or 3),
     * and the answer arrives in onRequestPermissionsResult under that same code. If access is
     * already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPermissionType = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Show the explanation before asking; the pending values stay set until the user
            // answers.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show explanation first
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i)
                    {
                        // showConfirmDialog hands the same listener to both buttons, so the button
                        // index decides whether to request access or give up.
                        switch (i)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Canceled - reset pending ringtone settings
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Requests under the stored pendingRequestCode, which equals the
                                // requestCode argument recorded on entry.
                                ActivityCompat.requestPermissions(Radio259140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                return;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
                // Returning here keeps the pending values for the dialog and for
                // onRequestPermissionsResult.
                return;
            }

            // No rationale needed: request directly; the result comes back in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // We already have permission
        switch (requestCode)
        {
            // The request codes map to sound types: 1 ringtone, 2 notification and 3 alarm,
            // matching the context menu groups and onRequestPermissionsResult.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Reset pending ringtone settings
        pendingRequestCode = -1;
        // Cleared here because no permission callback will follow on this path.
        pendingPermissionType = -1;
    }

    /**
     * Asks Radio259140_PlaylistManager to load the saved JSON playlist. maxAge goes out as
     * MAX_AGE_MILLISECS: onCreate and onRestart pass 86400000 ms (24 h), and onCreate passes 0
     * while a track-info dialog is being restored. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.action.LOAD", null, this, Radio259140_PlaylistManager.class);

		// The same file name is used by savePlaylist, expandPlaylist and the load intent built for
		// download-and-play, so all of them read and write one file.
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259140_playlist.json");
        intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

    /**
     * Final step of a track-info request for live streams and failed asset opens. The pending
     * fields are cleared first, so a cancel of the progress dialog after this point finds no task
     * to cancel. The dialog work is posted through the handler: the progress dialog 3 is removed,
     * the text is filled, the scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastStats stats)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Removing dialog 3 before showing dialog 2 keeps the spinner from staying
                    // behind the info dialog.
                    removeDialog(3);

                    fillTrackInfo(item, stats);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With real stats, the title gets the stream's own title after a blank line, and the stats
     * text is five lines: online or offline status, current and unique listeners, peak, maximum
     * and bitrate. stats is compared by reference with ShoutcastStats.none(), so that value and
     * null both take the plain path, with the item title and no stats section.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastStats stats)
    {
        String shoutcast;

        if (stats != null && stats != ShoutcastStats.none())
        {
            String separator = System.getProperty("line.separator");

            // An empty stream title leaves just the item's title, with no blank lines added.
            trackInfoTitle = stats.getTitle().length() > 0
                    ? item.title + separator + separator + stats.getTitle()
                    : item.title;

            shoutcast =
                    getString(stats.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline)
                            + separator
                            + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                            + separator
                            + getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)
                            + separator
                            + getString(R.string.metadata_max_listeners,
                            stats.maxListeners)
                            + separator
                            + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;

            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked, so onPrepareDialog hides those three sections for
        // this kind of item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false, and
     * while lastBadHtml is null any non-null url gives true.
     */
    private boolean isNewHtml(String url)
    {
        boolean newData;

        if (url != null && !url.equals(lastBadHtml))
        {
            newData = true;
        }
        else
            newData = false;

        return newData;
    }

	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's playlist (which may be
	 * the same object), then stores its name under PLAYLIST_MODE. commit writes synchronously. A
	 * null or empty message, as the options menu passes, skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		// With no service bound there is no service playlist to update.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and straight onto the activity's
	 * playlist field, then is stored under REPEAT_MODE in the same preferences file as the shuffle
	 * mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * Both buttons share one click listener, so callers branch on the button index; a back press
     * or touch outside calls cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

		dialog.show();
    }

    /**
     * The pause button shows, and play hides, only when active is true and the service holds our
     * list; every other combination shows play. The views are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean active)
	{
        boolean showPause = active && isPlayingCurrentPlaylist();

		// Update play button visibility

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

		// Update pause button visibility

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
	}

    /**
     * An AsyncTask instance can run only once, so each sync builds a new one; the previous task is
     * cancelled with interruption first, so two syncs never both write cache status.
     */
    private void syncCache()
    {
        if (cacheTask != null)
            cacheTask.cancel(true);

        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * The cache path is mapped through getCachedFilePath before the file check; a missing service
     * or a null or empty path counts as no file.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

	private boolean isPlayingCurrentPlaylist()
	{
		// Tests only that the service holds a list sameAs ours, whatever its playback state; most
		// UI updates and every service broadcast are gated on this.
		return audioService != null && playlist != null && playlist.sameAs(audioService.getPlaylist());
	}

	/**
	 * First step of the ringtone chain when the app may not change system settings. After
	 * confirmation it opens the system write-settings screen for this package with request code
	 * 50, and onActivityResult then continues with requestRingtonePermission using the stored
	 * values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPermissionType = position;

		// Confirm with user, then go to settings for WRITE SETTINGS

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // Canceled - reset pending ringtone settings
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri targets this app's own entry on the write-settings
                        // screen.
                        intent.setData(Uri.parse("package:com.mivorio.dev665279.app990113"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        });
	}

    // Brings the service's current track position into the freshly loaded playlist
    private void mergePlaylist(Playlist newPlaylist)
    {
        // Both callers have already set the playlist field to newPlaylist. If the service has no
        // list, newPlaylist is simply handed over. If the service's list is not the same as ours
        // and not sameAs the new one, the method returns early and the service keeps its own list.
        // Otherwise the current index is carried over, the service's state is copied, and the new
        // list goes to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.initialize();

                // When the service already holds our list, the index search is skipped and only
                // the state is copied.
                if (!servicePlaylist.isSame(playlist))
                {
                    // A service playing an unrelated list returns early, which also skips
                    // setPlaylist below.
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // The service list's own index is kept when it points at the item the service
                    // is playing; if it is -1 or points elsewhere, the new list is searched for
                    // that item, first as an item and then by url.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                // Look by url
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            // With no current item the index stays -1, and isValidIndex below
                            // turns that into no change.
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The new list takes the playback state of the service's list, so saveListState
                // stores the right state for it.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

	/**
	 * Reuses one Toast, updating its text on each call, so a quick run of mode changes updates one
	 * message instead of queueing several. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
        {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
            {
				toast.setText(text);
				toast.show();
			}
		}
	}

    /**
     * Sets accentColor: color -1 means take the colour from the toolbar theme attribute, and if
     * that attribute resolves to 0 the previous accentColor is kept. textColor is the theme colour
     * blended with the accent. The accent tints the play, pause and stop icons with SRC_IN and
     * colours the title and elapsed-time text.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            // Fall back on the toolbar theme color
            int
                    attrId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (attrId != 0)
            {
                accentColor = ThemeAttrs.toColor(ThemeAttrs.resolveTheme(this, attrId));
            }
        }
        else
        {
            accentColor = color;
        }

        textColor = accentColor;

        int
                attrId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (attrId != 0)
        {
            textColor = ThemeAttrs.blend(ThemeAttrs.resolveTheme(this, attrId), accentColor);
        }

        // Apply accent color

        ImageView
                img;

        img = (ImageView)findViewById(R.id.play);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        img = (ImageView)findViewById(R.id.pause);
        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView
            tv = (TextView) findViewById(R.id.track_title);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        img = (ImageView)findViewById(R.id.stop);

        if (img != null)
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order, and each failure ends with a long toast: external storage mounted, a
     * playlist present, a valid position with an item, an item that is not live, and telephony
     * when a ringtone is asked for. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the sound type; its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
     */
    private void setAsSound(int position, int ringtoneType)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;

			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}

			if (item != null)
			{
				if (item.source.isLive())
				{
					Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
					return;
				}

				// A ringtone needs a phone radio; notification and alarm sounds skip this check.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

					return;
				}

                Intent
                        intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * The time view is looked up on first use and cached; onStop does not clear this cache, unlike
     * the title view and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

	/**
	 * Selects the track in our playlist, hands the list to the service and sends the play action
	 * with TRACK_INDEX. The item is read through the adapter, so without an adapter or a service
	 * nothing plays.
	 */
	private void playTrack(int selectedItem)
	{
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedItem);
        }

        // Reading the item through the adapter means an index the adapter does not hold gives no
        // item, and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(selectedItem) : null;

        if (item != null && audioService != null)
        {
            // Attempt to start playback
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index to play in the TRACK_INDEX extra.
            intent.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", selectedItem);

            startService(intent);

            // Clear title update state
            trackTitleView = null;

            // When the service reference survives a disconnect, the same play intent is used to
            // bind again, and onServiceConnected refreshes the UI once it connects.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // trackTitleView was just cleared, so this call re-reads the title from the service
            // for the new track.
            updateNowPlayingUi();
        }
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded before the view lookup, so the text can still be restored if the
		// view is missing.
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

    /**
     * Used by PlaylistManagerReceiver when no previous playlist exists to take the repeat mode
     * from.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Builds "radio_event": the prefix is lowercased and joined to "event" with an underscore.
     */
    private static String buildEventName()
    {
        StringBuilder builder = new StringBuilder();

        if ("Radio".length() > 0)
        {
            builder.append("Radio".toLowerCase()).append("_");
        }

        builder.append("event");

        return builder.toString();
    }

	/**
	 * Asks Radio259140_PlaylistManager to build the list again from the four resource arrays and
	 * save it to the JSON file. The builder is set with key, modes and id but not filled from
	 * resources, and it is handed over through a static before the service starts. The result
	 * returns as a PLAYLIST_EXPANDED broadcast, which also stops the refresh spinner.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio259140_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Radio259140/radio_playlist_990113_665279_259140";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle mode is carried into the rebuilt list; the repeat mode below is
        // reset to OFF, and PlaylistManagerReceiver restores it from the old list when the result
        // arrives.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Stash in PlaylistManager
        Radio259140_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259140_track_files);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259140_track_titles);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259140_track_descriptions);
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259140_track_types);

		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259140_playlist.json");
		// With SAVE_AFTER_EXPANDING set, the expanded list is written to the same file that
		// loadPlaylist reads.
		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The refresh spinner starts here; if the menu item does not exist yet, showRefreshAction
		// records startProgress for onCreateOptionsMenu.
		startService(intent);

		// Add refresh action to action bar
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps in the current playlist, restores
	 * the saved scroll position, then handles autoplay. Autoplay needs both a playlist and a bound
	 * service; until then the request stays pending for onServiceConnected.
	 */
	private void refreshList()
	{
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed three times as context, item-click listener and context-menu
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio259140
            ));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                 adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // See if we should start playing something

        if (playlist != null && audioService != null)
        {
            // The explicit track request is used up here even when the guard below does not let it
            // play.
            if (autoPlayTrack >= 0)
            {
                boolean
                        sameAs = playlist.sameAs(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different list.
                // The request is dropped either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAs))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: leave the list as it is.
                if (!autoPlayPending)
                    return;

                boolean
                        sameAs = playlist.sameAs(audioService.getPlaylist());

                // Same guard as above, so a running or paused session of our own list is not
                // restarted at track 0.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !sameAs))
                {
                    playTrack(0);
                }
            }

            // Cleared on both paths so autoplay happens at most once per launch.
            autoPlayPending = false;
        }
	}

	private SharedPreferences getPrefs()
	{
		// A named file shared across activities, unlike getPreferences, which is private to this
		// activity.
		return getSharedPreferences("com.mivorio.dev665279.app990113.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Falls back in order: the activity's playlist, then the service's shuffle mode, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

    /**
     * The scroll position lives in this activity's own preferences under "listIndex", 0 when never
     * saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible; it is stored as 0 so restoreListPosition always
            // scrolls to a real row.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        // The player state name and current index are stored only when a playlist
                        // exists.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void stopBlinking()
    {
        // Forcing VISIBLE after stopping keeps the time from staying hidden if the timer stopped
        // on an off tick.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime check for writing system settings, so the answer is
		// always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

    /**
     * Zeroes the seek bar, looking it up first because onStop drops the cached one, and resets the
     * text to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private boolean hasTelephony() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means no phone radio; a null TelephonyManager still counts as having
        // telephony.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            result = false;
        else
            result = true;

        return result;
    }

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present the spinner expands at once; otherwise startProgress is set so
	 * onCreateOptionsMenu expands it later.
	 */
	private void showRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        startProgress = refreshItem == null;
	}

	private void hideRefreshAction()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgress = false;
	}

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

	/**
	 * Does nothing unless the service holds our list. The title is fetched only when
	 * trackTitleView is null, that is on first use, after onStop, or after playTrack clears it, so
	 * later title text comes from the NOW_PLAYING_TEXT broadcasts.
	 */
	private void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
                    setTrackTitle(audioService.getCurrentTitle());

				int
                    seekPosition = audioService.getPosition();

                if (seekPosition != -1)
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                else
                    setCurrentTimeText("0:00");

				// Starts the one-second progress loop only while playing; the loop stops itself
				// when playback stops.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the current list to the shared JSON file. The static handoff must be set before the
	 * service starts, because the manager reads the list from Radio259140_PlaylistManager rather
	 * than from the intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.action.SAVE", null, this, Radio259140_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.FILENAME", "Radio259140_playlist.json");

		// Pass the playlist to the manager through a static
		Radio259140_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0)
            return;

        // Clicking the list plays the track

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry carries the row position as its item id, so onContextItemSelected can get the
     * position back from getItemId, and the group id selects the action: 6 track info, 1 ringtone
     * (offered only with telephony), 2 notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem
                    item = playlist.getItem(position);

            if (item != null)
            {
                // A null item gets the generic header and no track-info entry; the sound and share
                // entries are still offered.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio259140_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The static checker decides whether the parent activity can be reached, using the
        // "material" key.
        return materialChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

	/**
	 * Request code 50 comes back from the write-settings screen. If access is now granted and a
	 * request is pending, the chain moves on to the storage step; otherwise the pending values are
	 * cleared. Every result, code 50 included, is also passed to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPermissionType);
				}
			} else {
				// Permission was not granted - reset pending settings

				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		// Play and stop always go to the service. Previous and next go to the service only when it
		// holds our list, and otherwise move the selection in the local playlist and redraw the
		// rows.
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					// Play hands our list to the service and resumes at its current index, or at 0
					// without a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);

					startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }

				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}

				break;
			}
			case R.id.prev:
			{
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Not our list in the service: only the local selection moves, and nothing
                    // starts playing.
                    playlist.previous();

                    RecyclerView.Adapter
                            adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                break;
            }
			case R.id.next:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter
                            adapter = this.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

				break;
			}
			case R.id.indicator_shuffle:
			{
				// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF; with no playlist the cycle starts from OFF.
				switch (mode)
				{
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

				break;
			}
			default:
			{
				break;
			}
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateContextMenu; -1 means the entry did
        // not come from a row and goes to super.
        final int position = item.getItemId();

        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem
                        audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    // The info fetch itself happens in onPrepareDialog(3), which reads
                    // pendingItem; showing the dialog is what starts it.
                    pendingItem = audioItem;

                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case 1:
            {
                // Each sound entry runs only while its allowed flag is set. Without write-settings
                // access the chain starts at the settings confirmation; with it, it goes straight
                // to the storage check.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            }
            case 4:
            {
                if (shareAllowed)
                {
                    Intent
                            intent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String
                                    text = buildNowPlayingText(audioItem);

                            // Falls back on the station name when the built text is empty.
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, ActivityIds.getName(this, defaultStation));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Download-and-play for items that are downloadable and not live. The play intent for
            // AudioService is wrapped in a PendingIntent together with a nested PendingIntent that
            // reloads this playlist's file, and the cache service fires it once the download
            // completes.
            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem
                            audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // PendingIntents whose request code and intent match are shared by the
                        // system, so distinct codes keep each download's play intent separate.
                        int
                            request = RequestCodes.next();

                        String
                                label = audioItem.title;

                        Intent
                                intent = new Intent("com.mivorio.dev665279.app990113.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev665279.app990113.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);

                        if (playlist != null)
                            intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_ID", playlist.id);

                        intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_MANAGER_PREFIX", Radio259140_PlaylistManager.getKeyPrefix());

                        if (label != null && !label.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev665279.app990113.extra.TITLE", label);
                        }

                        Intent
                                loadIntent = Radio259140_PlaylistManager.createLoadIntent(this, "Radio259140_playlist.json");

                        intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                0
                        ));

                        PendingIntent
                                play = PendingIntent.getService(this, request, intent, 0);

                        if (play != null)
                        {
                            // With the cache service bound it is called directly; otherwise a
                            // DOWNLOAD intent starts it with the autoplay PendingIntent in the
                            // extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.url, false, true, play);
                            }
                            else
                            {
                                Intent
                                        cacheIntent = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY_INTENT", play);

                                startService(cacheIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same checks as download-and-play but without an autoplay intent;
            // it goes through the bound service or a DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                // Download without playing
                if (playlist != null)
                {
                    AudioItem
                            audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
                    {
                        if (audioCacheService == null)
                        {
                            Intent
                                    cacheIntent = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.startDownload(audioItem.url);
                        }
                    }
                }
                break;
            }
            case 13:
            {
                // Cancelling a download needs the bound cache service; with none bound this entry
                // does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem
                            audioItem = playlist.getItem(position);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            }
            // Both groups just play the selected row, as a tap on the row does.
            case 14:
            case 15:
            {
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only when the service holds our list and the row is
                // selectable; otherwise they are ignored.
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resets the saved progress to 0. If the row belongs to the list the service holds,
            // playback is stopped first; otherwise only the saved progress changes. Rows are
            // redrawn only when something changed.
            case 18:
            {
                // Reset playback position
                if (audioService != null && playlist != null)
                {
                    boolean
                            changed = false;

                    if (playlist.sameAs(audioService.getPlaylist()) && playlist.isSelectable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUrl(position), 0);

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter
                                adapter = this.recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deleting the cached file goes through the bound service or, when none is bound, a
            // DELETE intent.
            case 19:
            {
                // Delete the cached file
                if (playlist != null)
                {
                    AudioItem
                            audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent
                                    cacheIntent = new Intent("com.mivorio.dev665279.app990113.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev665279.app990113.extra.FROM_URI", audioItem.url);

                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCache(audioItem.url);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

		return true;
    }

	/**
	 * Order matters: the controls are inflated from the ViewStub before the buttons are looked up,
	 * state is restored before the autoplay decision, and the playlist is requested or built only
	 * after that. The restored pendingItem or showingTrackInfo flag also changes the load age from
	 * 24 h to 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar
        setToolbarTitle(R.string.Radio259140_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the stub's own id off the inflated layout, so the inner ids stay as the
            // layout defines them.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
        {
			stopButton.setOnClickListener(this);
		}

        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultStation == -1)
            defaultStation = ActivityIds.getIndex(this);

        // Retrieve saved state

        boolean
                gettingTrackInfo;

		// Restores the dialog text and flags written by onSaveInstanceState, using the same keys.
		if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingItem means a fetch was running; gettingTrackInfo then picks the 0
            // max age for the load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Shows the saved title text again before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
        else
        {
            gettingTrackInfo = false;
        }

        boolean
                fromNotification = false;
        Intent
                intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification asks for autoplay;
        // recreation and notification taps leave playback alone.
        autoPlayPending = !(savedInstanceState != null || fromNotification);

        // If the manager is still loading from an earlier request, no new load starts; the result
        // arrives at PlaylistManagerReceiver once it is registered in onStart.
        if (!Radio259140_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio259140_track_types, R.array.Radio259140_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;

                // 86400000 ms is 24 hours; 0 is passed while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Play this playlist directly
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Radio259140/radio_playlist_990113_665279_259140";

                // Non-expandable lists are built straight from the four resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio259140_track_files,
                        R.array.Radio259140_track_titles,
                        R.array.Radio259140_track_descriptions,
                        R.array.Radio259140_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

               // audioService is usually still null here, so autoplay waits for
               // onServiceConnected.
               refreshList();
            }
        }
        else
        {
            // The load result is handled by the playlist manager receiver

            if (savedInstanceState == null)
            {
                // needRefresh only needs recomputing on a fresh start; after recreation both
                // values were restored above.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio259140_track_types, R.array.Radio259140_track_files);
            }

            // A running expansion keeps the refresh spinner going.
            if (Radio259140_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load content ad

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        Display
                display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Records the display rotation at creation.
        if (display != null)
            rotation = display.getRotation();

        // -1 takes the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

	    // Dialog 2 shows track info and dialog 3 is the indeterminate spinner shown while the info
	    // is fetched; onPrepareDialog fills the first and starts the fetch for the second.
	    switch (id)
	    {
            case 2 :
            {
                LayoutInflater
                    factory = LayoutInflater.from(this);

                // The view is kept in trackInfoView so onPrepareDialog can fill it each time the
                // dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                // Build the dialog

                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag on OK or cancel keeps the dialog from coming
                                // back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3 :
            {
                dialog = new ProgressDialog(this);

                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface listener)
                    {
                        // Cancelling the spinner cancels the running fetch, forgets the item and
                        // removes the dialog, so the next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                break;
            }
            default :
            {
                dialog = super.onCreateDialog(id);
            }
	    }

	    return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater
                inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With share visible the entry is pinned to the action bar with its icon; otherwise it is
        // removed.
        if (shareVisible)
        {
            MenuItem
                    item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists; a startProgress set earlier is
		// honoured now that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgress)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so its listener does not show dialogs for a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean
                handled;
        Playlist.ShuffleMode
                shuffleMode;
        Playlist.RepeatMode
                repeatMode;

        // Menu repeat entries need a playlist; without one they count as unhandled and fall
        // through to super.
        switch (item.getItemId())
        {
            case R.id.goto_current_track :
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so refreshList can restore it when
            // the expanded list arrives.
            case R.id.refresh :
            {
                // Save state
                saveListState();

                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share :
            {
                // Share text comes from the service's current track when it has one, otherwise
                // from the playlist's current item, and falls back on the station name.
                String text = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getCurrentTitle();

                    // An empty title or the "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Stream urls are appended after the title, as in buildNowPlayingText.
                    if (currentItem != null && currentItem.isStream())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrent());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityIds.getName(this, defaultStation));
                }

                Intent
                        intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);

                // The shuffle menu entries report unhandled, so super also receives them.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);

                handled = false;
                break;
            }
            case R.id.stop :
            {
                if (audioService != null)
                {
                    Intent
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
            {
                handled = false;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause()
    {
		super.onPause();

		// The list position and player state are written on every pause, so they survive the
		// activity being killed afterwards.
		saveListState();

        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Dialog 2: fill the saved title and show only the sections with text, hiding each
		// heading, separator line and text when empty. Dialog 3: start fetching info for
		// pendingItem.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set title

				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                // An empty title shows R.string.track_has_no_title instead.
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));

				// Set artist

				View			artistHeading = trackInfoView.findViewById(R.id.artist_heading),
								artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView		artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

				// Each of the five sections follows the same pattern: heading, line and text are
				// shown together or hidden together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
                    {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				// Set album name

				View			albumHeading = trackInfoView.findViewById(R.id.album_heading),
								albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView		albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
                    {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
                    }
				}
				else
				{
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				// Set album year

				View			yearHeading = trackInfoView.findViewById(R.id.year_heading),
								yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView		yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
                    {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
                    }
				}
				else
				{
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				// Set stream stats

				View			shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
								shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView		shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
                    {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				// Set description

				View			descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
								descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView		descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll is applied after the dialog's layout has run; a
                        // scrollTo on an unmeasured view would have nothing to scroll.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
					}
				}
				else
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
                // Live items take stream stats instead of file metadata, but only for a url not
                // already known to fail.
                if (item.source.isLive())
				{
					if (isNewHtml(item.url)) {
                        // This url has not yet been found to be bad

                        pendingItem = item;

						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener()
						{
							@Override
							public final void onStatsLoaded(ShoutcastStats stats)
							{
								// A null or none() result marks the url as bad, so the next
								// request goes straight to the empty stats below.
								if (stats == null || stats == ShoutcastStats.none())
									lastBadHtml = item.url;

								showTrackInfo(item, stats);
							}
						});

                        // Kept so the spinner's cancel handler and onDestroy can cancel the fetch.
                        pendingTask = task;

						task.execute(item.url);
						return;
					}

					// This item is known to be bad
                    showTrackInfo(item, ShoutcastStats.none());
					// Known-bad url: show the plain info at once with no fetch.
					return;
				}

				pendingItem = item;

				// Shared by the asset and url metadata tasks. It clears the pending fields, then
				// posts the dialog swap, falling back on the item's title when the fetched one is
				// empty.
				MetadataTask.Listener listener = new MetadataTask.Listener()
                {
					@Override
					public final void onMetadataLoaded(final String title, final String artist, final String album, final String year)
					{
						pendingTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
                                    removeDialog(3);

                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									// The fetched artist, album and year go in as given; null or
									// empty values hide their sections in dialog 2.
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;

									showingTrackInfo = true;

									showDialog(2);
								}
							});
						}
					}
				};

				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);

					pendingTask = task;

					try
					{
						String
								url = item.url,
								path = playlist.folder;

						// Asset items are opened under the playlist folder as folder/url; with no
						// folder the url is used as the asset path alone.
						String
								assetPath = path != null && !"".equals(path) ? path + "/" + url : url;

 						task.execute(getAssets().openFd(assetPath));
						return;
					}
					catch (IOException exception)
					{
						// If the asset cannot be opened, the dialog still appears, with the item's
						// own title and description and no stats.
						exception.printStackTrace();

						pendingTask = null;
						pendingItem = null;

						if (handler != null) handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                showTrackInfo(item, null);
                            }
                        });
						return;
					}
				}

                // Items that are neither live nor assets read their metadata from their url.
                UrlMetadataTask task = new UrlMetadataTask(listener);

                pendingTask = task;

				task.execute(item.url);
				return;
			}

			// No pending item - just remove the dialog

			if (handler != null)
			{
				// With nothing to fetch, the spinner is removed in a posted step after this
				// prepare call returns.
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The codes are the ones passed to requestPermissions in requestRingtonePermission.
		// pendingPermissionType holds the row position to apply. A denial or an empty result does
		// nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
                break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
                break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
                break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
			}
		}

		// We have handled this action - reset the values

		pendingRequestCode = -1;
		// Cleared after every result, including codes handed to super.
		pendingPermissionType = -1;
	}

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to an expandable list checks the manager status: if the list was expanded,
        // expansion runs again; if it was saved, the saved file is loaded with the 24 h age.
        if (playlistExpandable)
        {
            AdLoader.resume();

            PlaylistStatus status = Radio259140_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
    {
        // Set during a configuration change; onPause clears it.
        retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; onCreate uses its presence to know the info request
        // must resume.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the reads in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stream type is read on each start so preference changes take effect after returning.
        streamType = PodcastPreferences.getStreamType(this);

        // Bind the audio service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            // The bind intent carries the START action and the player-type extra.
            Intent intent = new Intent("com.mivorio.dev665279.app990113.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app990113.broadcast.STATE_CHANGED");

			filter.addAction("com.mivorio.dev665279.app990113.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev665279.app990113.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev665279.app990113.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev665279.app990113.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.mivorio.dev665279.app990113.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls with any service that is still connected; a fresh bind refreshes
        // them again in onServiceConnected.
        updateNowPlayingUi();
    }

	@Override
	public void onStop()
    {
		super.onStop();

        // Save the playlist unless the playlist manager is already saving it
        if (playlistExpandable && !Radio259140_PlaylistManager.isSaving(this))
        {
            // Expandable lists are saved on each stop unless the manager is already writing the
            // file.
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound and cleared.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

		// A bind still connecting, or one whose service disconnected, is released too.
		if (serviceBound || serviceBinding)
		{
			// Both flags are cleared, so the next onStart binds again.
			unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// Dropping the cached title view and seek bar makes the next update look them up again;
		// trackTitleView being null also makes updateNowPlayingUi fetch the title again.
		trackTitleView = null;
		seekBar = null;

        // Collapses the spinner and clears startProgress, so it does not restart on the next menu
        // creation.
        hideRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady(int background, int text)
    {
        // A background of -1 leaves the control bar's colour alone; text is passed on, where -1
        // means the theme colour.
        if (background != -1)
        {
            barColor = background;

            LinearLayout
                    layout = (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(barColor);
        }

        applyToolbarColors(text);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both ringtone-service outcomes are received but change nothing here.
			String action = intent.getAction();

			if ("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// Not used here
			}
			else if ("com.mivorio.dev665279.app990113.SetRingtoneService.ERROR".equals(action))
			{
				// Not used here
			}
		}
	}

    /**
     * Receives the manager's replies. Loaded and expanded lists replace our playlist, keep the
     * previous repeat and shuffle modes, are merged with the service's state and redrawn; a
     * missing saved list starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String
                    action = intent.getAction();

			if ("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
                // Computed before the playlist is replaced. It is false with no service, true when
                // the service has no list, true when its list is sameAs our old one, and false
                // when it plays something else.
                boolean
                        updateService = !(audioService == null
                                        || (audioService.getPlaylist() != null
                                            && !audioService.getPlaylist().sameAs(playlist)));
                // The modes come from the old playlist, or from the fallbacks when there is none,
                // so a reload does not reset them.
                Playlist.RepeatMode
                        repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getPlaylistMode();
                Playlist
                        loaded = Radio259140_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    // Update our playlist

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Merging happens before the list is drawn, so the adapter shows the
                    // carried-over current index.
                    mergePlaylist(playlist);

                    refreshList();

                    // A freshly loaded list is written straight back to the file; the expanded
                    // branch skips this because the expansion already saves when
                    // SAVE_AFTER_EXPANDING is set.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service holding the reloaded list makes the time blink again.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
			}
			else if ("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list to load: build it again from resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
                boolean
                        updateService = !(audioService == null
                                        || (audioService.getPlaylist() != null
                                            && !audioService.getPlaylist().sameAs(playlist)));
                Playlist.RepeatMode
                        repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode
                        shuffleMode = getPlaylistMode();
                Playlist
                        loaded = Radio259140_PlaylistManager.getCurrentPlaylist();

                if (loaded != null)
                {
                    // Update our playlist

                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

				// The spinner stops whether or not a list arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Not used here
			}
			else if ("com.mivorio.dev665279.app990113.Radio259140.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name is turned into a PlaylistStatus with valueOf; only
				// ERROR_EXPANDING stops the spinner.
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app990113.PlaylistManager.extra.STATUS");

				if (stateName != null)
				{
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);

					switch (state)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// All service broadcasts are ignored unless the service holds our list, so another
			// list's playback never changes these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.mivorio.dev665279.app990113.broadcast.STATE_CHANGED".equals(action))
			{
				// The state name from the broadcast selects the UI update: Preparing resets time
				// and buttons, Stopped clears the title, Playing refreshes it and Paused starts
				// the blink.
				String stateName = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.STATE");
				intent.getIntExtra("com.mivorio.dev665279.app990113.extra.PLAYER_TYPE", 0);

				// Service is playing current playlist - proceed with normal UI update

				switch (AudioService.PlaybackState.valueOf(stateName))
                {
                case Preparing:
                {
                    if (audioService != null)
                        setTrackTitle(audioService.getCurrentTitle());
                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                }
				case Stopped:
				{
					resetSeekBar();
					updatePlayPauseButtons(false);

                    stopBlinking();

					// On stop the title is blanked, unless it is empty or already the "no track"
					// text.
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Displaying nothing or "no track" - do nothing
					}
                    else
                    {
						// Clear current artist text

						setTrackTitle("");
					}
					break;
				}
                case Playing: {
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;
                }
                case Paused: {
                    updatePlayPauseButtons(false);

					// Blinking continues until a Preparing, Stopped or Playing state stops it.
					startBlinking();
					break;
				}
                default:
                    break;
				}

				// Sync the rows' cache and playing status in the background
				if (audioCacheService != null)
					syncCache();

				// Notify adapter to update status

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				// Rows are redrawn on every state change; the cache sync started just before
				// redraws them again if it changes anything.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.POSITION_CHANGED".equals(action))
			{
                // The position defaults to 0 when the extra is missing; the bar moves only while a
                // seek bar is cached.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev665279.app990113.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int
                            pos = intent.getIntExtra("com.mivorio.dev665279.app990113.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String
                    text = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.NOW_PLAYING_TEXT");

                // Empty text shows the "no track" string; while stopped with a real title showing,
                // the incoming text is replaced by an empty one.
                if (text == null || text.length() == 0)
                {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))
				) {
                    // Playback is stopped - clear the title
                    text = "";
				}

                setTrackTitle(text);
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.TRACK_CHANGED".equals(action))
			{
				// Not used here
			}
			else if ("com.mivorio.dev665279.app990113.broadcast.ERROR".equals(action))
			{
				String
                    errorMessage = intent.getStringExtra("com.mivorio.dev665279.app990113.extra.ERROR_MESSAGE");

                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
				}
			}
		}
	}

    // Brings the cache status of each playlist item in line with the files and the player state
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs off the UI thread and reports whether any cache entry changed. With a service
         * bound, file checks are combined with playing-status updates for the track the service
         * plays in our list. Without a service, only the file checks run. The loop checks
         * isCancelled before each item, so a newer sync stops it early.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;

            if (playlist != null && audioCacheService != null)
            {
                boolean storageAvailable = DeviceState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isNetworkAvailable();

                if (audioService != null)
                {
                    boolean current = playlist.sameAs(audioService.getPlaylist());
                    // When the service holds another list, playingItem is the empty item, so
                    // isPlayingTrack stays false for every row.
                    AudioItem playingItem = current ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.url;
                            boolean isPlayingTrack = track.isSameAs(playingItem);

                            // Only urls the cache service already knows are reconciled; other
                            // tracks pass straight to the playing-status step.
                            if (audioCacheService.isAvailable(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is marked unsaved.
                                if (cacheItem.cached)
                                {
                                    if (!(storageAvailable && cachedFileExists(cacheItem.filePath)))
                                    {
                                        audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry not yet marked cached becomes saved if
                                    // its file exists, and falls back to NONE otherwise.
                                    if (storageAvailable && cachedFileExists(cacheItem.filePath))
                                        audioCacheService.setSaved(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);

                                    changed = true;
                                }

                                // The status is read from the item fetched before the updates
                                // above, so a change made here is not seen by the checks below.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // Queued downloads start only with a network, and only for
                                // downloadable tracks that are not live.
                                if (networkAvailable && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.source.isLive())
                                        audioCacheService.startDownload(track.url);
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING
                                        || status == CacheItem.CacheStatus.PAUSED) && (!current || !isPlayingTrack))
                                {
                                    // A row still marked as playing, streaming or paused when it
                                    // is not the service's current track is reset to STOPPED.
                                    audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track in our list gets its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and no change in any other state.
                            if (current && isPlayingTrack)
                            {
                                CacheItem.CacheStatus status;

                                if (audioService.isPlaying())
                                {
                                    status = audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;

                                    status = CacheItem.CacheStatus.PAUSED;
                                }

                                audioCacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // No service: only cached-file consistency is checked, with the same rules as
                    // above.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = playlist.getItem(i);

                        if (track != null)
                        {
                            String url = track.url;

                            if (audioCacheService.isAvailable(url))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && cachedFileExists(cacheItem.filePath))
                                        continue;

                                    audioCacheService.setSaved(url, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;

                                    if (storageAvailable && cachedFileExists(cacheItem.filePath))
                                        audioCacheService.setSaved(url, true);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean result)
        {
            // A cancelled task skips the redraw, since a newer sync or onStop has taken over.
            if (!isCancelled() && result && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}

/*
 * Plays a playlist's tracks one at a time with a fresh AudioPlayer per track, driven by action
 * intents and by bound clients. A PLAY naming an unknown playlist is parked in pendingPlay while a
 * load intent runs. The static onPlaylistLoaded hook then stores the list and replays the parked
 * intent on the main thread. Each track passes through open, which sets Preparing and posts the
 * foreground notification, then onPrepared, which starts it. Every state change is mirrored into
 * the playlist and broadcast locally. Audio focus is requested when playing and given up on pause
 * or stop.
 */
package com.mivorio.dev665279.app990113;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's player. Screens bind it (START) and send it PLAY, PAUSE, STOP, PREV and NEXT intents;
 * it plays the tracks of its playlist one at a time in the foreground and reports through local
 * broadcasts. SoundboardService reuses it through the hooks below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * setPlaybackState broadcasts these constants' names, so renaming one changes what receivers
	 * get.
	 */
	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum FocusState { Focused, NoFocus }

	/**
	 * Actions, extras and broadcasts are each one of these prefixes plus a suffix such as PLAY,
	 * TRACK_INDEX or STATE_CHANGED.
	 */
	private static final String ACTION = "com.mivorio.dev665279.app990113.audio.action.";
	private static final String EXTRA = "com.mivorio.dev665279.app990113.extra.";
	private static final String BROADCAST = "com.mivorio.dev665279.app990113.broadcast.";
	/**
	 * Channel of the foreground notification; onCreate creates it on Android O and later.
	 */
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * Playlists the playlist managers loaded, by id, for PLAY intents naming a playlist the
	 * service does not hold; waiting is the service whose PLAY waits for such a load.
	 */
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
	/**
	 * Only one service can wait at a time. It is volatile because onPlaylistLoaded reads it from a
	 * manager's worker thread.
	 */
	private static volatile AudioService waiting;

	/**
	 * Tracks what the system granted, so requestAudioFocus and abandonAudioFocus call the
	 * AudioManager only when the state would change.
	 */
	FocusState focusState = FocusState.NoFocus;
	FocusHandler focusHandler;
	PlaybackState playbackState = PlaybackState.Stopped;
	AudioPlayer player;
	/**
	 * Taken from PLAYER_TYPE on bind and on each PLAY, and sent with every STATE_CHANGED; an
	 * intent without it keeps the last value.
	 */
	public int playerType;

	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * url and title outlive the track: play reopens url when no playlist track can be chosen, and
	 * fail names title in its message.
	 */
	private String url, title;
	private boolean streaming, autoStart, resumeOnFocusGain;
	/**
	 * The PLAY parked until its playlist arrives; it is cleared when replayed or when sending the
	 * load intent fails.
	 */
	private Intent pendingPlay;
	private Handler handler;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called on a playlist manager's worker thread; a PLAY waiting for this playlist goes on.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		// A list with no id can't match a parked PLAY, so it is not stored.
		if (loaded == null || loaded.id == null) {
			return;
		}
		playlists.put(loaded.id, loaded);
		// Read once into a local, so onDestroy clearing the field can't null it between the check
		// and the post.
		final AudioService service = waiting;
		if (service != null) {
			// The replay runs on the main thread; the id check skips a load that belongs to a
			// different parked PLAY.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Intent intent = service.pendingPlay;
					if (intent != null && loaded.id.equals(intent.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
						// Cleared first; play now finds the list in playlists, so it does not park
						// the intent again.
						service.pendingPlay = null;
						service.play(intent);
					}
				}
			});
		}
	}

	/**
	 * The expanded list replaces the known copy; a PLAY waiting for it goes on.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusHandler = new FocusHandler();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		// Releases the player and leaves the foreground before the service goes.
		stopPlayback();
		// Clears the waiter only if it is this instance, so another waiting service keeps its
		// claim.
		if (waiting == this) {
			waiting = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		// A null intent or an unknown action does nothing; NEXT and SKIP both skip.
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action)) {
			previous();
		} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		// After the process is killed, the service is not recreated unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	/**
	 * The action getters can be overridden, and onStartCommand dispatches through them, so a
	 * subclass can answer its own action names.
	 */
	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPrevAction() {
		return ACTION + "PREV";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	int getServiceType() {
		return 0;
	}

	int getNotificationId() {
		return 1;
	}

	/**
	 * Plays TRACK_INDEX of the playlist named by PLAYLIST_ID (loading it first when unknown). The
	 * track already loaded goes on or resumes; with no track to play, the last URL is replayed.
	 */
	void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// The list is switched only when the id differs from the one held; a known copy replaces
		// it, and an unknown id parks the intent.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist known = playlists.get(id);
			if (known == null) {
				loadPlaylist(intent);
				return;
			}
			playlist = known;
		}
		// Without TRACK_INDEX the playlist's current index is used; with no playlist the index is
		// -1 and no item is picked.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
		AudioItem item = playlist != null && playlist.isSelectable(index) ? playlist.getItem(index) : null;
		// Example: track 2 is playing and a PLAY for track 2 arrives; it is the same track, so
		// nothing restarts, and a paused track resumes. A PLAY with no valid track while a track
		// is loaded acts the same way.
		if (playbackState != PlaybackState.Stopped && (item == null || AudioItem.isSameTrack(item, currentItem))) {
			if (playbackState == PlaybackState.Paused) {
				resume();
			}
		} else if (item != null) {
			playTrack(index, intent.getStringExtra(EXTRA + "TITLE"));
		} else if (url != null) {
			open(url, null, title, false);
		}
	}

	/**
	 * A manager keeps its status in the preferences named by its prefix without the last dot; a
	 * load it is already running is not asked for again.
	 */
	private void loadPlaylist(Intent intent) {
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		// The prefix must end in one separator character; "p." reads the preferences named "p". A
		// null or empty prefix leaves the status empty.
		String status = prefix == null || prefix.isEmpty() ? "" : getSharedPreferences(prefix.substring(0, prefix.length() - 1), MODE_PRIVATE).getString("STATUS", "");
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// Parked before sending, so a load that finishes at once still finds the waiting service.
		pendingPlay = intent;
		waiting = this;
		try {
			// While the manager reports LOADING or EXPANDING no new load is sent, and the parked
			// PLAY waits for the running one.
			if (load != null && !PlaylistStatus.LOADING.name().equals(status) && !PlaylistStatus.EXPANDING.name().equals(status)) {
				load.send();
			}
		} catch (PendingIntent.CanceledException e) {
			// A cancelled load drops the parked PLAY, but waiting still points at this service.
			pendingPlay = null;
		}
	}

	/**
	 * Assets are read under playlist.folder; a downloadable track found in the cache plays from
	 * its file.
	 */
	private void playTrack(int index, String label) {
		AudioItem item = playlist.getItem(index);
		// The index is stored before opening, so the playlist's current index matches the track
		// being opened.
		playlist.setCurrentIndex(index);
		currentItem = item;
		String path = item.url;
		AssetFileDescriptor asset = null;
		if (item.isAsset()) {
			try {
				// With folder "music" and url "a.mp3" the asset opened is "music/a.mp3"; a null or
				// empty folder opens the url as given.
				asset = getAssets().openFd(playlist.folder != null && !playlist.folder.isEmpty() ? playlist.folder + "/" + path : path);
			} catch (IOException e) {
				// Sets title to the track, so fail's error message names it.
				title = item.title;
				fail();
				return;
			}
		} else {
			// Only the map registered as "audio_cache.dat" is checked; with none registered, the
			// url plays as is.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			// isDownloadable requires a web url and a non-live source, so live streams and local
			// urls never use the cache.
			if (item.isDownloadable() && cache != null && cache.isCached(path)) {
				path = cache.getPath(path);
			}
		}
		// A label from the PLAY's TITLE takes precedence over the track's own title.
		open(path, asset, label != null ? label : item.title, item.source.isLive());
	}

	private void open(String path, AssetFileDescriptor asset, String label, boolean live) {
		// The previous player is released first, so at most one MediaPlayer exists at a time.
		releasePlayer();
		url = path;
		title = label != null && !label.isEmpty() ? label : path;
		streaming = asset == null && path != null && path.matches("(?i)https?://.*");
		player = new AudioPlayer(this, live);
		// A refused focus request does not stop playback; it only leaves focusState at NoFocus.
		requestAudioFocus();
		setPlaybackState(PlaybackState.Preparing);
		// TRACK_CHANGED and the new title go out before the notification brings the service into
		// the foreground.
		onPrepareStart();
		onTitleChanged(title);
		updateNotification(title);
		try {
			// Preparing runs asynchronously: success continues in onPrepared, and failure arrives
			// in onError or in the catch below.
			player.open(path, asset);
		} catch (IOException | RuntimeException e) {
			// RuntimeException is caught too, since setDataSource can throw
			// IllegalArgumentException, IllegalStateException or SecurityException.
			fail();
		}
	}

	/**
	 * Ends playback and reports the error.
	 */
	private void fail() {
		// stop runs first, so the service is already stopped when ERROR is broadcast; title still
		// holds the label, because stopPlayback does not clear it.
		stop();
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR")
				.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_error_playing, title)));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setPlaybackState(PlaybackState.Playing);
		startPlayback();
	}

	void startPlayback() {
		player.mediaPlayer.start();
		onBufferingComplete();
		// The duration is read after start; for a live stream MediaPlayer can report it as
		// unknown.
		onSourceSet(title, player.mediaPlayer.getDuration());
	}

	/**
	 * The playlist may start another track here; if none started, the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// onPlaybackComplete may call playTrack, which replaces player; the new player is not mp,
		// so stop is skipped.
		onPlaybackComplete();
		if (player == null || player.mediaPlayer == mp) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail();
		return true;
	}

	protected void onPlaybackComplete() {
		// A negative index from the playlist means no track follows, and onCompletion then stops
		// the service.
		int next = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
		if (next >= 0) {
			playTrack(next, null);
		}
	}

	protected void onPlaybackStopped() {
	}

	protected void onPrepareStart() {
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
	}

	protected void onBufferingComplete() {
	}

	protected void onSourceSet(String title, long duration) {
	}

	protected void onTitleChanged(String title) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
	}

	/**
	 * giveUpFocus is false when a focus loss pauses, so the gain can resume.
	 */
	void pause(boolean giveUpFocus) {
		// Only Playing pauses; Preparing, Paused and Stopped ignore the request.
		if (playbackState == PlaybackState.Playing) {
			player.mediaPlayer.pause();
			setPlaybackState(PlaybackState.Paused);
			if (giveUpFocus) {
				abandonAudioFocus();
			}
		}
	}

	private void resume() {
		// Focus is asked for again, because pause(true) gave it up.
		requestAudioFocus();
		player.mediaPlayer.start();
		setPlaybackState(PlaybackState.Playing);
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			play(intent);
		}
	}

	/**
	 * Plays the intent's data URI outside any playlist; clearing currentItem keeps a later
	 * playlist PLAY from matching the old track.
	 */
	void loadUrl(Intent intent) {
		currentItem = null;
		open(intent.getDataString(), null, intent.getStringExtra(EXTRA + "TITLE"), false);
	}

	private void previous() {
		// A negative index leaves the current track playing.
		int index = playlist != null ? playlist.previous() : -1;
		if (index >= 0) {
			playTrack(index, null);
		}
	}

	void skip() {
		// Unlike previous, getting no next index stops the service.
		int index = playlist != null ? playlist.next(Playlist.AdvanceMode.MANUAL) : -1;
		if (index >= 0) {
			playTrack(index, null);
		} else {
			stop();
		}
	}

	void rewind() {
		// Live players refuse seeking, so rewind does nothing for them; a paused track seeks
		// without resuming.
		if ((isPlaying() || isPaused()) && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
			player.seekTo(0);
			broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
		}
	}

	void stop() {
		// The order matters: playback is torn down, then the subclass hook runs, then the service
		// asks to end.
		stopPlayback();
		onPlaybackStopped();
		stopSelf();
	}

	/**
	 * Stops the player, gives up audio focus and leaves the foreground; the service stays, with no
	 * current item.
	 */
	public void stopPlayback() {
		currentItem = null;
		releasePlayer();
		abandonAudioFocus();
		// true also removes the notification.
		stopForeground(true);
		// Skipping this when already Stopped keeps repeated stops from sending duplicate
		// STATE_CHANGED broadcasts.
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			player = null;
		}
	}

	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		if (playlist != null) {
			// Keeps the playlist's copy of the state equal to the service's.
			playlist.state = state;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED")
				.putExtra(EXTRA + "STATE", state.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	/**
	 * Shows the text in the foreground notification, which opens the playlist's screen.
	 */
	void updateNotification(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_audio_notification).setContentTitle(text).setOngoing(true);
		if (playlist != null && playlist.id != null) {
			// playlist.id is used as an activity class name; tapping the notification opens that
			// activity with fromNotification set.
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras on each update.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Each call reposts under the same id, replacing the text of the current notification.
		startForeground(getNotificationId(), builder.build());
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest buildFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(focusHandler).build();
	}

	void requestAudioFocus() {
		// Asks only when focus is not held, using the request object on O and later and the stream
		// form before that.
		if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHandler.requestFocus(buildFocusRequest()) : focusHandler.requestFocus(AudioManager.STREAM_MUSIC))) {
			focusState = FocusState.Focused;
		}
	}

	void abandonAudioFocus() {
		if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? focusHandler.abandonFocus(buildFocusRequest()) : focusHandler.abandonFocus())) {
			focusState = FocusState.NoFocus;
		}
	}

	public PlaybackState getState() {
		return playbackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * With auto start on, a stopped service starts the playlist's current track.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// With auto start off, or while a track is loaded, only the reference is swapped.
		if (autoStart && isStopped() && playlist != null && playlist.isSelectable(playlist.getCurrentIndex())) {
			playTrack(playlist.getCurrentIndex(), null);
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * The position in milliseconds, -1 when no track is loaded.
	 */
	public int getPosition() {
		// Preparing counts as no track here and also returns -1.
		return isPlaying() || isPaused() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return streaming && !isStopped();
	}

	public boolean hasCurrentTrack() {
		return !isStopped();
	}

	public String getCurrentTitle() {
		return title;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// Reports SEQUENTIAL when no playlist is set.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Ignored when no playlist is set.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * A transient loss pauses until the gain; a lasting loss pauses for good.
	 */
	class FocusHandler implements AudioManager.OnAudioFocusChangeListener {
		private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		boolean requestFocus(AudioFocusRequest request) {
			return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean requestFocus(int streamType) {
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus(AudioFocusRequest request) {
			return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		boolean abandonFocus() {
			return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int change) {
			// Example: a call takes focus transiently while playing, so resumeOnFocusGain becomes
			// true and the later AUDIOFOCUS_GAIN resumes; after a lasting AUDIOFOCUS_LOSS the flag
			// is false, so the gain only records focus.
			if (change == AudioManager.AUDIOFOCUS_GAIN) {
				focusState = FocusState.Focused;
				if (resumeOnFocusGain && isPaused()) {
					resume();
				}
				resumeOnFocusGain = false;
			} else {
				focusState = FocusState.NoFocus;
				// Every change other than AUDIOFOCUS_GAIN pauses, ducking included. pause(false)
				// skips abandoning, because focusState is already NoFocus.
				resumeOnFocusGain = isPlaying() && change != AudioManager.AUDIOFOCUS_LOSS;
				pause(false);
			}
		}
	}
}

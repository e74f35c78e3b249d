/*
 * Soundboard playback service built on AudioService. onStartCommand maps its own action strings to
 * playback commands. Audio focus goes through focusHandler, using an AudioFocusRequest on Android
 * O and later and the stream-based call before that. focusState makes requests and abandons happen
 * only on real changes. A receiver pauses playback when audio becomes noisy. When a sound is
 * prepared, the service marks it playing, updates the notification and starts playback.
 */
package com.mivorio.dev665279.app990113;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class SoundboardService extends AudioService {
	/**
	 * Built once on first use and then reused, so abandonAudioFocus passes focusHandler the same
	 * object requestAudioFocus did.
	 */
	protected AudioFocusRequest focusRequest = null;

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev665279.app990113.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev665279.app990113.soundboard.action.PAUSE";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev665279.app990113.soundboard.action.SKIP";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev665279.app990113.soundboard.action.STOP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev665279.app990113.soundboard.action.REWIND";
	}

	@Override
	final void requestAudioFocus() {
		// Focus is requested only when it isn't already held and a focusHandler exists, and
		// focusState becomes Focused only if the request is granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusHandler != null && focusHandler.requestFocus(buildFocusRequest())) {
				focusState = FocusState.Focused;
			}
		}
		else {
			if (focusState != FocusState.Focused && focusHandler != null && focusHandler.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	final AudioFocusRequest buildFocusRequest() {
		if (focusRequest == null) {
			// Both callers check focusHandler for null first, so the listener set here is
			// non-null. Accepting delayed gain lets focus arrive later, and pausing on duck means
			// the system reports ducking to the listener instead of lowering the volume itself.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusHandler)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// focusState returns to NoFocus only when focusHandler reports a successful abandon.
			if (focusState == FocusState.Focused && focusHandler != null && focusHandler.abandonFocus(buildFocusRequest())) {
				focusState = FocusState.NoFocus;
			}
		}
		else {
			if (focusState == FocusState.Focused && focusHandler != null && focusHandler.abandonFocus()) {
				focusState = FocusState.NoFocus;
			}
		}
	}

	@Override
	final int getServiceType() {
		return 1;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Order: mark the state playing, show the title with the "playing" label in brackets, then
		// start playback.
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " ("+ getString(com.mivorio.dev665279.app990113.R.string.audio_notification_playing) +")");
		startPlayback();
	}

	@Override
	final protected void onPlaybackComplete() {

	}

	@Override
	final protected void onPlaybackStopped() {

	}

	@Override
	final protected void onPrepareStart() {

	}

	@Override
	final protected void onBufferingComplete() {

	}

	@Override
	final protected void onSourceSet(String title, long duration) {
	}

	@Override
	final protected void onTitleChanged(String title) {

	}

	@Override
	final int getNotificationId() {
		return 2;
	}

	@Override
	final void play(Intent intent) {
		// If a sound is already playing and the player can seek, it jumps back to 0 before the
		// normal play runs.
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerCommand.SEEK_TO)) {
			player.seekTo(0);
		}
		super.play(intent);
	}

	/**
	 * On ACTION_AUDIO_BECOMING_NOISY, for example when headphones are unplugged, this builds a
	 * pause intent and passes it straight to onStartCommand rather than starting a service. The
	 * onStartCommand shown reads only the action, so it calls pause(true).
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				Intent pauseIntent = new Intent(getPauseAction(), null, context, AudioService.class);
				pauseIntent.putExtra("com.mivorio.dev665279.app990113.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(pauseIntent, 0, 0);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// Registered on the application context and paired with the unregister in onDestroy;
			// any registration error is swallowed.
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception ex) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Errors are ignored, such as the one unregisterReceiver raises if registration never
			// succeeded.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch (Exception ex) {
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing.
		if (intent != null) {
			String action = intent.getAction();
			// The first five strings match the getXAction values; URL, PAUSE_IF_PLAYING and
			// PLAY_IF_PAUSED have no getter, and unknown actions fall through.
			if ("com.mivorio.dev665279.app990113.soundboard.action.PLAY".equals(action)) {
				play(intent);
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.SKIP".equals(action)) {
				skip();
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.STOP".equals(action)) {
				stop();
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.REWIND".equals(action)) {
				rewind();
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.URL".equals(action)) {
				loadUrl(intent);
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			} else if ("com.mivorio.dev665279.app990113.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to restore it.
		return START_NOT_STICKY;
	}
}

package com.mivorio.dev665279.app990113;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * One MediaPlayer for one track; AudioService gets its callbacks. A live stream cannot seek.
 */
class AudioPlayer {
	enum PlayerCommand { SEEK_TO }

	final MediaPlayer mediaPlayer = new MediaPlayer();
	private final boolean live;

	AudioPlayer(AudioService service, boolean live) {
		this.live = live;
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnPreparedListener(service);
		mediaPlayer.setOnCompletionListener(service);
		mediaPlayer.setOnErrorListener(service);
	}

	/**
	 * Plays an asset when one is given, else the path or URL; preparing ends in onPrepared.
	 */
	void open(String path, AssetFileDescriptor asset) throws IOException {
		if (asset != null) {
			mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			asset.close();
		} else {
			mediaPlayer.setDataSource(path);
		}
		mediaPlayer.prepareAsync();
	}

	boolean supports(PlayerCommand command) {
		return !live;
	}

	void seekTo(int position) {
		mediaPlayer.seekTo(position);
	}
}

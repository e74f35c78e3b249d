/*
 * Tests AudioService and SoundboardService playback with Robolectric's ShadowMediaPlayer, which
 * never fetches BASE and uses URLs only as data-source keys. Commands go straight to
 * onStartCommand. send() then idles the main looper, and finish() advances its clock by one 1 s
 * track length so the current track completes. A local receiver records state, now-playing,
 * position, track and error broadcasts for states() and sent() to read back. The tests cover
 * playlists, repeat and shuffle, audio focus, notifications, cached and asset tracks, playlist
 * loading and player errors.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev665279.app990113.";
    /**
     * Prefixes for AudioService actions (A), SoundboardService actions (SB) and extras (E).
     */
    private static final String A = P + "audio.action.", SB = P + "soundboard.action.", E = P + "extra.";
    private static final String BASE = "http://127.0.0.1:8000/";

    private Application app;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Every data source is a 1 s track that prepares at once, unless a test makes it fail. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppLauncher.bindServices();
        service = AppLauncher.service(AudioService.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Tracks T0.. at BASE/t0.mp3.. of the given types, as the radio builds them. */
    private static Playlist playlist(String id, String... types) {
        // For example, playlist("r", "file", "live") gives T0 at BASE/t0.mp3 of type file and T1
        // at BASE/t1.mp3 of type live.
        int n = types.length;
        String[] files = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = BASE + "t" + i + ".mp3";
            titles[i] = "T" + i;
        }
        return new Playlist.PlaylistBuilder(id, "Radio").addTracks(files, titles, new String[n], types).build();
    }

    /**
     * Tests pass -1 as the index for commands that name no track.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(E + "TRACK_INDEX", index), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the playing 1 s track end. */
    private static void finish() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /**
     * The STATE extra of each STATE_CHANGED broadcast, in order.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATE_CHANGED"))
                states.add(i.getStringExtra(E + "STATE"));
        return states;
    }

    /**
     * With a null extra each matching broadcast adds its own name, so size() counts them.
     * Otherwise the extra goes through String.valueOf, which turns an int 3 into "3".
     */
    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : broadcasts)
            if (i.getAction().equals(P + "broadcast." + name))
                values.add(extra != null ? String.valueOf(i.getExtras().get(E + extra)) : name);
        return values;
    }

    /**
     * The data source set on the service's current MediaPlayer.
     */
    private static DataSource source(AudioService s) {
        return shadowOf(s.player.mediaPlayer).getDataSource();
    }

    private ShadowAudioManager.AudioFocusRequest lastFocusRequest() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
    }

    @Test
    public void radioPlaylistPlaysThroughTheService() {
        // onBind returns a ServiceBinder whose reference holds this very service.
        AudioService bound = (AudioService) ((ServiceBinder) service.onBind(new Intent(A + "START").putExtra(E + "PLAYER_TYPE", 3))).reference.get();
        assertSame(service, bound);
        Playlist list = playlist(Radio259140.class.getName(), "file", "live");
        service.setPlaylist(list);
        service.setAutoStart(false);

        // Track 1 is of type live, so the service streams it and the player does not support
        // SEEK_TO.
        send(A + "PLAY", 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(Arrays.asList("3", "3"), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("T1"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertEquals(DataSource.toDataSource(BASE + "t1.mp3"), source(service));
        assertTrue(service.isStreaming() && service.hasCurrentTrack() && !service.player.supports(AudioPlayer.PlayerCommand.SEEK_TO));
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        assertSame(service.focusHandler, lastFocusRequest().listener);
        // The foreground notification has id 1, shows the track title and opens the activity named
        // by the playlist id.
        Notification note = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("T1", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Radio259140.class.getName(), shadowOf(note.contentIntent).getSavedIntent().getComponent().getClassName());

        MediaPlayer player = service.player.mediaPlayer;
        // Pausing gives up focus; resuming then keeps the same MediaPlayer instead of preparing a
        // new one.
        send(A + "PAUSE", -1);
        assertTrue(service.isPaused() && service.getPosition() >= 0);
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        send(A + "PLAY", 1);
        assertTrue(service.isPlaying());
        assertSame(player, service.player.mediaPlayer);

        // NEXT from index 1, the last track, lands on index 0, while PREV at index 0 stays at 0.
        send(A + "NEXT", -1);
        assertEquals("T0", service.getCurrentTitle());
        assertEquals(0, list.getCurrentIndex());
        send(A + "PREV", -1);
        assertEquals(0, list.getCurrentIndex());
        // STOP clears the current track, resets the position to -1, leaves the foreground and sets
        // the playlist state to Stopped.
        send(A + "STOP", -1);
        assertTrue(service.isStopped() && !service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.state);
    }

    /** The cache's download-and-play intent names a playlist the service does not hold. */
    @Test
    public void playLoadsItsPlaylistThroughTheManager() throws Exception {
        Playlist saved = playlist("onDemand", "file", "file");
        // The saved playlist is the one the load intent below reads back.
        new Playlist.PlaylistLoader(saved).save(app, "Radio259140_playlist.json");
        Intent play = new Intent(A + "PLAY", null, app, AudioService.class).putExtra(E + "TRACK_INDEX", 1)
                .putExtra(E + "PLAYER_TYPE", 3).putExtra(E + "PLAYLIST_ID", saved.id).putExtra(E + "TITLE", "Second")
                .putExtra(E + "PLAYLIST_MANAGER_PREFIX", Radio259140_PlaylistManager.getKeyPrefix())
                .putExtra(E + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Radio259140_PlaylistManager.createLoadIntent(app, "Radio259140_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
        // The service holds no playlist with this id, so it stays stopped until the load intent
        // runs.
        service.onStartCommand(play, 0, 1);
        assertTrue(service.isStopped());

        // pump() delivers pending intents and returns them; a LOAD must be among them, after which
        // the service plays.
        assertTrue(AppLauncher.pump().stream().anyMatch(i -> (P + "Radio259140.PlaylistManager.action.LOAD").equals(i.getAction())));
        assertTrue(service.isPlaying());
        assertEquals(saved.id, service.getPlaylist().id);
        // The service plays a loaded copy, not the saved object, and shows the TITLE extra in
        // place of the track's T1.
        assertNotSame(saved, service.getPlaylist());
        assertEquals("Second", service.getCurrentTitle());
        assertEquals(DataSource.toDataSource(BASE + "t1.mp3"), source(service));

        // A second PLAY for it finds the loaded copy without another load.
        service.setPlaylist(null);
        service.onStartCommand(play, 0, 1);
        assertTrue(AppLauncher.pump().stream().noneMatch(i -> String.valueOf(i.getAction()).endsWith("LOAD")));
        assertTrue(service.isPlaying());
    }

    @Test
    public void cachedTrackPlaysFromItsFileAndMissingAssetFails() {
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setSaved(BASE + "t0.mp3", true);
        cache.setPath(BASE + "t0.mp3", "/data/cache/t0.mp3");
        // Registers the map under the cache file name the service looks up; the finally block
        // clears it so later tests do not see it.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        try {
            service.setPlaylist(playlist("cached", "file"));
            send(A + "PLAY", 0);
            // A saved entry makes the service play the stored file path instead of streaming the
            // URL.
            assertEquals(DataSource.toDataSource("/data/cache/t0.mp3"), source(service));
            assertTrue(service.isPlaying() && !service.isStreaming());
            Playlist assets = new Playlist.PlaylistBuilder("assets", "Assets").addTracks(new String[] {"none.mp3"},
                    new String[] {"None"}, new String[1], new String[] {"asset"}).build();
            // The asset folder holds no none.mp3, so PLAY stops and reports an error naming the
            // track title.
            assets.folder = "Website747466";
            service.setPlaylist(assets);
            send(A + "PLAY", 0);
            assertTrue(service.isStopped());
            assertEquals(Arrays.asList("Unable to play None"), sent("ERROR", "ERROR_MESSAGE"));
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void soundboardSoundPlaysThroughItsIntents() {
        SoundboardService sound = AppLauncher.service(SoundboardService.class);
        // The sound's URL comes in as the intent's data, with its title in the TITLE extra.
        sound.onStartCommand(new Intent(SB + "URL", Uri.parse(BASE + "boing.mp3")).putExtra(E + "TITLE", "Boing"), 0, 1);
        idle();
        assertTrue(sound.isPlaying());
        // The soundboard uses notification id 2, apart from AudioService's 1, and asks for full
        // AUDIOFOCUS_GAIN.
        assertEquals(2, shadowOf(sound).getLastForegroundNotificationId());
        assertEquals("Boing (playing)", shadowOf(sound).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, lastFocusRequest().audioFocusRequest.getFocusGain());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(sound.getPosition() >= 400);
        // PLAY while playing restarts from position 0.
        sound.onStartCommand(new Intent(SB + "PLAY"), 0, 2);
        idle();
        assertEquals(0, sound.getPosition());
        assertTrue(sound.isPlaying());

        // Pairs of a command and the state expected after it. For example, PAUSE_IF_PLAYING while
        // paused stays Paused, REWIND keeps playing and SKIP stops.
        String[] steps = {"PAUSE", "Paused", "PAUSE_IF_PLAYING", "Paused", "PLAY_IF_PAUSED", "Playing", "PAUSE_IF_PLAYING", "Paused", "PLAY", "Playing", "REWIND", "Playing", "SKIP", "Stopped", "PLAY", "Playing", "STOP", "Stopped"};
        for (int i = 0; i < steps.length; i += 2) {
            sound.onStartCommand(new Intent(SB + steps[i]), 0, 3);
            idle();
            assertEquals(steps[i], steps[i + 1], sound.getState().name());
        }
        sound.onStartCommand(new Intent(SB + "PLAY"), 0, 4);
        idle();
        // A becoming-noisy broadcast pauses playback; a paused sound does not run to its end as
        // time passes.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertTrue(sound.isPaused());
        finish();
        assertTrue(sound.isPaused());
        sound.onStartCommand(new Intent(SB + "PLAY"), 0, 5);
        // Played through to its end, the sound stops and the service leaves the foreground.
        finish();
        assertTrue(sound.isStopped() && shadowOf(sound).isForegroundStopped());
    }

    @Test
    public void finishedTrackAdvancesByRepeatAndShuffle() {
        Playlist list = playlist("modes", "file", "file", "file");
        service.setPlaylist(list);
        // Starting at index 1 of 3, the end of T1 moves on to T2; with repeat off the end of T2
        // stops.
        send(A + "PLAY", 1);
        finish();
        assertEquals("T2", service.getCurrentTitle());
        assertTrue(service.isPlaying());
        finish();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from T2 back to T0.
        send(A + "PLAY", 2);
        finish();
        assertEquals("T0", service.getCurrentTitle());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays T0 on a new MediaPlayer rather than reusing the old one.
        MediaPlayer before = service.player.mediaPlayer;
        finish();
        assertEquals("T0", service.getCurrentTitle());
        assertNotSame(before, service.player.mediaPlayer);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // With shuffle, each finished track starts another, and the title always matches the
        // playlist's current index.
        for (int i = 0; i < 5; i++) {
            finish();
            assertTrue(service.isPlaying());
            assertEquals(service.getCurrentTitle(), "T" + list.getCurrentIndex());
        }
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        service.setPlaylist(playlist("focus", "file"));
        send(A + "PLAY", 0);
        AudioManager.OnAudioFocusChangeListener listener = lastFocusRequest().listener;
        // A transient loss pauses and a later gain resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(service.isPlaying());
        // After a permanent loss, a later gain does not resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        assertTrue(service.isPaused());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Paused"), states());
    }

    @Test
    public void failingSourceEndsInError() {
        // Setting the t0 data source now throws, so PLAY stops at once, reports an error and holds
        // no focus.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "t0.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("errors", "file", "file"));
        send(A + "PLAY", 0);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Unable to play T0"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);

        send(A + "PLAY", 1);
        assertTrue(service.isPlaying());
        // A player error during playback also stops the service; both failures add an ERROR
        // broadcast.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("Preparing", "Stopped", "Preparing", "Playing", "Stopped"), states());
        assertEquals(2, sent("ERROR", null).size());
    }
}

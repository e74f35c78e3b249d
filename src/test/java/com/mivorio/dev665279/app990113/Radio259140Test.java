package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Radio259140 from its start, with the real playlist manager, AudioService, AudioCacheService and
 * the station stand-in of stubs/station serving the shipped station data on port 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio259140Test {
    private static final String P = "com.mivorio.dev665279.app990113.", PM = P + "Radio259140.PlaylistManager.";
    private static final String STREAM = "http://127.0.0.1:8000/stream", TONE = "http://127.0.0.1:8000/tone.wav";
    private static Process station;

    private Application app;
    private AudioService audio;
    private Radio259140 activity;
    private final List<String> handled = new ArrayList<>();
    private final List<ActivityController<Radio259140>> screens = new ArrayList<>();

    @BeforeClass
    public static void startStation() throws Exception {
        station = new ProcessBuilder("java", "stubs/station/Station.java", "8000").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket("127.0.0.1", 8000)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @AfterClass
    public static void stopStation() throws InterruptedException {
        station.destroy();
        station.waitFor();
    }

    /** Both services are real and answer the screen's binds; every media source prepares at once. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class), bindCache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), audio.onBind(start));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(), cache.onBind(bindCache));
    }

    /** Stopped screens unregister their receivers from the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ActivityController<Radio259140> screen : screens)
            screen.pause().stop().destroy();
    }

    /** The user leaves the screen: it stops, and its save runs. */
    private void leave() {
        screens.remove(screens.size() - 1).pause().stop();
        pump();
        handled.clear();
    }

    private Radio259140 launch() {
        ActivityController<Radio259140> controller = Robolectric.buildActivity(Radio259140.class).setup();
        screens.add(controller);
        pump();
        return activity = controller.get();
    }

    /** Runs the services the app started (the manager's actions are logged in handled) until all is idle. */
    private void pump() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(Radio259140_PlaylistManager.class.getName())) {
                handled.add(intent.getAction().replace(PM + "action.", ""));
                Robolectric.buildIntentService(Radio259140_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Playlist playlist() {
        return audio.getPlaylist();
    }

    /** The row's long-press menu, as group ids. */
    private List<Integer> menu(int position, ContextMenuBuilder menu) {
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    private void select(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu(position, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
                activity.onContextItemSelected(item);
        }
        pump();
    }

    /** Waits for a background fetch to end in the track info dialog (2). */
    private Dialog trackInfo(int position) {
        ShadowDialog.reset();
        select(position, 6);
        await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets background tasks end and post their results, for up to 5 s. */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(25);
            idle();
        }
    }

    /** Hands the screen a list the way the manager does after a load. */
    private void loadList(AudioItem... items) {
        Playlist list = new Playlist(Radio259140.class.getName(), "Test", new ArrayList<>(Arrays.asList(items)));
        Radio259140_PlaylistManager.setCurrentPlaylist(list);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        pump();
    }

    @Test
    public void stationListIsExpandedSavedShownAndPlayedOnClick() {
        launch();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled);
        assertEquals(PlaylistStatus.SAVED, Radio259140_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Radio259140_playlist.json").exists());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Stand-in FM (playlist)", text(row(1), R.id.row_title));
        assertEquals("http://127.0.0.1:8000/live", playlist().getUrl(1));
        assertEquals("Stand-in FM", audio.getCurrentTitle());
        row(2).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(TONE, audio.getCurrentItem().url);
        assertEquals("Stand-in tone", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenFollowsIt() {
        launch();
        View pause = activity.findViewById(R.id.pause), time = activity.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, pause.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pump();
        assertEquals("0:02", ((TextView) time).getText().toString());
        pause.performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        activity.findViewById(R.id.next).performClick();
        pump();
        assertEquals(1, playlist().getCurrentIndex());
        assertEquals(View.VISIBLE, time.getVisibility());
        activity.findViewById(R.id.stop).performClick();
        pump();
        assertTrue(audio.isStopped());
        assertEquals("", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShareFromTheMenu() {
        launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Stand-in FM " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextNamesTitleArtistAlbumYearAndStreamUrl() {
        launch();
        AudioItem song = new AudioItem(STREAM, "Song", null, AudioItem.Source.LIVE), file = new AudioItem("a.mp3", "Tune", null, AudioItem.Source.FILE);
        song.artist = "A";
        song.year = "1999";
        file.album = "B";
        loadList(song, file);
        select(0, 4);
        assertEquals("Listening to Song (A, 1999) " + STREAM, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        select(1, 4);
        assertEquals("Listening to Tune (B)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStationShowsItsServerStats() {
        launch();
        Dialog dialog = trackInfo(0);
        assertEquals("Stand-in FM\n\nStand-in tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        String stats = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("The station is on the air\nListeners: 0 (0 unique)") && stats.endsWith("Max listeners: 32\nBitrate: 128 kbps"));
        assertEquals(null, activity.lastBadHtml);
    }

    @Test
    public void stationWithoutStatsIsRememberedAndFileShowsItsTags() throws Exception {
        launch();
        String dead = "http://127.0.0.1:1/stream";
        loadList(new AudioItem(dead, "Gone FM", "Off the air", AudioItem.Source.LIVE), new AudioItem(TONE, "Tone", null, AudioItem.Source.FILE));
        Dialog dialog = trackInfo(0);
        assertEquals(dead, activity.lastBadHtml);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Off the air", text(dialog.getWindow().getDecorView(), R.id.description_text));
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        dialog = trackInfo(1);
        assertEquals("Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2024", text(dialog.getWindow().getDecorView(), R.id.year_text));
    }

    @Test
    public void setRingtoneServiceCopiesSetsAndReports() throws Exception {
        launch();
        assertFalse(menu(2, new ContextMenuBuilder(activity)).contains(1));
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        for (String url : new String[] {TONE, "http://127.0.0.1:8000/missing.mp3"}) {
            Intent intent = new Intent(app, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Tone", null, AudioItem.Source.FILE))
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        }
        idle();
        assertEquals(16044, copy.size());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        assertEquals(P + "SetRingtoneService.ERROR", results.get(1).getAction());
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void cacheActionsFollowTheRowsStatus() {
        launch();
        await(() -> text(row(0), R.id.row_status).equals("Streaming"));
        assertEquals("Streaming", text(row(0), R.id.row_status));
        assertEquals(Arrays.asList(6, 4, 16, 17), menu(0, new ContextMenuBuilder(activity)));
        assertEquals(Arrays.asList(6, 4, 11, 12, 14), menu(2, new ContextMenuBuilder(activity)));
        select(2, 12);
        assertEquals(Arrays.asList(6, 4, 13, 14), menu(2, new ContextMenuBuilder(activity)));
        select(0, 16);
        assertTrue(audio.isPaused());
    }

    @Test
    public void savedListIsLoadedWhileFreshAndExpandedWhenStale() throws Exception {
        launch();
        leave();
        launch();
        assertEquals(Arrays.asList("LOAD", "SAVE"), handled);
        leave();
        File saved = new File(activity.getFilesDir(), "Radio259140_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        launch();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled);
    }

    @Test
    public void loadedListTakesOverTheServicesCurrentTrack() {
        launch();
        row(1).performClick();
        pump();
        Playlist playing = playlist();
        leave();
        launch();
        assertTrue(playlist() != playing && playlist().sameAs(playing));
        assertEquals(1, playlist().getCurrentIndex());
        assertSame(AudioService.PlaybackState.Playing, playlist().state);
        assertNotNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
    }
}

package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Radio259141 as a user drives it, with AudioService, AudioCacheService and the playlist manager
 * handling what the screen starts, and a station stand-in on 127.0.0.1:8000 (as stubs/station).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio259141Test {

    private static final String E = "com.mivorio.dev665279.app990113.extra.";
    private static final String STREAM = "http://127.0.0.1:8000/stream", TONE = "http://127.0.0.1:8000/tone.wav";

    private Application app;
    private HttpServer station;
    private volatile boolean noStats;
    private volatile int statsRequests;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Radio259141> controller;
    private Radio259141 radio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int tries = 0; station == null; tries++) {
            try {
                station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
            } catch (BindException e) { // another run holds the port for a while
                if (tries == 60)
                    throw e;
                Thread.sleep(1000);
            }
        }
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/listen.m3u") ? ("#EXTM3U\n" + STREAM + "\n").getBytes()
                    : path.equals("/7.html") && !noStats ? "<html><body>3,1,5,32,4,128,Test Song</body></html>".getBytes() : null;
            if (path.equals("/7.html"))
                statsRequests++;
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        station.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev665279.app990113.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        station.stop(0);
    }

    /** Starts the screen from scratch, as the launcher does, and lets everything it starts run. */
    private List<Intent> start() {
        controller = Robolectric.buildActivity(Radio259141.class).setup();
        radio = controller.get();
        return pump();
    }

    /** Runs the main looper and hands each started service intent to its service; returns them. */
    private List<Intent> pump() {
        List<Intent> started = new ArrayList<>();
        for (Intent i; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null)
                return started;
            started.add(i);
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                audio.onStartCommand(i, 0, 1);
            else if (name.equals(Radio259141_PlaylistManager.class.getName()))
                Robolectric.buildIntentService(Radio259141_PlaylistManager.class, i).create().handleIntent();
        }
    }

    private View row(int position) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks its context menu entry of the group; returns the services it started, null if not offered. */
    private List<Intent> pick(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                radio.onContextItemSelected(item);
                return pump();
            }
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void click(int id) {
        radio.findViewById(id).performClick();
        pump();
    }

    @Test
    public void stationListIsExpandedFromTheStationsSavedAndLoadedNextTime() {
        start();
        assertEquals(PlaylistStatus.SAVED, Radio259141_PlaylistManager.readStatus(radio));
        assertTrue(new File(radio.getFilesDir(), "Radio259141_playlist.json").exists());
        assertEquals(2, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Stand-in Two", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(STREAM, audio.getPlaylist().getUrl(0));
        controller.pause().stop().destroy();
        pump();

        List<String> actions = new ArrayList<>();
        for (Intent i : start())
            if (i.getComponent().getClassName().equals(Radio259141_PlaylistManager.class.getName()))
                actions.add(i.getAction().replace(Radio259141_PlaylistManager.getActionPrefix(), ""));
        assertEquals("action.LOAD", actions.get(0));
        assertFalse(actions.contains("action.EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Radio259141_PlaylistManager.readStatus(radio));
        assertEquals(2, audio.getPlaylist().size());
    }

    @Test
    public void screenPlaysTheFirstStationAndFollowsRowsAndControls() {
        start();
        assertTrue(audio.isPlaying());
        assertEquals("Stand-in Two", text(R.id.track_title));
        row(1).performClick();
        pump();
        assertEquals(TONE, audio.getCurrentItem().url);
        assertEquals("Stand-in Two tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShare() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(radio.getString(R.string.listening_to, "Stand-in Two") + " " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
        pick(1, 4);
        assertEquals(radio.getString(R.string.listening_to, "Stand-in Two tone " + TONE),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStationShowsItsServerStats() {
        start();
        pick(0, 6);
        assertEquals("Stand-in Two\n\nTest Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, 128)));
        assertEquals("The local station stand-in, found through its playlist file", dialogText(R.id.description_text));
        assertNull(radio.lastBadHtml);
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsToTheService() throws Exception {
        start();
        assertNull(pick(1, 1)); // the screen ships with the sound entries off
        java.lang.reflect.Field enabled = Radio259141.class.getDeclaredField("ringtoneEnabled");
        enabled.setAccessible(true);
        enabled.set(radio, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(1, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(radio.getString(android.R.string.ok), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(radio).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(radio).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        Intent set = pump().get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(TONE, ((AudioItem) set.getParcelableExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_ITEM")).url);
    }

    @Test
    public void cacheActionsGoThroughTheBoundCacheService() throws IOException {
        start();
        assertEquals("Streaming", ((TextView) row(0).findViewById(R.id.row_status)).getText().toString());
        Intent download = pick(1, 12).get(0);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TONE, download.getStringExtra(E + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getItem(TONE).status);
        File file = new File(cache.getItem(TONE).filePath);
        new FileOutputStream(file).close();
        cache.setSaved(TONE, true);
        cache.setProgress2(TONE, 5000);
        pick(1, 18);
        assertEquals(0, cache.getItem(TONE).progress);
        assertTrue(cache.getItem(TONE).cached);
    }

    @Test
    public void cacheSyncKeepsASavedFlagOnlyWhileItsFileExists() throws IOException {
        start();
        String path = cache.getCachedFilePath("kept.wav");
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        AudioCacheService.getCache("audio_cache.dat").setPath(TONE, path);
        cache.setSaved(TONE, true);
        cache.setSaved(STREAM, true);
        controller.stop().restart();
        pump();
        assertTrue(cache.getItem(TONE).cached);
        assertFalse(cache.getItem(STREAM).cached);
    }

    @Test
    public void aStationWithoutStatsIsRememberedAndNotAskedAgain() {
        start();
        noStats = true;
        pick(0, 6);
        assertEquals(STREAM, radio.lastBadHtml);
        assertEquals("Stand-in Two", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        int asked = statsRequests;
        noStats = false;
        pick(0, 6); // asked again: no query, its own title only
        assertEquals(asked, statsRequests);
        assertEquals("Stand-in Two", radio.trackTitle);
        assertEquals("", radio.trackShoutcast);
    }

    @Test
    public void fileTrackInfoShowsItsTagsUnderTheStationTitle() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        start();
        pick(1, 6);
        assertEquals("Stand-in Two tone", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text));
        assertNull(radio.pendingTrackInfoItem);
    }

    @Test
    public void unreadableAssetShowsTheItemAndNothingPendingReportsTheFailure() {
        start();
        radio.pendingTrackInfoItem = new AudioItem("missing.mp3", "Lost", "Not in the assets", AudioItem.Source.ASSET);
        radio.showDialog(3);
        pump();
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Not in the assets", dialogText(R.id.description_text));
        radio.showDialog(3);
        pump();
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Drives the Radio259141 screen with AudioService and AudioCacheService bound. It covers station
 * list expansion and reload, rows and transport controls, shuffle, repeat and share, the track
 * info dialog for live, file and asset items, the two permission steps before SetRingtoneService,
 * and cache actions. setUp makes every AsyncTask run inline on the caller's thread, so background
 * work has mostly finished when pump returns; a test can swap the executor to hold tasks back.
 * Each test starts its screen through start(), and tearDown takes it down.
 */
package com.mivorio.dev665279.app990113;

import static com.mivorio.dev665279.app990113.AppLauncher.bindServices;
import static com.mivorio.dev665279.app990113.AppLauncher.pick;
import static com.mivorio.dev665279.app990113.AppLauncher.pump;
import static com.mivorio.dev665279.app990113.AppLauncher.row;
import static com.mivorio.dev665279.app990113.AppLauncher.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Radio259141 as a user drives it, with AudioService, AudioCacheService and the playlist manager
 * handling what the screen starts, and the station stand-in of stubs/station on 127.0.0.1:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio259141Test {

    /**
     * E prefixes the extras the screen puts on the intents it starts, such as FROM_URI on a
     * download.
     */
    private static final String E = "com.mivorio.dev665279.app990113.extra.";
    private static final String LIVE = "http://127.0.0.1:8000/live", TONE = "http://127.0.0.1:8000/tone.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends Activity> controller;
    private Radio259141 radio;

    @ClassRule
    public static final ExternalResource station = AppLauncher.station();

    @Before
    public void setUp() throws Exception {
        bindServices();
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // Runnable::run makes each AsyncTask execute at once on the thread that submits it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // controller is null only when a test failed before start().
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /** Starts the screen from scratch, as the launcher does, and lets everything it starts run. */
    private void start() throws Exception {
        controller = AppLauncher.start(new Intent(app, Radio259141.class));
        radio = (Radio259141) controller.get();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A field that is not visible reads as empty, so a test can check that a section is absent
        // by comparing with "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void click(int id) throws Exception {
        radio.findViewById(id).performClick();
        // pump lets the work the click started finish before the caller asserts. Its returned
        // intents are ignored here.
        pump();
    }

    @Test
    public void stationListIsExpandedFromTheStationsSavedAndLoadedNextTime() throws Exception {
        start();
        assertEquals(PlaylistStatus.SAVED, Radio259141_PlaylistManager.readStatus(radio));
        assertTrue(new File(radio.getFilesDir(), "Radio259141_playlist.json").exists());
        // The expanded list has two rows: the live station and the tone.
        assertEquals(2, ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Stand-in Two", ((TextView) row(radio, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(LIVE, audio.getPlaylist().getUrl(0));
        // The first screen is taken down, and pump lets its stop-time save finish before the
        // second start.
        controller.pause().stop().destroy();
        pump();

        // Clearing the record leaves only what the second start triggered.
        AppLauncher.handled.clear();
        start();
        String pm = Radio259141_PlaylistManager.getActionPrefix() + "action.";
        // Only actions with the manager's prefix are kept. LOAD must come first and no EXPAND may
        // follow, because the saved list is reused.
        List<String> actions = AppLauncher.handled.stream().map(Intent::getAction).map(String::valueOf).filter(a -> a.startsWith(pm)).collect(Collectors.toList());
        assertEquals(pm + "LOAD", actions.get(0));
        assertFalse(actions.contains(pm + "EXPAND"));
        assertEquals(PlaylistStatus.SAVED, Radio259141_PlaylistManager.readStatus(radio));
        assertEquals(2, audio.getPlaylist().size());
    }

    @Test
    public void screenPlaysTheFirstStationAndFollowsRowsAndControls() throws Exception {
        start();
        // The screen starts playing row 0 by itself.
        assertTrue(audio.isPlaying());
        assertEquals("Stand-in Two", text(R.id.track_title));
        row(radio, 1).performClick();
        pump();
        assertEquals(TONE, audio.getCurrentItem().url);
        assertEquals("Stand-in Two tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, radio.findViewById(R.id.pause).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // From index 1, two manual nexts wrap to 0 and back to 1, and prev then gives 0.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("", ((TextView) row(radio, 0).findViewById(R.id.row_status)).getText().toString());
        // After stop, picking group 17 returns null, while group 14 returns intents and restarts
        // playback.
        assertNull(pick(radio, 0, 17));
        assertNotNull(pick(radio, 0, 14));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void shuffleRepeatAndShare() throws Exception {
        start();
        click(R.id.indicator_shuffle);
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(radio.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        shadowOf(radio).clickMenuItem(R.id.share);
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The bar's share appends the stream URL after the listening_to text, while the row share
        // of the FILE tone puts the URL inside the formatted argument.
        assertEquals(radio.getString(R.string.listening_to, "Stand-in Two") + " " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
        pick(radio, 1, 4);
        assertEquals(radio.getString(R.string.listening_to, "Stand-in Two tone " + TONE),
                shadowOf(radio).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfALiveStationShowsItsServerStats() throws Exception {
        start();
        pick(radio, 0, 6);
        // The title joins the station name and the song from the stats with a blank line, and the
        // stats text must include bitrate 128.
        assertEquals("Stand-in Two\n\nStand-in tone", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains(radio.getString(R.string.metadata_bitrate, 128)));
        assertEquals("The local station stand-in, found through its playlist file", dialogText(R.id.description_text));
        assertNull(radio.lastBadHtml);
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsToTheService() throws Exception {
        start();
        assertNull(pick(radio, 1, 1)); // the screen ships with the sound entries off
        // The flag is set through reflection, which turns the sound entries on for the rest of
        // this test.
        java.lang.reflect.Field enabled = Radio259141.class.getDeclaredField("ringtoneEnabled");
        enabled.setAccessible(true);
        enabled.set(radio, true);
        // Mounted storage and the granted storage permission clear the first step. WRITE_SETTINGS
        // is denied through AppOps, so the screen must ask for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        pick(radio, 1, 1);
        // The screen first shows a dialog, and its OK button leads to the write-settings page
        // started for a result.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(radio.getString(android.R.string.ok), ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(radio).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The setting is allowed before the result comes back, so the screen carries on and starts
        // SetRingtoneService.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(radio).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        // The first intent pump returns is that service start, carrying TYPE_RINGTONE and row 1's
        // item.
        Intent set = pump().get(0);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev665279.app990113.SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(TONE, ((AudioItem) set.getParcelableExtra("com.mivorio.dev665279.app990113.SetRingtoneService.AUDIO_ITEM")).url);
    }

    @Test
    public void cacheActionsGoThroughTheBoundCacheService() throws Exception {
        start();
        assertEquals("Streaming", ((TextView) row(radio, 0).findViewById(R.id.row_status)).getText().toString());
        // Group 12 starts FileDownloader for the row's URL. By the time pick returns, the cache
        // entry already reads DOWNLOADED with the whole file on disk.
        Intent download = pick(radio, 1, 12).get(0);
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(TONE, download.getStringExtra(E + "FROM_URI"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TONE).status);
        assertEquals(16044, new File(cache.getPath(TONE)).length());
        // Group 18 resets the entry: progress goes back to 0 while the file stays cached.
        cache.setProgress(TONE, 5000);
        pick(radio, 1, 18);
        assertEquals(0, cache.getItem(TONE).progress);
        assertTrue(cache.getItem(TONE).cached);
        // Resetting the playing track stops it and takes the player out of the foreground
        row(radio, 1).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertNotNull(pick(radio, 1, 18));
        assertTrue(audio.isStopped() && shadowOf(audio).isForegroundStopped());
    }

    @Test
    public void cacheSyncKeepsASavedFlagOnlyWhileItsFileExists() throws Exception {
        start();
        // An empty file is created under the cache directory and recorded as TONE's path, while
        // LIVE is marked saved with no file behind it.
        String path = cache.getCachedFilePath("kept.wav");
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        AudioCacheService.getCache("audio_cache.dat").setPath(TONE, path);
        cache.setSaved(TONE, true);
        cache.setSaved(LIVE, true);
        // Stopping and restarting the screen runs the sync, which must keep TONE cached and clear
        // LIVE.
        controller.stop().restart();
        pump();
        assertTrue(cache.getItem(TONE).cached);
        assertFalse(cache.getItem(LIVE).cached);
    }

    @Test
    public void aStationWithoutStatsIsRememberedAndNotAskedAgain() throws Exception {
        start();
        AudioItem gone = new AudioItem("http://127.0.0.1:1/stream", "Gone FM", null, AudioItem.Source.LIVE);
        // Setting pendingTrackInfoItem and calling showDialog(3) opens the info dialog for an item
        // that is not in the list.
        radio.pendingTrackInfoItem = gone;
        radio.showDialog(3);
        pump();
        assertEquals(gone.url, radio.lastBadHtml);
        assertEquals("Gone FM", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
        List<Runnable> queries = new ArrayList<>();
        // Held in queries instead of running, any new stats query would show up there. Asking
        // again must add none, because the URL is in lastBadHtml.
        ShadowPausedAsyncTask.overrideExecutor(queries::add);
        radio.pendingTrackInfoItem = gone;
        radio.showDialog(3); // asked again: no query, its own title only
        pump();
        assertTrue(queries.isEmpty());
        assertEquals("Gone FM", radio.trackTitle);
        assertEquals("", radio.trackShoutcast);
    }

    @Test
    public void fileTrackInfoShowsItsTagsUnderTheStationTitle() throws Exception {
        // Tags are registered before start so the file's read sees them. The dialog keeps the
        // row's title rather than the tag title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        start();
        pick(radio, 1, 6);
        assertEquals("Stand-in Two tone", dialogText(R.id.title_text));
        assertEquals("Band", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text));
        // Once the dialog is filled, no item is left pending.
        assertNull(radio.pendingTrackInfoItem);
    }

    @Test
    public void unreadableAssetShowsTheItemAndNothingPendingReportsTheFailure() throws Exception {
        start();
        // An ASSET item whose asset does not exist still shows its own title and description.
        radio.pendingTrackInfoItem = new AudioItem("missing.mp3", "Lost", "Not in the assets", AudioItem.Source.ASSET);
        radio.showDialog(3);
        pump();
        assertEquals("Lost", dialogText(R.id.title_text));
        assertEquals("Not in the assets", dialogText(R.id.description_text));
        // The second showDialog finds nothing pending, so only the failure toast appears.
        radio.showDialog(3);
        pump();
        assertEquals(radio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

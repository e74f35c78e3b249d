/*
 * Drives the Radio259140 screen end to end: which playlist manager actions run, what is saved to
 * the app's files, how rows, controls, menus and dialogs follow AudioService, and how
 * SetRingtoneService reports. Screens are started through launch(), which records them so tearDown
 * can take them down, and leave() pops the newest one. handled() reduces the intents AppLauncher
 * recorded to the manager's action suffixes, such as LOAD or EXPAND, so tests clear that record
 * between launches. Background work is drained by AppLauncher.pump, or by await, which polls the
 * main looper until a condition holds.
 */
package com.mivorio.dev665279.app990113;

import static com.mivorio.dev665279.app990113.AppLauncher.bindServices;
import static com.mivorio.dev665279.app990113.AppLauncher.pick;
import static com.mivorio.dev665279.app990113.AppLauncher.pump;
import static com.mivorio.dev665279.app990113.AppLauncher.row;
import static com.mivorio.dev665279.app990113.AppLauncher.service;
import static com.mivorio.dev665279.app990113.AppLauncher.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Radio259140 from its start, with the real playlist manager, AudioService, AudioCacheService and
 * the station stand-in of stubs/station serving the shipped station data on port 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio259140Test {
    /**
     * P is the package prefix used for actions, extras and services. PM adds the manager's prefix,
     * which handled() strips together with "action.".
     */
    private static final String P = "com.mivorio.dev665279.app990113.", PM = P + "Radio259140.PlaylistManager.";
    private static final String STREAM = "http://127.0.0.1:8000/stream", TONE = "http://127.0.0.1:8000/tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private Radio259140 activity;
    /**
     * Newest screen last: leave() takes it from the end, and tearDown handles whatever is still
     * here.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @ClassRule
    public static final ExternalResource station = AppLauncher.station();

    /** Both services are real and answer the screen's binds. */
    @Before
    public void setUp() throws Exception {
        bindServices();
        // The service is looked up again after each bind, so every test holds the instance the
        // screen talks to.
        audio = service(AudioService.class);
    }

    /** Stopped screens unregister their receivers from the process-wide LocalBroadcastManager. */
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
    }

    /** The user leaves the screen: it stops, and its save runs. */
    private void leave() throws Exception {
        // The screen is removed from the list before it is paused and stopped, so tearDown will
        // not pause it a second time.
        screens.remove(screens.size() - 1).pause().stop();
        pump();
        // Clearing the record means the next handled() shows only the actions of the following
        // launch.
        AppLauncher.handled.clear();
    }

    private void launch() throws Exception {
        screens.add(start(new Intent(app, Radio259140.class)));
        activity = (Radio259140) screens.get(screens.size() - 1).get();
    }

    /** The manager's actions the host ran. */
    private static List<String> handled() {
        // String.valueOf turns a missing action into "null", which the prefix filter then drops
        // instead of failing on it.
        return AppLauncher.handled.stream().map(Intent::getAction).map(String::valueOf).filter(a -> a.startsWith(PM))
                .map(a -> a.replace(PM + "action.", "")).collect(Collectors.toList());
    }

    private void idle() {
        // Runs everything already due on the main looper without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Playlist playlist() {
        return audio.getPlaylist();
    }

    /** The row's long-press menu, as group ids. */
    private List<Integer> menu(int position, ContextMenuBuilder menu) {
        // Each caller passes a new builder, so items from an earlier menu never mix into the group
        // list.
        row(activity, position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            groups.add(menu.getItem(i).getGroupId());
        return groups;
    }

    /** Waits for a background fetch to end in the track info dialog (2). */
    private Dialog trackInfo(int position) throws Exception {
        // Resetting first means getLatestDialog can only return the dialog this pick opened.
        ShadowDialog.reset();
        // Group 6 of a row's menu opens the track info dialog.
        pick(activity, position, 6);
        await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets background tasks end and post their results, for up to 5 s. */
    private void await(BooleanSupplier done) {
        // 200 rounds of 25 ms give the 5 s limit. On timeout the loop returns without failing, and
        // the caller's asserts report the problem.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            SystemClock.sleep(25);
            idle();
        }
    }

    /** Hands the screen a list the way the manager does after a load. */
    private void loadList(AudioItem... items) throws Exception {
        // A new ArrayList is passed because Arrays.asList alone would give a fixed-size list.
        Playlist list = new Playlist(Radio259140.class.getName(), "Test", new ArrayList<>(Arrays.asList(items)));
        Radio259140_PlaylistManager.setCurrentPlaylist(list);
        // The broadcast comes after setCurrentPlaylist, so the screen reads the list that was just
        // set.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PM + "broadcast.PLAYLIST_LOADED"));
        pump();
    }

    @Test
    public void stationListIsExpandedSavedShownAndPlayedOnClick() throws Exception {
        launch();
        // A first start runs LOAD followed by EXPAND. Compare the second launch in
        // savedListIsLoadedWhileFreshAndExpandedWhenStale, which runs SAVE instead of EXPAND.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled());
        assertEquals(PlaylistStatus.SAVED, Radio259140_PlaylistManager.readStatus(activity));
        assertTrue(new File(activity.getFilesDir(), "Radio259140_playlist.json").exists());
        // The expanded list has three rows: the live station, its playlist entry and the tone.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 1 keeps the title of its playlist entry, while the service's list holds the live URL
        // for that row.
        assertEquals("Stand-in FM (playlist)", text(row(activity, 1), R.id.row_title));
        assertEquals("http://127.0.0.1:8000/live", playlist().getUrl(1));
        assertEquals("Stand-in FM", audio.getCurrentTitle());
        // Clicking row 2 must start the tone, and the screen's title bar must follow the service's
        // current item.
        row(activity, 2).performClick();
        pump();
        assertTrue(audio.isPlaying());
        assertEquals(TONE, audio.getCurrentItem().url);
        assertEquals("Stand-in tone", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenFollowsIt() throws Exception {
        launch();
        View pause = activity.findViewById(R.id.pause), time = activity.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, pause.getVisibility());
        // Idling 2500 ms of looper time shows 0:02, because seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        pump();
        assertEquals("0:02", ((TextView) time).getText().toString());
        pause.performClick();
        pump();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Half a second after the pause, the time field is INVISIBLE. Moving to the next track
        // makes it VISIBLE again.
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
        // The row status can still read Streaming until background work posts, so the test waits
        // for it to change before it checks.
        await(() -> !text(row(activity, 1), R.id.row_status).equals("Streaming"));
        assertEquals("", text(row(activity, 1), R.id.row_status));
        assertEquals("", text(row(activity, 0), R.id.row_status));
        // With playback stopped, row 1 offers only groups 6, 4 and 14.
        assertEquals(Arrays.asList(6, 4, 14), menu(1, new ContextMenuBuilder(activity)));
        // Registering an IOException for the tone's data source makes ShadowMediaPlayer fail when
        // the service sets it, so the title shows the failure text.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TONE), new IOException("gone"));
        row(activity, 2).performClick();
        pump();
        assertEquals("Unable to play Stand-in tone", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void shuffleRepeatAndShareFromTheMenu() throws Exception {
        launch();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // Each shuffle click toggles between SHUFFLE and SEQUENTIAL and shows a toast for the new
        // state.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist().shuffleMode);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist().shuffleMode);
        // Repeat cycles ONE_TRACK, ALL_TRACKS and OFF with each click. No toast is checked for
        // ALL_TRACKS.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, playlist().repeatMode);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Stand-in FM " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextNamesTitleArtistAlbumYearAndStreamUrl() throws Exception {
        launch();
        // The LIVE item's share text ends with its URL and the FILE item's does not. Artist and
        // year appear in parentheses, and so does an album on its own.
        AudioItem song = new AudioItem(STREAM, "Song", null, AudioItem.Source.LIVE), file = new AudioItem("a.mp3", "Tune", null, AudioItem.Source.FILE);
        song.artist = "A";
        song.year = "1999";
        file.album = "B";
        // Replaces the expanded list with these two items before the rows are picked.
        loadList(song, file);
        // Group 4 is share. Each pick starts one ACTION_SEND, read back with
        // getNextStartedActivity.
        pick(activity, 0, 4);
        assertEquals("Listening to Song (A, 1999) " + STREAM, shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        pick(activity, 1, 4);
        assertEquals("Listening to Tune (B)", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void liveStationShowsItsServerStats() throws Exception {
        launch();
        // The title joins the station title and the song reported by the server, with a blank line
        // between them.
        Dialog dialog = trackInfo(0);
        assertEquals("Stand-in FM\n\nStand-in tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
        String[] served = new String(new URL("http://127.0.0.1:8000/7.html").openStream().readAllBytes(), "UTF-8").replaceAll(".*<body>|</body>.*", "").split(",");
        int[] n = Arrays.stream(served, 0, 6).mapToInt(Integer::parseInt).toArray();
        // Fields are used by index: 0 is current, 4 unique, 2 peak, 3 max and 5 bitrate. n[1] is
        // not compared, and the online line is expected as is.
        assertEquals(String.join("\n", activity.getString(R.string.metadata_status_online), activity.getString(R.string.metadata_current_listeners, n[0], n[4]),
                activity.getString(R.string.metadata_peak_listeners, n[2]), activity.getString(R.string.metadata_max_listeners, n[3]), activity.getString(R.string.metadata_bitrate, n[5])),
                text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
        // A station that answered leaves lastBadHtml unset.
        assertEquals(null, activity.lastBadHtml);
    }

    @Test
    public void stationWithoutStatsIsRememberedAndFileShowsItsTags() throws Exception {
        launch();
        // The stats fetch for this URL fails, and lastBadHtml records it.
        String dead = "http://127.0.0.1:1/stream";
        loadList(new AudioItem(dead, "Gone FM", "Off the air", AudioItem.Source.LIVE), new AudioItem(TONE, "Tone", null, AudioItem.Source.FILE));
        Dialog dialog = trackInfo(0);
        assertEquals(dead, activity.lastBadHtml);
        // Without stats, the Shoutcast text is GONE and the dialog still shows the item's own
        // description.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Off the air", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // Tags are registered before the file's dialog opens, so its background read finds the
        // artist and the year.
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(TONE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.showingTrackInfo);
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // Row 1 is the FILE item, and its dialog shows its title together with the registered
        // tags.
        dialog = trackInfo(1);
        assertEquals("Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2024", text(dialog.getWindow().getDecorView(), R.id.year_text));
    }

    @Test
    public void setRingtoneServiceCopiesSetsAndReports() throws Exception {
        launch();
        // Row 2's menu has no group 1 entry, so the service is started directly below.
        assertFalse(menu(2, new ContextMenuBuilder(activity)).contains(1));
        List<Intent> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The asserts expect the results in the order the two requests were started: RINGTONE_SET,
        // then ERROR.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes to the audio row ending in /1 go into copy, so the bytes the service writes for
        // its insert can be counted.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), copy);
        // The second URL is not on the server, so that request must end in ERROR with no second
        // insert.
        for (String url : new String[] {TONE, "http://127.0.0.1:8000/missing.mp3"}) {
            app.startService(new Intent(app, SetRingtoneService.class)
                    .putExtra(P + "SetRingtoneService.AUDIO_ITEM", new AudioItem(url, "Tone", null, AudioItem.Source.FILE))
                    .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        }
        pump();
        // The copied byte count matches the length the cache test in Radio259141Test expects for
        // the downloaded tone.
        assertEquals(16044, copy.size());
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // A notification-type request is stored under Notifications with IS_NOTIFICATION set.
        assertEquals("Notifications", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        assertEquals(P + "SetRingtoneService.ERROR", results.get(1).getAction());
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void cacheActionsFollowTheRowsStatus() throws Exception {
        launch();
        // Row 0 shows Streaming only after background work posts, hence the wait.
        await(() -> text(row(activity, 0), R.id.row_status).equals("Streaming"));
        assertEquals("Streaming", text(row(activity, 0), R.id.row_status));
        // The streaming live row offers groups 16 and 17, and the tone before its download offers
        // 11, 12 and 14.
        assertEquals(Arrays.asList(6, 4, 16, 17), menu(0, new ContextMenuBuilder(activity)));
        assertEquals(Arrays.asList(6, 4, 11, 12, 14), menu(2, new ContextMenuBuilder(activity)));
        // Group 12 downloads row 2. Afterwards its menu shows 15, 18 and 19 in place of 11, 12 and
        // 14.
        pick(activity, 2, 12);
        assertEquals(Arrays.asList(6, 4, 15, 18, 19), menu(2, new ContextMenuBuilder(activity)));
        // Forcing DOWNLOADING on the cache entry adds group 13 ahead of the downloaded entries.
        service(AudioCacheService.class).setStatus(TONE, CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(Arrays.asList(6, 4, 13, 15, 18, 19), menu(2, new ContextMenuBuilder(activity)));
        // Group 16 on the streaming row pauses the service.
        pick(activity, 0, 16);
        assertTrue(audio.isPaused());
    }

    @Test
    public void savedListIsLoadedWhileFreshAndExpandedWhenStale() throws Exception {
        launch();
        // leave() lets the stop-time save run, and the second launch finds that fresh file, so it
        // runs LOAD and SAVE without EXPAND.
        leave();
        launch();
        assertEquals(Arrays.asList("LOAD", "SAVE"), handled());
        leave();
        File saved = new File(activity.getFilesDir(), "Radio259140_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // Rewriting the saved timestamp to 1 makes the file stale, so the third launch expands the
        // station data again.
        Files.write(saved.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        launch();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), handled());
    }

    /** A PLAY for a list that a manager is expanding waits for it and plays from the expanded list. */
    @Test
    public void playWaitingForAnExpandGoesOnWithTheExpandedList() throws Exception {
        // Radio259140's manager gets the empty list as its current list and Radio259141's as its
        // loaded list, each under the id that its PLAY names.
        Radio259140_PlaylistManager.setCurrentPlaylist(new Playlist("expanding0", "Radio", new ArrayList<>()));
        Radio259141_PlaylistManager.setLoadedPlaylist(new Playlist("expanding1", "Radio Two", new ArrayList<>()));
        String[] radios = {"Radio259140", "Radio259141"}, extras = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        // Each row lines up with extras: files, titles, descriptions and track types of that
        // radio.
        int[][] arrays = {{R.array.Radio259140_track_files, R.array.Radio259140_track_titles, R.array.Radio259140_track_descriptions, R.array.Radio259140_track_types},
                {R.array.Radio259141_track_files, R.array.Radio259141_track_titles, R.array.Radio259141_track_descriptions, R.array.Radio259141_track_types}};
        // TRACK_INDEX 2 - i picks the tone: index 2 in Radio259140's three rows and index 1 in
        // Radio259141's two.
        for (int i = 0; i < 2; i++) {
            // The tone is the last station of each list.
            audio.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.PLAYLIST_ID", "expanding" + i)
                    .putExtra(P + "extra.TRACK_INDEX", 2 - i), 0, 1);
            // EXPAND is sent straight to that radio's manager service by class name, with resource
            // ids as extras.
            Intent expand = new Intent(P + radios[i] + ".PlaylistManager.action.EXPAND").setClassName(app, P + radios[i] + "_PlaylistManager");
            for (int a = 0; a < extras.length; a++)
                expand.putExtra(P + "PlaylistManager.extra." + extras[a] + "_RES_ID", arrays[i][a]);
            app.startService(expand);
            // The PLAY is handled before the EXPAND it waits for, yet after pump the service must
            // play the tone from the list with the requested id.
            pump();
            assertTrue(radios[i], audio.isPlaying());
            assertEquals("expanding" + i, playlist().id);
            assertEquals(TONE, audio.getCurrentItem().url);
        }
    }

    @Test
    public void loadedListTakesOverTheServicesCurrentTrack() throws Exception {
        launch();
        // Row 1 is played, then the screen leaves and returns, so the manager loads the saved list
        // while the service is still playing.
        row(activity, 1).performClick();
        pump();
        Playlist playing = playlist();
        leave();
        launch();
        // The service ends up with a different list object that passes sameAs against the old one,
        // still at index 1 and in the Playing state.
        assertTrue(playlist() != playing && playlist().sameAs(playing));
        assertEquals(1, playlist().getCurrentIndex());
        assertSame(AudioService.PlaybackState.Playing, playlist().state);
        assertNotNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
    }
}

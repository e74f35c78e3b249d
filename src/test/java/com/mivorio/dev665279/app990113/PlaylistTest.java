/*
 * Unit-checks Playlist navigation under its repeat and advance modes, the JSON save and load
 * through PlaylistLoader, ShoutcastStats parsing of the 7.html line and TimeFormatter. Lists come
 * from list(), which builds one loopback URL per track type and passes a single title.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i gets a URL ending in i. Only one title is passed for any number of tracks, so item 1
     * in the first test has a null title.
     */
    private static Playlist list(String... types) {
        String[] files = new String[types.length];
        for (int i = 0; i < files.length; i++)
            files[i] = "http://127.0.0.1:8000/" + i;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "Title");
        return builder.addTracks(files, new String[] {"a"}, new String[0], types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = list("file", "file", "live");
        // On a fresh list, previous answers -1 and an automatic next answers 0.
        assertEquals(-1, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.setCurrentIndex(2);
        // With the default repeat mode, an automatic advance past the last of three tracks gives
        // -1, while a manual advance wraps around to 0.
        assertEquals(-1, list.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.next(Playlist.AdvanceMode.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Playlist.AdvanceMode.AUTOMATIC));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous wraps around to the last index, 2.
        assertEquals(2, list.previous());
        // The live-typed track reports itself as not downloadable, while the file track is
        // downloadable.
        assertTrue(list.getItem(2).source.isLive() && !list.getItem(2).isDownloadable() && list.getItem(0).isDownloadable());
        assertNull(list.getItem(1).title);
    }

    @Test
    public void savedListLoadsAsTheSameListWithItsModesAndAMissingFileIsNotFound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist list = list("file", "live");
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The saved JSON keeps the current index and the repeat mode, and a fresh loader reads it
        // back from the app's files.
        new Playlist.PlaylistLoader(list).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist loaded = loader.readPlaylist(context);
        // The loaded list must pass sameAs against the original while isSame is false for it.
        assertTrue(loaded.sameAs(list) && !loaded.isSame(list));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The timestamp read back was written by the save moments before, so it lies within 5000
        // ms of the clock.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 5000);
        try {
            // Loading a name that was never saved must throw FileNotFoundException. Reaching the
            // next line fails the test.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError();
        } catch (FileNotFoundException expected) {
            // A one-track list must not pass sameAs against the two-track list.
            assertFalse(list("file").sameAs(list));
        }
    }

    @Test
    public void statsLineIsReadFromA7HtmlPage() {
        // The body's fields come in the order current listeners, status, peak, max, unique,
        // bitrate and song title. The commas inside the song title must survive, as the last
        // getter check shows.
        ShoutcastStats stats = ShoutcastStats.parse("<html><body>3,1,5,32,2,128,Song, with comma</body></html>");
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(5, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(2, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Song, with comma", stats.getTitle());
        // A page without that line yields the shared none() instance, which is compared by
        // identity.
        assertSame(ShoutcastStats.none(), ShoutcastStats.parse("<html>Not Found</html>"));
        // 3665000 ms is 1 h 1 min 5 s, giving 1:01:05. 9999 ms shows as 0:09, so seconds are
        // truncated and the hour part is dropped when it is zero.
        assertEquals("1:01:05", TimeFormatter.format(3665000));
        assertEquals("0:09", TimeFormatter.format(9999));
    }
}

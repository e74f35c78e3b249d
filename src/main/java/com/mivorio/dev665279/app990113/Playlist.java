package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, the play modes and the state of its playback. The
 * builder makes it from the station arrays; the loader saves and loads it as JSON.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Track type of a station whose file is a playlist file (.m3u or .pls) listing its streams.
     */
    static final String TYPE_PLAYLIST = "playlist";

    private static Random random;

    public String id, title, author, imageUrl, description, category, folder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * Prepares the random source that shuffle play draws from.
     */
    public static synchronized void initialize() {
        if (random == null)
            random = new Random();
    }

    /**
     * A list is expandable when one of its stations is a playlist file that must be fetched.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesId), files = res.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]))
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    /**
     * The same logical list: the same id and the same track urls in the same order.
     */
    public boolean sameAs(Playlist other) {
        if (other == this)
            return true;
        if (other == null || !TextUtils.equals(id, other.id) || size() != other.size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!TextUtils.equals(getUrl(i), other.getUrl(i)))
                return false;
        }
        return true;
    }

    /**
     * The very same object.
     */
    public boolean isSame(Object other) {
        return this == other;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isSelectable(int index) {
        return getItem(index) != null;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).url, url))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the track before the current one; from the first, to the last only when all tracks
     * repeat. Returns the new index, or -1 when there is none.
     */
    public int previous() {
        int index = currentIndex > 0 ? currentIndex - 1 : repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : -1;
        if (index >= 0)
            currentIndex = index;
        return index;
    }

    /**
     * Moves to the next track. An automatic advance repeats the current track under ONE_TRACK;
     * shuffle picks any track; past the end a manual advance or ALL_TRACKS wraps to the first.
     * Returns the new index, or -1 when there is none.
     */
    public int next(AdvanceMode mode) {
        int index;
        if (size() == 0)
            return -1;
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE) {
            initialize();
            index = random.nextInt(size());
        } else if (currentIndex + 1 < size()) {
            index = currentIndex + 1;
        } else {
            index = mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        if (index >= 0)
            currentIndex = index;
        return index;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Work the manager runs on its thread and may cancel from another: cancel() and a write of
     * CANCELLED to state both stop it, and no later step leaves CANCELLED.
     */
    static class Job {
        public volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.IDLE;

        public boolean isStarted() {
            return state == PlaylistLoader.LoaderState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == PlaylistLoader.LoaderState.FAILED;
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        synchronized void advance(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED)
                state = next;
        }
    }

    /**
     * Makes a playlist from station arrays: files, titles, descriptions and track types ("live",
     * "file", "asset" or "playlist"). A playlist file is fetched and each stream it lists becomes
     * a live track with the station's title; build() gives null when that fails or was cancelled.
     */
    public static class PlaylistBuilder extends Job {
        /** The playlist's title. */
        public String key;
        public String id, author, imageUrl, description, category;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.key = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            advance(PlaylistLoader.LoaderState.STARTED);
            for (int i = 0; i < files.length && !isCancelled() && !hasFailed(); i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                String type = i < types.length ? types[i] : null;
                if (!TYPE_PLAYLIST.equals(type)) {
                    items.add(new AudioItem(files[i], title, description, AudioItem.Source.of(type)));
                    continue;
                }
                advance(PlaylistLoader.LoaderState.RUNNING);
                try (InputStream in = new URL(files[i]).openStream()) {
                    int count = items.size();
                    for (String line : readText(in).split("\n")) {
                        // m3u lists the urls; pls writes them as FileN=url
                        line = line.trim().replaceFirst("^File\\d+=", "");
                        if (!line.startsWith("#") && line.contains("://"))
                            items.add(new AudioItem(line, title, description, AudioItem.Source.LIVE));
                    }
                    if (items.size() == count)
                        throw new IOException("No streams in " + files[i]);
                } catch (IOException e) {
                    e.printStackTrace();
                    advance(PlaylistLoader.LoaderState.FAILED);
                }
            }
            if (!hasFailed())
                advance(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        public Playlist build() {
            if (isCancelled() || hasFailed())
                return null;
            Playlist playlist = new Playlist(id, key, new ArrayList<>(items));
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files dir. The file holds
     * the save time in wall-clock ms, the playlist's fields, its play modes and its tracks.
     */
    public static class PlaylistLoader extends Job {

        public enum LoaderState { IDLE, STARTED, RUNNING, DONE, FAILED, CANCELLED }

        public long timestamp;
        private final Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing, and IOException when it can't be
         * read or parsed.
         */
        public void load(Context context, String fileName) throws IOException {
            advance(LoaderState.STARTED);
            try (InputStream in = context.openFileInput(fileName)) {
                advance(LoaderState.RUNNING);
                data = new JSONObject(readText(in));
                timestamp = data.getLong("timestamp");
                advance(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                advance(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public Playlist readPlaylist(Context context) {
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = data.optJSONArray("tracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject t = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(t.optString("url", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Source.valueOf(t.optString("source")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist result = new Playlist(data.optString("id", null), data.optString("title", null), items);
            result.author = data.optString("author", null);
            result.imageUrl = data.optString("imageUrl", null);
            result.description = data.optString("description", null);
            result.category = data.optString("category", null);
            result.folder = data.optString("folder", null);
            result.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            result.setCurrentIndex(data.optInt("currentIndex", -1));
            return result;
        }

        public void save(Context context, String fileName) throws IOException {
            advance(LoaderState.STARTED);
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("description", item.description).put("source", item.source.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl).put("description", playlist.description)
                        .put("category", playlist.category).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                advance(LoaderState.RUNNING);
                out.write(json.toString().getBytes("UTF-8"));
                advance(LoaderState.DONE);
            } catch (IOException | JSONException e) {
                advance(LoaderState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}

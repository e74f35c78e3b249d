package com.mivorio.dev665279.app990113;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's stats from /7.html on the stream's host and port (a SHOUTcast v1
 * server). A server without that page gives ShoutcastStats.none().
 */
public class StreamInfoTask extends MetadataTask<String, ShoutcastStats> {

    public interface Listener {
        void onStatsLoaded(ShoutcastStats stats);
    }

    private final Listener listener;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastStats doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast v1 gives the stats page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        ? ShoutcastStats.parse(Playlist.readText(connection.getInputStream()))
                        : ShoutcastStats.none();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastStats.none();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastStats stats) {
        listener.onStatsLoaded(stats);
    }
}

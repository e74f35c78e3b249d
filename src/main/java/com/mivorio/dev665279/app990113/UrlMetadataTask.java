/*
 * Passes readTags' result for the first url to the listener once the task ends.
 */
package com.mivorio.dev665279.app990113;

/**
 * Reads the tags of the audio at a url.
 */
public class UrlMetadataTask extends MetadataTask<String, String[]> {
    private final Listener listener;

    public UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        return readTags(urls[0]);
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // The first four entries go out in order as title, artist, album and year.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}

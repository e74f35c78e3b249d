/*
 * Reads the tags of the first asset descriptor passed in and closes that descriptor. It then hands
 * the first four tags to the listener given at construction.
 */
package com.mivorio.dev665279.app990113;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset and closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        String[] tags = readTags(files[0]);
        try {
            files[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tags;
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Indexes up to 3, so the tags array must hold at least four entries; a shorter array
        // throws here.
        listener.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}

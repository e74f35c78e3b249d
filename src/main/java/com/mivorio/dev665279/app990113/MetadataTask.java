package com.mivorio.dev665279.app990113;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * A background fetch of a track's info that the screen can cancel: the tags of an asset or a url,
 * or the stats of a live stream.
 */
public abstract class MetadataTask<Params, Result> extends android.os.AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of an asset (AssetFileDescriptor) or a url; all null when the
     * source can't be read.
     */
    static String[] readTags(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor fd = (AssetFileDescriptor) source;
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } else {
                retriever.setDataSource((String) source, new HashMap<String, String>());
            }
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

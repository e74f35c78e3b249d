package com.mivorio.dev665279.app990113;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a live stream, a file at a url, or an asset under the playlist's
 * folder.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from. The station arrays' track types name these in lower case.
     */
    public enum Source {
        LIVE, FILE, ASSET;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source of(String type) {
            return "live".equals(type) ? LIVE : "asset".equals(type) ? ASSET : FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String url, title, artist, album, year, description;
    public Source source;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the url is a web (http or https) url.
     */
    public boolean isStream() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A file at a web url can be downloaded into the cache; a live stream can't.
     */
    public boolean isDownloadable() {
        return isStream() && !source.isLive();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[] {url, title, artist, album, year, description, source.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] f = in.createStringArray();
            AudioItem item = new AudioItem(f[0], f[1], f[5], Source.valueOf(f[6]));
            item.artist = f[2];
            item.album = f[3];
            item.year = f[4];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.mivorio.dev665279.app990113;

import android.content.Context;

/**
 * The user's playback preferences. The app streams; it offers no other choice.
 */
public class PodcastPreferences {

    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}

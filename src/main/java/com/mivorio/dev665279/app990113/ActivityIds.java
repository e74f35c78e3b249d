package com.mivorio.dev665279.app990113;

import android.content.Context;

import java.util.Arrays;

/**
 * The app's sections as R.array.activity_000_classes lists them, with titles in
 * R.array.activity_000_titles.
 */
public class ActivityIds {

    /**
     * The index of the context's class among the sections, or -1.
     */
    public static int getIndex(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(context.getClass().getName());
    }

    /**
     * The section's title; the app's name for an index that is no section.
     */
    public static String getName(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}

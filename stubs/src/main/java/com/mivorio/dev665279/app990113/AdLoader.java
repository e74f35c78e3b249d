package com.mivorio.dev665279.app990113;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: it makes no network calls and shows no ads, so the
 * screens' ad layouts stay empty.
 */
public class AdLoader {

    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    public static void resume() {
    }
}

package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from a style that a theme attribute names (such as R.attr.toolbar_theme).
 */
public class ThemeAttrs {

    /**
     * The resource id the attribute refers to, or 0 when the theme lacks it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme resolveTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int toColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, 0xdfffffff);
    }

    /**
     * The theme's secondary text colour mixed half and half with the given colour.
     */
    public static int blend(Resources.Theme theme, int color) {
        int other = color(theme, android.R.attr.textColorSecondary, color), result = 0;
        for (int shift = 0; shift < 32; shift += 8)
            result |= ((((color >>> shift) & 0xff) + ((other >>> shift) & 0xff)) / 2) << shift;
        return result;
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}

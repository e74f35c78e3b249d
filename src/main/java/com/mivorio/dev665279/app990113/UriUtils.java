package com.mivorio.dev665279.app990113;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms for the links a web screen meets.
 */
public class UriUtils {

    public static boolean isMivorioUri(Uri uri) {
        return "mivorio".equals(uri.getScheme());
    }

    // http and https pages stay in the WebView.
    public static boolean opensInWebView(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String shortenForDisplay(String url) {
        return url.length() > 60 ? url.substring(0, 57) + "..." : url;
    }

    // tel:+1 555-0100 becomes tel:+15550100
    public static Uri toDialUri(Uri uri) {
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }
}

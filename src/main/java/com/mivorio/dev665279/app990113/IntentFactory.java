package com.mivorio.dev665279.app990113;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Turns the links a web screen hands to other apps into the URIs their intents carry.
 */
public class IntentFactory {

    // The number is passed along by the callers; nothing is read from it.
    public static Uri prepareUri(Uri uri, int id) {
        return uri;
    }

    // An intent: link becomes the data URI it describes; any other link goes out as it is.
    public static Uri toExternalUri(Uri uri) throws URISyntaxException {
        if ("intent".equals(uri.getScheme())) {
            return Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getData();
        }
        return uri;
    }
}

package com.mivorio.dev665279.app990113;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts other apps and the app's own sections for links and actions.
 */
public class IntentHelper {

    public static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients_configured, Toast.LENGTH_SHORT).show();
        }
    }

    // Lets ActivityNotFoundException through: the callers report it.
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the section a link names, e.g. mivorio://Website804285/page2.html: the host is the
     * section's class name in R.array.activity_000_classes, the path goes on as NAVIGATION_PAGE.
     * Returns false when no section has that name.
     */
    public static boolean openMivorioUri(Activity activity, Uri uri) {
        for (String name : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (name.substring(name.lastIndexOf('.') + 1).equalsIgnoreCase(uri.getHost())) {
                if (name.equals(Email30818.class.getName())) {
                    new Email30818().runIntent(activity);
                } else {
                    activity.startActivity(new Intent().setClassName(activity, name)
                            .putExtra("com.mivorio.dev665279.app990113.NAVIGATION_PAGE", uri.getPath()));
                }
                return true;
            }
        }
        return false;
    }

    // sms:NUMBER?body=TEXT and smsto: links: the body goes into the message.
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String[] parts = uri.getEncodedSchemeSpecificPart().split("\\?", 2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(parts[0]), null));
        if (parts.length > 1) {
            for (String param : parts[1].split("&")) {
                if (param.startsWith("body=")) {
                    intent.putExtra("sms_body", Uri.decode(param.substring(5)));
                }
            }
        }
        return intent;
    }
}

/*
 * Builds an email from three string resources (address, subject and body), read through the
 * application context, and passes them with the caller's own context to IntentHelper.sendEmail.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.content.res.Resources;

public class Email30818 {

    public void runIntent(final Context context) {
        final Context appContext = context.getApplicationContext();
        final Resources resources = appContext.getResources();

        IntentHelper.sendEmail(
            context,
            resources.getString(R.string.Email30818_address),
            resources.getString(R.string.Email30818_subject),
            resources.getString(R.string.Email30818_text)
        );
    }

}

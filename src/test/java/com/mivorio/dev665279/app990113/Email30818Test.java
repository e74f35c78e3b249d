/*
 * Checks the launcher's email entry. Opening its row must give a SENDTO mailto intent that carries
 * the configured address, subject and text. When no app can handle that intent, the screen must
 * start nothing and show a toast instead.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Email30818Test {

    @Test
    public void launcherRowOpensAnEmailAppWithTheAddressSubjectAndText() throws Exception {
        Activity launcher = AppLauncher.launch();
        // The row is found by the class name's position in the launcher's class array, so the test
        // still finds the entry if the array is reordered.
        int row = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Email30818.class.getName());
        Intent intent = AppLauncher.open(launcher, row);
        String address = launcher.getString(R.string.Email30818_address);
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:" + address, intent.getDataString());
        // EXTRA_EMAIL holds an array, so the address is compared as a one-element array, not as a
        // single string.
        assertArrayEquals(new String[]{address}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(launcher.getString(R.string.Email30818_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(launcher.getString(R.string.Email30818_text), intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noEmailAppShowsAToast() throws Exception {
        Activity launcher = AppLauncher.launch();
        // With checkActivities(true), Robolectric refuses to start an activity that nothing
        // resolves, which is the case the toast is meant to cover.
        shadowOf(launcher.getApplication()).checkActivities(true);
        // runIntent is called on a fresh instance, with the launcher passed in as the context.
        new Email30818().runIntent(launcher);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals(launcher.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }
}

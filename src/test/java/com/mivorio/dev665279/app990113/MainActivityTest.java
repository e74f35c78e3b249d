/*
 * Walks every row of the launcher. Each row's title must appear on screen, and the email row must
 * give a mailto intent. Every other row must start the class listed for it, with the row's title,
 * and its Up item must lead back to MainActivity. Each screen is taken down before the next row is
 * opened.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * As a ClassRule, its before and after steps run once around the whole class rather than
     * around each test.
     */
    @ClassRule
    public static final ExternalResource station = AppLauncher.station();

    @Test
    public void launcherOpensEverySectionWithItsTitleAndUpReturnsToIt() throws Exception {
        Activity launcher = AppLauncher.launch();
        assertTrue(launcher instanceof MainActivity);
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // Titles come from ActivityIds by row index, so the index used for the text check is
            // the same one used to open the row.
            String title = ActivityIds.getName(launcher, i);
            assertTrue(AppLauncher.screenText(launcher).contains(title));
            Intent started = AppLauncher.open(launcher, i);
            // The email row starts no screen of this app, so only its data URI can be checked.
            if (classes[i].equals(Email30818.class.getName())) {
                assertEquals("mailto:" + launcher.getString(R.string.Email30818_address), started.getDataString());
            } else {
                ActivityController<? extends Activity> screen = AppLauncher.start(started);
                assertEquals(classes[i], screen.get().getClass().getName());
                assertEquals(title, screen.get().getTitle().toString());
                // android.R.id.home is the Up item, and clicking it must start MainActivity again.
                shadowOf(screen.get()).clickMenuItem(android.R.id.home);
                assertEquals(MainActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
                // The screen is destroyed inside the loop, so each row's screen is gone before the
                // next row is opened.
                screen.pause().stop().destroy();
            }
        }
    }
}

/*
 * Exercises the three Website screens under Robolectric. Each test opens a screen through
 * AppLauncher, sometimes with a page extra. It then drives the WebViewClient, WebChromeClient and
 * download listener that the screen put on its WebView, and checks the URL last loaded, the intent
 * started next, or the toast or dialog shown. All helpers share one application from
 * RuntimeEnvironment, so started() pops the shadow application's queue of started intents. Tests
 * call started() once per handled click to keep that queue in step. Bundled pages are read back
 * from the assets so that a missing file fails the test.
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    /**
     * Package prefix with its trailing dot; screen class names and the NAVIGATION_PAGE extra key
     * are both built by appending to it.
     */
    static final String P = "com.mivorio.dev665279.app990113.";
    /**
     * Asset URL prefix; asset() cuts exactly this many characters to get the path inside the
     * assets folder.
     */
    static final String ASSETS = "file:///android_asset/";
    /**
     * Simple class names under P that every looping test covers.
     */
    static final String[] SCREENS = {"Website747466", "Website804285", "Website804286"};
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds an explicit intent by class name; a null page leaves the extra off so the screen
     * shows its default page, and the get() result is used as the running activity.
     */
    Activity open(String screen, String page) throws Exception {
        Intent intent = new Intent().setClassName(app, P + screen);
        return AppLauncher.start(page == null ? intent : intent.putExtra(P + "NAVIGATION_PAGE", page)).get();
    }

    /**
     * Returns null once a screen has taken the WebView out of its layout, as the renderer test
     * relies on.
     */
    static WebView web(Activity screen) {
        return (WebView) screen.findViewById(R.id.webView1);
    }

    /**
     * Reads the last URL passed to loadUrl on the shadow, so it records what was requested, not
     * what rendered.
     */
    static String loaded(Activity screen) {
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    /**
     * Simulates a tap by calling the installed client directly; true means the screen handled the
     * URL and the WebView is not to load it.
     */
    static boolean click(Activity screen, String url) {
        return shadowOf(web(screen)).getWebViewClient().shouldOverrideUrlLoading(web(screen), url);
    }

    /**
     * Resolves the string named screen + "_webview_content"; a missing name gives id 0 and
     * getString then throws, failing the test.
     */
    String content(String screen) {
        return app.getString(app.getResources().getIdentifier(screen + "_webview_content", "string", app.getPackageName()));
    }

    /**
     * The \A delimiter makes the whole stream one token; open throws for a missing file, so a bare
     * call works as an existence check.
     */
    String asset(String url) throws Exception {
        try (InputStream in = app.getAssets().open(url.substring(ASSETS.length()))) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    Intent started() {
        // Each call removes one intent from the queue and returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachScreenFromTheLauncherShowsItsBundledPage() throws Exception {
        Activity launcher = AppLauncher.launch();
        // Full class names listed by the launcher, in the order AppLauncher.open indexes them.
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        int seen = 0;
        for (int i = 0; i < classes.length; i++) {
            // Cuts the prefix by length, so each entry is expected to start with P.
            String screen = classes[i].substring(P.length());
            if (screen.startsWith("Website")) {
                Activity activity = AppLauncher.start(AppLauncher.open(launcher, i)).get();
                assertEquals(ASSETS + screen + "/index.html", loaded(activity));
                assertTrue(asset(loaded(activity)).contains("<h1>Website"));
                seen++;
            }
        }
        // Exactly three Website entries must be found, matching SCREENS.
        assertEquals(3, seen);
    }

    @Test
    public void navigationPageOpensAnotherBundledPageAndTheAssetCheckRefusesDotSegments() throws Exception {
        for (String screen : SCREENS) {
            // The page extra is appended to the screen's own asset folder.
            assertEquals(ASSETS + screen + "/page2.html", loaded(open(screen, "/page2.html")));
            asset(ASSETS + screen + "/page2.html");
        }
        // Climbs out of the screen's folder into the Website804286 folder.
        String escape = "/../Website804286/index.html";
        // These two screens fall back to their webview_content string instead of loading the path.
        assertEquals(content("Website747466"), loaded(open("Website747466", escape)));
        assertEquals(content("Website804285"), loaded(open("Website804285", escape)));
        // Website804286 has no check and loads the path as coded.
        assertEquals(ASSETS + "Website804286" + escape, loaded(open("Website804286", escape)));
        // A "." segment: only Website804285 refuses it.
        assertEquals(ASSETS + "Website747466/./page2.html", loaded(open("Website747466", "/./page2.html")));
        assertEquals(content("Website804285"), loaded(open("Website804285", "/./page2.html")));
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebViewClient client = shadowOf(web(activity)).getWebViewClient();
            // refreshItem is read through reflection because the test needs the same MenuItem the
            // screen toggles.
            android.view.MenuItem refresh = (android.view.MenuItem) activity.getClass().getDeclaredField("refreshItem").get(activity);
            assertNotNull(refresh.getActionView());
            String page = ASSETS + screen + "/page2.html";
            // onPageStarted expands the action view to show progress and onPageFinished collapses
            // it.
            client.onPageStarted(web(activity), page, null);
            assertTrue(refresh.isActionViewExpanded());
            client.onPageFinished(web(activity), page);
            assertFalse(refresh.isActionViewExpanded());
            // about:blank is loaded after the page, so the final check passes only if refresh
            // loads the page seen at onPageStarted rather than the last URL loaded.
            web(activity).loadUrl("about:blank");
            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(page, loaded(activity));
        }
    }

    @Test
    public void linksGoToTheirAppsInEveryScreen() throws Exception {
        // Columns: the link, the expected action and the expected data; for example, "tel:+1
        // 555-0100" loses its space and dash and its plus becomes %2B, and an sms body query is
        // dropped from the data.
        String[][] links = {
                {"tel:+1 555-0100", Intent.ACTION_DIAL, "tel:%2B15550100"},
                {"sms:+15550100?body=Hi%20there", Intent.ACTION_SENDTO, "sms:%2B15550100"},
                {"smsto:5550100", Intent.ACTION_SENDTO, "smsto:5550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Paris", Intent.ACTION_VIEW, "geo:0,0?q=Paris"},
                {"market://details?id=x", Intent.ACTION_VIEW, "market://details?id=x"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            for (String[] link : links) {
                assertTrue(click(activity, link[0]));
                Intent intent = started();
                // The message joins screen and link so a failure names the pair.
                assertEquals(screen + link[0], link[1], intent.getAction());
                assertEquals(screen + link[0], link[2], intent.getDataString());
            }
            click(activity, "sms:+15550100?body=Hi%20there");
            assertEquals("Hi there", started().getStringExtra("sms_body"));
            // The body is percent-decoded once: %25 gives %, %20 a space and %26 &, so the extra
            // reads "50% off & more".
            for (String link : new String[]{"sms:+4917622?body=50%25%20off%20%26%20more", "smsto:+4917622?body=50%25%20off%20%26%20more"}) {
                click(activity, link);
                Intent sms = started();
                assertEquals("50% off & more", sms.getStringExtra("sms_body"));
                // The scheme is taken up to the first colon, so both sms and smsto keep only the
                // number in their data.
                assertEquals(link.substring(0, link.indexOf(':')) + ":%2B4917622", sms.getDataString());
            }
            // Web pages stay in the WebView.
            assertFalse(click(activity, "https://example.com/"));
            assertNull(started());
        }
    }

    @Test
    public void mivorioLinkOpensTheSectionItNames() throws Exception {
        Activity activity = open("Website747466", null);
        // The host names a class under P and the path becomes that screen's page.
        assertTrue(click(activity, "mivorio://Website804285/page2.html"));
        Intent intent = started();
        assertEquals(P + "Website804285", intent.getComponent().getClassName());
        assertEquals(ASSETS + "Website804285/page2.html", loaded(AppLauncher.start(intent).get()));

        assertTrue(click(activity, "mivorio://Radio259140"));
        assertEquals(P + "Radio259140", started().getComponent().getClassName());
        // Email30818 yields a mailto intent rather than an activity started by class name.
        assertTrue(click(activity, "mivorio://Email30818"));
        assertEquals("mailto", started().getData().getScheme());

        // An unknown name is still claimed by the click, but nothing is started and a toast
        // carries the URL.
        assertTrue(click(activity, "mivorio://Nowhere"));
        assertNull(started());
        assertEquals("Failed to open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingAppShowsTheCodedToast() throws Exception {
        // With activity checking on, startActivity throws when nothing resolves, which is how a
        // missing app is simulated; the second column names the string resource expected in the
        // toast.
        shadowOf(app).checkActivities(true);
        String[][] links = {{"tel:123", "dialer_not_available"}, {"sms:123", "no_app_found_to_open_url"},
                {"mailto:a@example.com", "no_email_clients_configured"}, {"geo:0,0", "no_app_found_to_open_map_location"},
                {"market://details?id=x", "no_app_found_to_open_market_link"}, {"vnd.youtube:abc", "no_app_found_to_open_url"}};
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            for (String[] link : links) {
                assertTrue(click(activity, link[0]));
                int id = app.getResources().getIdentifier(link[1], "string", app.getPackageName());
                assertEquals(screen + link[0], app.getString(id), ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void aboutBlankReplaysTheLastLink() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            click(activity, "tel:5550100");
            // Drains the first tel intent so the next call sees only the replay.
            started();
            // about:blank starts the last handled link again.
            assertTrue(click(activity, "about:blank"));
            assertEquals("tel:5550100", started().getDataString());
            // The https link is only passed to shouldOverrideUrlLoading, never loaded, so finding
            // it in loaded() shows that about:blank replayed it into the WebView.
            click(activity, "https://example.com/a");
            assertTrue(click(activity, "about:blank"));
            assertNull(started());
            assertEquals("https://example.com/a", loaded(activity));
        }
    }

    @Test
    public void errorDialogOnlyForThePageShownAndRetryReloadsIt() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebViewClient client = shadowOf(web(activity)).getWebViewClient();
            String page = "https://example.com/page";
            // onPageStarted records which URL counts as the shown page.
            client.onPageStarted(web(activity), page, null);
            web(activity).loadUrl(page);
            // Clears earlier dialogs so getLatestDialog reflects only this screen.
            ShadowDialog.reset();
            // An error for another URL, such as an image, raises no dialog and leaves the page
            // loaded.
            client.onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "x", "https://example.com/image.png");
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(page, loaded(activity));

            client.onReceivedError(web(activity), WebViewClient.ERROR_HOST_LOOKUP, "x", page);
            assertEquals("about:blank", loaded(activity));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs any work the button click posted to the main looper before checking the reload.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, loaded(activity));
        }
    }

    @Test
    public void geolocationIsDeniedAndDownloadsGoToAViewer() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            final Boolean[] allowed = new Boolean[1];
            shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                    new GeolocationPermissions.Callback() {
                        public void invoke(String origin, boolean allow, boolean retain) {
                            allowed[0] = allow;
                        }
                    });
            // FALSE rather than null shows that invoke was called and denied the request.
            assertEquals(Boolean.FALSE, allowed[0]);

            String file = "https://example.com/a.pdf";
            shadowOf(web(activity)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
            Intent intent = started();
            assertEquals("application/pdf", intent.getType());
            assertEquals(file, intent.getDataString());
        }
        // No viewer for the type: the URL is opened on its own.
        shadowOf(app).checkActivities(true);
        String file = "https://example.com/b.pdf";
        ComponentName browser = new ComponentName("browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        Activity activity = open("Website804286", null);
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(file, "", "", "application/pdf", 10);
        Intent intent = started();
        assertNull(intent.getType());
        assertEquals(file, intent.getDataString());
    }

    @Test
    public void lostRendererTakesTheWebViewOutAndTheBackKeyStillWorks() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            WebView web = web(activity);
            // true marks the lost renderer as handled; the WebView must then be gone from the
            // layout.
            assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
            assertNull(screen, web(activity));
            // The back key must still be consumed once there is no WebView.
            assertTrue(screen, activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        }
    }

    @Test
    public void everyLinkOnTheShippedPagesLeadsSomewhere() throws Exception {
        // One matcher is reused through reset; group 1 is the href value.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher("");
        for (String screen : SCREENS) {
            Activity activity = open(screen, null);
            for (String page : new String[]{"index.html", "page2.html"}) {
                href.reset(asset(ASSETS + screen + "/" + page));
                while (href.find()) {
                    String link = href.group(1);
                    // A colon marks a scheme link, which must be claimed and start an activity;
                    // other links must name an existing file in the same asset folder.
                    if (link.contains(":")) {
                        assertTrue(link, click(activity, link));
                        assertNotNull(link, started());
                    } else {
                        asset(ASSETS + screen + "/" + link);
                    }
                }
            }
        }
    }
}

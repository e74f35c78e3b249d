/*
 * Shows one web page in a WebView inside a toolbar activity that also has an ad slot and a refresh
 * menu item. onCreate sets up the WebView and then loads one of three things: an asset page named
 * by an intent extra, the saved WebView state, or a URL taken from a string resource. PageClient
 * records the current and last URLs as pages start and links are clicked, shows and hides the
 * refresh action view, and sends non-web schemes to other apps through handleUrl. ChromeClient
 * answers page geolocation requests; pendingCallback and pendingOrigin hold a request until
 * onRequestPermissionsResult or the rationale dialog settles it. The lifecycle methods pause and
 * resume the WebView and cookie syncing, and save its state for the next onCreate.
 */
package com.mivorio.dev665279.app990113;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Activity that hosts the WebView and its two client classes, which read and write this activity's
 * fields directly.
 */
public class Website747466 extends MivorioActivity {

    /**
     * -1 means no index has been looked up yet; onCreate fills it from ActivityIds.getIndex only
     * while it is still -1.
     */
    int appIndex = -1;
    private int itemIndex = -1;

    /**
     * When true, handleUrl opens every link that UriUtils.opensInWebView rejects in an outside
     * app, and sms/smsto links go through that same branch. While it stays false, links that match
     * no special scheme load in the WebView.
     */
    private boolean externalHandling = false;
    /**
     * Set true by onPageStarted and false by onPageFinished. onCreateOptionsMenu reads it because
     * the menu can be built after a load has already started.
     */
    private boolean loading = false;
    /**
     * While false, ChromeClient denies every page location request at once without asking the
     * user; onCreate also skips enabling geolocation in the settings.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings in onCreate, so one flag turns pinch zoom and the
     * overview layout on or off together.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    MenuItem refreshItem;
    /**
     * The most recent URL that started loading, never about:blank. Refresh and the error dialog's
     * Retry reload it, and showErrorDialog compares it with the failing URL.
     */
    private String currentUrl;
    /**
     * True between onResume and onPause. The error dialog is only shown while it is true, so no
     * dialog opens on a paused activity.
     */
    private boolean resumed;
    /**
     * Holds the WebView's geolocation callback and its origin while a permission request or
     * rationale dialog is outstanding. onRequestPermissionsResult answers it and then clears both.
     */
    private GeolocationPermissions.Callback pendingCallback = null;
    private String pendingOrigin = null;

    // The location permissions requested for geolocation.
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();

    /**
     * Calls a public no-argument WebView method found by name through reflection. A missing
     * method, denied access or an exception thrown by the method is swallowed, so the lifecycle
     * callbacks keep going. It does nothing once webView has been nulled after a renderer crash.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }
        }
    }

    /**
     * Guards intent-supplied asset paths by splitting the path on both / and \ and rejecting any
     * segment that trims to "..". For example, "/android_asset/Website747466/../x.html" returns
     * false and "/android_asset/Website747466/a/b.html" returns true. A URI with no path also
     * returns false.
     */
    private static boolean staysInAssetFolder(String navUrl) {
        String path = Uri.parse(navUrl).getPath();
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if (segment.trim().equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * refreshItem is null until the options menu exists. Loads that start earlier are picked up by
     * onCreateOptionsMenu through the loading flag.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website747466_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is decided by the shared materialChecker for the key
        // "material", not by a fixed value.
        return materialChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (appIndex == -1) {
            appIndex = ActivityIds.getIndex(this);
        }

        setToolbarTitle(R.string.Website747466_activity_title);

        // The CookieSyncManager instance must exist before onResume, onPause and onPageFinished
        // call getInstance on it, which is why this runs before any page loads.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Both clients are attached before any loadUrl or restoreState below, so the first
        // navigation already goes through them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, so each app keeps its own web database
        // folder.
        webView.getSettings().setDatabasePath(
                "/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie acceptance are set only on API 21 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Past ECLAIR_MR1 (API level 7) means API level 8 or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden, so
        // zoom is by pinch only.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are passed to whatever app handles ACTION_VIEW for the URL and its MIME type.
        // If no app takes it, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        // Stays empty, or becomes null from getStringExtra when the extra is missing; both cases
        // lead to navUrl being null below.
        String url = "";

        // Check intent
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getStringExtra("com.mivorio.dev665279.app990113.NAVIGATION_PAGE");
        }

        String navUrl = (url != null && !url.equals("")) ? "file:///android_asset/Website747466" + url : null;
        // An intent page that passes the ".." check takes priority over saved state. A rejected or
        // missing page falls through to restoreState and then to the default URL resource.
        if (navUrl != null && staysInAssetFolder(navUrl)) {
            webView.loadUrl(navUrl);
        } else if (savedInstanceState != null) {
            // Check bundle
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website747466_webview_content));
        }

        // The content ad is requested once here; onDelayedAdLoad requests it again into the same
        // layout.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // refreshItem is kept so the page client can expand and collapse its action view as loads
        // start and finish.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks back through the WebView's own history. Only when there is none
        // left, or no WebView, does it go to the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads currentUrl instead of calling reload. After a failure the view shows
        // about:blank, which currentUrl never holds, so this fetches the failed page again. The
        // item counts as handled even when webView is null.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The WebView pause goes through reflection, and cookie syncing stops until onResume
        // starts it again.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();

        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the code ChromeClient uses for location. A result is only treated as
        // geolocation when a callback is still waiting; every other result goes to super.
        if (requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
            // This is the location permission handling.
            boolean granted = false;
            // Access is granted only when the results array is non-empty and every entry is
            // granted. An empty array, as when the request is interrupted, counts as denied. For
            // example, [GRANTED, DENIED] gives false.
            if (grantResults.length > 0) {
                granted = true;
                for (int grantResult : grantResults) {
                    granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
                }
            }

            // The final false asks the WebView not to remember this decision, so the next request
            // from the origin asks again.
            pendingCallback.invoke(pendingOrigin, granted, false);

            // Clearing both fields means a later result with code 1 and no pending prompt goes to
            // super.
            pendingCallback = null;
            pendingOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();

        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the WebView's back/forward list into the bundle that onCreate later passes to
        // restoreState.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Handles the database quota and the geolocation prompts for the WebView.
     */
    final class ChromeClient extends WebChromeClient {

        /**
         * The new quota is twice the estimated size, whatever the current quota is. For example,
         * an estimate of 5 MB gives a 10 MB quota.
         */
        @Override
        public void onExceededDatabaseQuota(String origin, String dbName,
                                            long quota, long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Quota exceeded so set the quota to twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * When both location permissions are already held, the prompt is allowed at once.
         * Otherwise the callback is stored and either a rationale dialog or a direct permission
         * request follows, and onRequestPermissionsResult finishes the job.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both fine and coarse location must already be granted to skip the request,
                // because they are always requested as a pair.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website747466.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(Website747466.this,
                                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED) {
                    // We already have the permissions, do our stuff.
                    callback.invoke(origin, true, false);
                    return;
                }

                // Store for asynchronous handling
                pendingCallback = callback;
                pendingOrigin = origin;

                // A rationale is shown if the system asks for one for either permission. Only the
                // dialog's OK button goes on to request the permissions.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website747466.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(Website747466.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // A rationale should be shown first.  Show an explanatory message.

                    String locationRationale = getString(R.string.location_permission_request);
                    // OK requests the permissions with code 1; Cancel answers the stored callback
                    // with a denial straight away.
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website747466.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingCallback.invoke(pendingOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with back or an outside tap denies the request, the
                    // same as Cancel.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingCallback.invoke(pendingOrigin, false, false);
                        }
                    };

                    new android.support.v7.app.AlertDialog.Builder(Website747466.this)
                        .setMessage(locationRationale)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create()
                        .show();
                } else {
                    // No explanatory message is needed, request the permissions directly.
                    ActivityCompat.requestPermissions(Website747466.this, locationPermissions, 1);
                }
            } else {
                // Geolocation not enabled
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Follows navigation state in currentUrl, lastUrl and loading, and decides which links leave
     * the WebView.
     */
    final class PageClient extends WebViewClient {
        /**
         * The last link that handleUrl, launchUri or launchAction dealt with. When the page asks
         * for about:blank, handleUrl replays this value.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource loads are not handled.
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Ends the refresh indicator and pushes cookies to storage after every page.
            loading = false;
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }
            CookieSyncManager.getInstance().sync();

            // Clearing the history after the blank error page leaves canGoBack false, so the back
            // key in onKeyDown leaves the activity instead of stepping into the blank page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is the error placeholder, so it must not replace the real page that
            // refresh and Retry reload.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            loading = true;
            startRefreshing();
        }

        /**
         * Acts only when the failing URL is the main page in currentUrl, so errors from resources
         * at other URLs are ignored. The page is replaced with about:blank; a Retry/Cancel dialog
         * follows only while the activity is resumed and not finishing.
         */
        private void showErrorDialog(final WebView view, String failingUrl) {
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Website747466.this);
                    alertDialog.setTitle("No Internet connection");
                    alertDialog.setMessage("Please check your connection and try again.");
                    alertDialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.create().show();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showErrorDialog(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The newer error callback reduces the request to its URL string, so both overloads
            // use the same currentUrl comparison.
            showErrorDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // After the renderer dies this view cannot be used again. It is taken out of the layout,
            // destroyed and the field is nulled, and the code that checks webView for null skips it
            // from then on. Returning true tells the WebView the app has handled the loss.
            if (webView != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
                webView.destroy();
                webView = null;
            }

            // Return true to prevent the app from crashing.
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The newer overload turns the request into a Uri and shares handleUrl with the string
         * overload.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and is stored as lastUrl.
            if ((url == null) || (url.equals(""))) {
                lastUrl = url;
                return true;
            }

            return handleUrl(view, Uri.parse(url));
        }

        /**
         * Decides whether the WebView loads a link itself (returns false) or the link is consumed
         * here (returns true). The scheme checks run in order, so "mivorio" URIs win over every
         * scheme below. sms/smsto are only launched here when externalHandling is off; otherwise
         * they fall to the external branch.
         */
        private boolean handleUrl(WebView view, Uri urlUri) {
            String scheme = urlUri.getScheme();
            String url = urlUri.toString();

            // mivorio URIs are opened in the app through IntentHelper. A failure shows a toast
            // with the display URL, and the link is consumed either way.
            if (UriUtils.isMivorioUri(urlUri)) {
                boolean launched = IntentHelper.openMivorioUri(Website747466.this, urlUri);
                if (!launched) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(urlUri)),
                            Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // tel links are rewritten by UriUtils.toDialUri and sent to ACTION_DIAL, which
                // opens the dialer with the number filled in.
                launchAction(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(urlUri), 5432),
                        R.string.dialer_not_available);
                return true;
            } else if ((!externalHandling) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                launchUri(IntentFactory.prepareUri(urlUri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5418),
                        R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, IntentFactory.prepareUri(urlUri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            } else if (externalHandling) {
                // Any other link needs to be handled by the external user agent (browser)
                Uri launchUrlUri = null;
                try {
                    // In external mode, links that UriUtils.opensInWebView accepts still load
                    // here. Everything else is converted by IntentFactory.toExternalUri and opened
                    // outside. A missing app only shows a toast, and the link is still consumed.
                    if (UriUtils.opensInWebView(urlUri)) {
                        lastUrl = url;
                        return false;
                    }

                    launchUrlUri = IntentFactory.toExternalUri(urlUri);
                    try {
                        IntentHelper.openUrl(view.getContext(), launchUrlUri.toString());
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = launchUrlUri.toString();
                    return true;
                } catch (Exception e) {
                    // Any other failure shows a toast naming the URL. If conversion had already
                    // produced launchUrlUri, that converted form is shown and kept as lastUrl.
                    if (UriUtils.opensInWebView(urlUri)) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_open_url,
                                        UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(urlUri))),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (launchUrlUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url,
                                            UriUtils.getDisplayUrl(launchUrlUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastUrl = launchUrlUri.toString();
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(urlUri)),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    lastUrl = url;
                    return true;
                }
            } else {
                // The bare webkit asset folder URL is always left to the WebView.
                if ("file:///android_asset/webkit/".equals(url)) {
                    return false;
                } else if ("about:blank".equalsIgnoreCase(url)) {
                    Uri lastUri = Uri.parse(lastUrl);
                    if (lastUri != null) {
                        String lastScheme = lastUri.getScheme();

                        boolean urlHandledExternally = "mivorio".equals(lastScheme) ||
                                "tel".equals(lastScheme) || "mailto".equals(lastScheme) ||
                                "geo".equals(lastScheme) || "market".equals(lastScheme) ||
                                "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) ||
                                "smsto".equals(lastScheme);

                        if (urlHandledExternally) {
                            handleUrl(view, lastUri);
                        } else {
                            view.loadUrl(lastUrl);
                        }
                        return true;
                    } else {
                        view.loadUrl(lastUrl);
                        return true;
                    }
                } else {
                    // Ordinary links are remembered and returned as false, so the WebView loads
                    // them itself.
                    lastUrl = url;
                    return false;
                }
            }
        }

        /**
         * Builds the SMS intent through IntentHelper.createSmsIntent. lastUrl is set before the
         * attempt so an about:blank replay can retry it. A failure shows a toast and returns
         * false, but handleUrl ignores that result and consumes the link anyway.
         */
        private boolean launchUri(Uri urlUri, String scheme) {
            lastUrl = urlUri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(urlUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT).show();

                return false;
            }
        }

        /**
         * Starts action on the URI. lastUrl is set first, as in launchUri. On any exception it
         * shows errorStringId as a toast, or no toast when errorStringId is 0, and returns false.
         */
        private boolean launchAction(String action, Uri urlUri, int errorStringId) {
            lastUrl = urlUri.toString();

            try {
                Intent intent = new Intent(action, urlUri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorStringId != 0) {
                    Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT)
                            .show();
                }

                return false;
            }
        }
    }
}

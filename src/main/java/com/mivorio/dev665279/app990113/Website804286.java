/*
 * Shows a web page in a WebView inside a toolbar activity with an ad banner, and sends links the
 * WebView should not load to other apps. onCreate configures the WebView and chooses the first
 * page from an intent extra, saved state or a string resource. LinkWebViewClient passes every
 * navigation through handleUrlScheme, which decides per scheme whether to launch an intent or let
 * the WebView load, recording each choice in lastUrl. Page start and finish callbacks keep
 * currentUrl and pageLoading current for the refresh item and error retries.
 * GeolocationChromeClient parks a page's location prompt in two fields until
 * onRequestPermissionsResult or a dialog answers it.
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
 * Activity hosting one WebView; the lifecycle overrides keep the WebView and cookie syncing paused
 * or running in step with the activity.
 */
public class Website804286 extends MivorioActivity {
    /**
     * Both location permissions are requested together, always with request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by every instance; only isParentReachable uses it.
     */
    private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();
    WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it in from ActivityIds the first time.
     */
    int themeId = -1;
    /**
     * Last URL that started loading, excluding about:blank, so after an error page it still names
     * the failed page for refresh and retry.
     */
    private String currentUrl;
    private int pendingIndex = -1;
    /**
     * True between onResume and onPause; the connection error dialog is shown only while this
     * holds.
     */
    private boolean resumed;
    /**
     * Chooses between the two routing branches of handleUrlScheme and decides whether sms links
     * are handled directly.
     */
    private boolean customSchemesEnabled = false;
    /**
     * Set when a page starts, cleared when it finishes; lets a menu built mid-load start the
     * refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every page location prompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * One switch for built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * The page prompt waiting for a runtime permission answer; it is paired with geolocationOrigin
     * and both are cleared together.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring any failure.
    private void invokeWebViewMethod(String methodName) {
        // webView can be null after onRenderProcessGone, so lifecycle calls made through here are
        // skipped then.
        if(this.webView != null) {
            try {
                // getMethod finds public methods only; a missing method, access failure or
                // exception thrown inside the call is swallowed, so pausing or resuming never
                // crashes.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(this.webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Expanding the refresh item's action view marks a load in progress; onPageFinished collapses
     * it again.
     */
    protected final void animateRefreshItem() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website804286_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return materialChecker.check(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the WebView before loading anything, so clients and settings apply to the very first
     * page.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(this.themeId == -1) {
            this.themeId = ActivityIds.getIndex(this);
        }

        this.setToolbarTitle(R.string.Website804286_activity_title);
        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance, which throws IllegalStateException if this has not run.
        CookieSyncManager.createInstance(this);
        this.webView = (WebView)this.findViewById(R.id.webView1);
        // Installs the location prompt handler; it only grants access when geolocationEnabled is
        // true, matching the setting below.
        this.webView.setWebChromeClient(new GeolocationChromeClient());
        if(this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new LinkWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The path is built from the package name, so package "a.b" gives
        // "/data/data/a.b/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed content mode and third-party cookie control exist only from Lollipop on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Display zoom controls stay hidden whatever zoomEnabled says, so zoom is by gesture only.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved by the WebView; the URL and MIME type go to another app, and if
        // none can take them IntentHelper.openUrl is tried.
        this.webView.setDownloadListener(new DownloadListener() {
            public final void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(downloadUrl), mimetype);

                try {
                    Website804286.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(Website804286.this.webView.getContext(), downloadUrl);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            page = intent.getStringExtra("com.mivorio.dev665279.app990113.NAVIGATION_PAGE");
        }

        // getStringExtra returns null when the extra is absent, so this check covers both a
        // missing and an empty extra.
        if(page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Website804286" + page);
        } else if(savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Website804286_webview_content));
        }

        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }

    /**
     * refreshItem is kept for the loading animation; if a page started loading before the menu
     * existed, the animation starts here instead.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);
        if(this.pageLoading) {
            this.animateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Repeats the banner load from onCreate when the base class signals a delayed ad load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.BANNER);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back steps through the WebView history first and reaches the activity only when there is no
     * history or the WebView is gone.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refresh reloads currentUrl rather than calling reload, because after a failure the WebView
     * shows about:blank and reload would only reload the blank page.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                if(this.webView != null) {
                    if(this.currentUrl != null) {
                        this.webView.loadUrl(this.currentUrl);
                    } else {
                        this.webView.reload();
                    }
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stops WebView work and cookie syncing while paused; clearing resumed stops error dialogs
     * from showing in the background.
     */
    public void onPause() {
        super.onPause();
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // Only an answer to the pending page prompt is consumed here. Starting from
                // grantResults.length > 0 makes an empty result array count as denied. Any entry
                // other than PERMISSION_GRANTED also denies.
                if(this.geolocationCallback != null && this.geolocationOrigin != null) {
                    boolean granted = grantResults.length > 0;

                    for(int result : grantResults) {
                        if(result != PackageManager.PERMISSION_GRANTED) {
                            granted = false;
                            break;
                        }
                    }

                    // The last argument false asks the WebView not to remember the answer, so the
                    // next prompt from the origin asks again. Clearing both fields afterward sends
                    // any later code 1 result to the default handling.
                    this.geolocationCallback.invoke(this.geolocationOrigin, granted, false);
                    this.geolocationCallback = null;
                    this.geolocationOrigin = null;
                    return;
                }
                // No pending geolocation request: falls through to the default handling.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Mirrors onPause: resumes the WebView and cookie syncing, and allows error dialogs again.
     */
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Saves the WebView back/forward state so onCreate can restore it when the activity is
     * recreated without a page extra.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The layout supplies both webView1 and contentAdLayout, which onCreate looks up.
     */
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers page location prompts from the geolocation flag and the app's runtime permissions.
     */
    final class GeolocationChromeClient extends WebChromeClient {
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if(Website804286.this.geolocationEnabled) {
                // Both permissions already granted: the page is allowed at once without storing
                // anything.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(Website804286.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Website804286.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before asking, so onRequestPermissionsResult or the dialog below can
                    // answer the page later.
                    Website804286.this.geolocationCallback = callback;
                    Website804286.this.geolocationOrigin = origin;
                    // If neither permission needs a rationale the system request goes out
                    // directly; otherwise a dialog explains first and its OK button makes the same
                    // request.
                    if(!ActivityCompat.shouldShowRequestPermissionRationale(Website804286.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website804286.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website804286.this, Website804286.LOCATION_PERMISSIONS, 1);
                    } else {
                        String message = Website804286.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    // Negative denies the page. Positive asks the system for both
                                    // location permissions.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Website804286.this.geolocationCallback.invoke(Website804286.this.geolocationOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Website804286.this, Website804286.LOCATION_PERMISSIONS, 1);
                                        return;
                                    default:
                                }
                            }
                        };
                        // Dismissing the dialog without a button denies the page like Cancel does.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Website804286.this.geolocationCallback.invoke(Website804286.this.geolocationOrigin, false, false);
                            }
                        };
                        (new android.support.v7.app.AlertDialog.Builder(Website804286.this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
                    }
                }
            } else {
                // Geolocation disabled: every prompt is denied, not remembered.
                callback.invoke(origin, false, false);
            }
        }

        /**
         * Grants double the estimated size; an estimate of 5 MB yields a 10 MB quota.
         */
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }
    }

    /**
     * Routes each navigation, tracks the loading state and turns main-page failures into a blank
     * page with a retry dialog.
     */
    final class LinkWebViewClient extends WebViewClient {
        /**
         * Last URL this client routed or launched; a later navigation to about:blank retries it.
         */
        String lastUrl = "";

        /**
         * Only failures of the main page currently shown count; subresource errors with other URLs
         * are ignored. The blank page hides the WebView's error page, and the dialog is skipped
         * when paused or finishing.
         */
        private void showConnectionError(final WebView view, String failingUrl) {
            if(Website804286.this.currentUrl != null && Website804286.this.currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                if(Website804286.this.resumed && !Website804286.this.isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Website804286.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            // Retry reloads currentUrl, which still holds the failed URL because
                            // onPageStarted skips about:blank.
                            if(Website804286.this.currentUrl != null) {
                                view.loadUrl(Website804286.this.currentUrl);
                            }

                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }

        }

        /**
         * Returns true when the WebView must not load the URI itself and false to let it load.
         * Checks run in order, so tel, mailto, geo, market and vnd.youtube go to apps whatever
         * customSchemesEnabled says, while sms and smsto are handled here only when it is false.
         */
        private boolean handleUrlScheme(WebView webView, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // A failed open still returns true, so the WebView never tries to load these URIs.
            if(UriUtils.isMivorioUri(uri)) {
                if(!IntentHelper.openMivorioUri(Website804286.this, uri)) {
                    Toast.makeText(Website804286.this.getApplicationContext(), Website804286.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastUrl = uri.toString();
                return true;
            } else if("tel".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_DIAL, IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if(!Website804286.this.customSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                this.startIntentWithFallback(Intent.ACTION_VIEW, IntentFactory.prepareUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if(Website804286.this.customSchemesEnabled) {
                // Custom branch: web URLs load in the WebView, anything else is converted to an
                // external URI and opened; any exception falls to the toast below.
                String intentUrl = null;
                Uri intentUri = null;

                try {
                    if(UriUtils.opensInWebView(uri)) {
                        this.lastUrl = uriString;
                        return false;
                    }

                    intentUri = IntentFactory.toExternalUri(uri);
                    intentUrl = intentUri.toString();
                    try {
                        IntentHelper.openUrl(webView.getContext(), intentUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Website804286.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastUrl = intentUrl;
                    return true;
                } catch (Exception e) {
                    // Report the failure below.
                }

                // The failure message shows the formatted URI for web URLs, and the converted
                // intent URI when conversion succeeded. In any other case it shows the raw URI.
                Object[] args;
                if(UriUtils.opensInWebView(uri)) {
                    args = new Object[]{UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))};
                } else if(intentUri != null) {
                    Toast.makeText(Website804286.this.getApplicationContext(), Website804286.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
                    this.lastUrl = intentUrl;
                    return true;
                } else {
                    args = new Object[]{UriUtils.getDisplayUrl(uri)};
                }

                Toast.makeText(Website804286.this.getApplicationContext(), Website804286.this.getString(R.string.failed_to_open_url, args), Toast.LENGTH_SHORT).show();
                this.lastUrl = uriString;
                return true;
            } else {
                // This asset URL loads normally without changing lastUrl.
                if("file:///android_asset/webkit/".equals(uriString)) {
                    return false;
                }

                if("about:blank".equalsIgnoreCase(uriString)) {
                    // Retry the last URL, re-dispatching it if it used a scheme handled by an external app.
                    Uri lastUri = Uri.parse(this.lastUrl);
                    boolean handledScheme = false;
                    if(lastUri != null) {
                        String lastScheme = lastUri.getScheme();
                        // Example: lastUrl "tel:123" is sent back through handleUrlScheme to the
                        // dialer instead of being loaded as a page.
                        if("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                            handledScheme = true;
                        }
                    }

                    if(handledScheme) {
                        this.handleUrlScheme(webView, lastUri);
                    } else {
                        webView.loadUrl(this.lastUrl);
                    }

                    return true;
                }

                // Plain URLs are recorded for about:blank retries and loaded by the WebView.
                this.lastUrl = uriString;
                return false;
            }
        }

        /**
         * lastUrl is set before launching, so even a failed launch can be retried from
         * about:blank. Any exception, not only a missing app, ends in the toast.
         */
        private boolean launchExternalIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                Website804286.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(Website804286.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * fallbackId 0 suppresses the toast; either way the failure only returns false, which
         * callers ignore.
         */
        private boolean startIntentWithFallback(String action, Uri uri, int fallbackId) {
            this.lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Website804286.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if(fallbackId != 0) {
                    Toast.makeText(Website804286.this.getApplicationContext(), fallbackId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        public final void onLoadResource(WebView webView, String url) {
        }

        /**
         * Ends the loading indicator and writes cookies to storage. A finished blank page drops
         * the whole back list, so Back cannot return to the failed page.
         */
        public final void onPageFinished(WebView webView, String url) {
            Website804286.this.pageLoading = false;
            if(Website804286.this.refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(Website804286.this.refreshItem);
            }

            CookieSyncManager.getInstance().sync();
            if(url.equals("about:blank")) {
                webView.clearHistory();
            }

        }

        /**
         * currentUrl skips about:blank so the failed URL survives for refresh and retry; the
         * indicator runs for every page, blank ones included.
         */
        public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
            if(!url.equals("about:blank")) {
                Website804286.this.currentUrl = url;
            }

            Website804286.this.pageLoading = true;
            Website804286.this.animateRefreshItem();
        }

        /**
         * Older error callback; the newer overload below routes to the same handler.
         */
        public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            this.showConnectionError(webView, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String failingUrl = request.getUrl().toString();
            this.showConnectionError(webView, failingUrl);
        }

        public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
            // After the renderer dies, this WebView cannot be used again: it leaves the layout and
            // is destroyed. Returning true reports the loss as handled. Afterwards webView is null,
            // which the null checks elsewhere account for.
            if(Website804286.this.webView != null) {
                ((ViewGroup) Website804286.this.webView.getParent()).removeView(Website804286.this.webView);
                Website804286.this.webView.destroy();
                Website804286.this.webView = null;
            }

            return true;
        }

        public final WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
            return super.shouldInterceptRequest(webView, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return this.handleUrlScheme(webView, uri);
        }

        public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked by returning true and stored as lastUrl.
            if(url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return this.handleUrlScheme(webView, uri);
            } else {
                this.lastUrl = url;
                return true;
            }
        }
    }
}

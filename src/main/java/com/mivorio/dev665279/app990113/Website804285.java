/*
 * Hosts a WebView that shows one of three things: a bundled asset page named by an intent extra,
 * the saved WebView state, or a default URL from resources. AppWebViewClient decides where each
 * clicked link goes. App-specific URIs and the tel, sms, mailto, geo, market and vnd.youtube
 * schemes are handed to other activities, and other URLs load in place. A failed main-page load is
 * replaced by a blank page and a Retry dialog. AppChromeClient answers geolocation prompts through
 * the runtime permission flow, keeping the pending callback in fields until
 * onRequestPermissionsResult. The fields currentUrl, pageLoading, refreshItem and resumed tie the
 * page callbacks to the menu, the error dialog and the lifecycle methods.
 */
package com.mivorio.dev665279.app990113;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.v4.content.ContextCompat;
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
 * A {@link android.app.Activity} which shows a web page in a WebView.
 */
public class Website804285 extends MivorioActivity {
  /**
   * A single static instance serves every activity instance; only isParentReachable consults it.
   */
  private static MivorioActivity.MaterialChecker materialChecker = new MivorioActivity.MaterialChecker();
  WebView webView;
  /**
   * -1 means not yet resolved; onCreate fills it from ActivityIds only while it still holds -1.
   */
  int parentTypeId = -1;
  MenuItem refreshItem;
  private int lastState = -1;
  /**
   * The last non-blank URL whose load started; Refresh and the error Retry reload it, and
   * handleLoadError ignores errors for any other URL.
   */
  private String currentUrl;
  /**
   * True between onResume and onPause; the connection-error dialog is shown only while it is true.
   */
  private boolean resumed;
  /**
   * When true, sms links skip their own branch, and non-WebView URLs are converted and handed to
   * other apps by handleUrlOverride.
   */
  private boolean useExternalHandler = false;
  /**
   * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can show the
   * loading state at once.
   */
  private boolean pageLoading = false;
  /**
   * Read once in onCreate for the WebView setting and again on every prompt; while false, each
   * geolocation prompt is denied.
   */
  private boolean geolocationEnabled = false;
  /**
   * One flag drives five zoom and viewport settings in onCreate, so they are always enabled or
   * disabled together.
   */
  private boolean zoomEnabled = true;
  /**
   * geoCallback and geoOrigin hold a prompt that is waiting on a runtime permission request;
   * onRequestPermissionsResult answers it and clears both.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  // Returns true if the URL path has no relative segments leaving the page folder
  private static boolean isAssetPageUrl(String url) {
    String path = Uri.parse(url).getPath();
    // A URI with no path is rejected rather than treated as a valid page.
    if (path == null) {
      return false;
    }
    // Backslashes become slashes before splitting, and each segment is trimmed, so "..\\x" and "
    // .. " are caught too. Example: extra "/../a.html" gives the path
    // "/android_asset/Website804285/../a.html", whose ".." segment returns false. The empty
    // segment from the leading slash is allowed.
    for (String segment : path.replace('\\', '/').split("/")) {
      String trimmed = segment.trim();
      if (trimmed.equals("..") || trimmed.equals(".")) {
        return false;
      }
    }
    return true;
  }

  // Calls a no-argument WebView method by name via reflection
  private void invokeWebViewMethod(String method) {
    // Does nothing when webView is null, for example after the renderer crash handler dropped it.
    if (webView != null) {
      try {
        // The method is looked up by name at run time; a missing method or a failed call is
        // silently ignored.
        Method viewMethod = WebView.class.getMethod(method);
        viewMethod.invoke(webView);
      } catch (NoSuchMethodException e) {
      } catch (IllegalAccessException e) {
      } catch (InvocationTargetException e) {
      }
    }
  }

  protected final void updateRefreshIcon() {
    if (refreshItem != null) {
      // The action view stays expanded while a page loads, and onPageFinished collapses it again.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website804285_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The parent counts as reachable only when the shared checker passes for "material".
    return materialChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    // Going back through WebView history is handled in onKeyDown; this only runs the superclass
    // behaviour.
    super.onBackPressed();
  }

  @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (-1 == this.parentTypeId) {
      this.parentTypeId = ActivityIds.getIndex(this);
    }
    setToolbarTitle(R.string.Website804285_activity_title);
    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);
    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new AppChromeClient());
    // The flag is read only here, so changing it after creation does not update this setting.
    if (this.geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new AppWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookies are set only on Lollipop and later, where these
    // settings exist.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings()
             .setPluginState(WebSettings.PluginState.ON);
    }
    webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
    // Pinch zoom follows zoomEnabled, while the on-screen zoom buttons stay hidden either way.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(this.zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
    webView.getSettings().setUseWideViewPort(this.zoomEnabled);

    webView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        // A download opens as a view intent with the server's MIME type; when no activity accepts
        // it, IntentHelper.openUrl gets the bare URL instead.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        }
        catch(ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }

      }
    });

    String pageValue = "";
    Intent intent = getIntent();
    if (intent != null) {
      pageValue = intent.getStringExtra("com.mivorio.dev665279.app990113.NAVIGATION_PAGE");
    }
    if (pageValue != null && !pageValue.equals("") && isAssetPageUrl("file:///android_asset/Website804285" + pageValue)) {
      String url = "file:///android_asset/Website804285" + pageValue;
      webView.loadUrl(url);
    }
    else {
      // Saved state is restored only when no valid asset page is named, so an extra that is still
      // on a recreated activity wins over the restored history.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      }
      else {
        webView.loadUrl(getString(R.string.Website804285_webview_content));
      }
    }

    // onDelayedAdLoad repeats this same call for the same layout.
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adLayout, AdConfig.AdPlacement.CONTENT);
  }

  /**
   * Routes every navigation and records in lastUrl what was last handed off or allowed, so that
   * about:blank can reopen it.
   */
  final class AppWebViewClient extends WebViewClient {
    String lastUrl = "";

    /**
     * Errors for any URL but the current main page are ignored. The page is replaced by
     * about:blank, which onPageStarted does not store, so Retry reloads the original URL.
     */
    private void handleLoadError(final WebView view, String url) {
      if (currentUrl != null && currentUrl.equals(url)) {
        view.loadUrl("about:blank");
        // The dialog is skipped when the activity is paused or finishing; the blank page still
        // replaces the failed one.
        if (Website804285.this.resumed && !Website804285.this.isFinishing()) {
          android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Website804285.this);
          alert.setTitle("No Internet connection");
          alert.setMessage("Please check your connection and try again.");
          alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            };
          });
          alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              dialog.dismiss();
            };
          });
          alert.create().show();
        }
      }
    }

    /**
     * lastUrl is recorded before the attempt. Any exception gives a toast and false, which callers
     * do not check.
     */
    private boolean openExternalIntent(Uri uri, String scheme) {
      lastUrl = uri.toString();
      try {
        Intent intent = IntentHelper.createSmsIntent(uri, scheme);
        startActivity(intent);
      }
      catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
      return true;
    }

    /**
     * lastUrl is recorded before the attempt. A messageId of 0 suppresses the toast on failure;
     * the call returns false either way.
     */
    private boolean startActivityForUri(String action, Uri uri, int messageId) {
      lastUrl = uri.toString();
      try {
        Intent intent = new Intent(action, uri);
        startActivity(intent);
      }
      catch (Exception e) {
        if (messageId != 0) {
          Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
      return true;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // The refresh item collapses here, which ends the loading state that updateRefreshIcon
      // began.
      pageLoading = false;
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      CookieSyncManager.getInstance().sync();
      // Clearing history after the blank error page means Back cannot step onto it or onto the
      // pages before it.
      if (url.equals("about:blank")) {
        view.clearHistory();
      }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is not stored, so currentUrl keeps pointing at the page that failed.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      pageLoading = true;
      updateRefreshIcon();
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String url) {
      // Both error overloads reduce to the URL check in handleLoadError.
      handleLoadError(view, url);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
        android.webkit.WebResourceError error) {
      error.getErrorCode();
      // The request form still passes through the currentUrl filter, so a failed subresource does
      // not blank the page.
      String url = request.getUrl().toString();
      handleLoadError(view, url);
    }

    /**
     * Returning true reports the renderer crash as handled. The WebView must not be used again, so
     * it leaves the layout and is destroyed and nulled. Code that touches webView afterwards has to
     * check for null.
     */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
      // The null check makes any further call do nothing except return true.
      if (webView != null){
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        webView = null;
      }

      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
      // Requests pass through unchanged.
      return super.shouldInterceptRequest(view, urlString);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      // This overload already has a Uri; the string overload below parses one and then shares the
      // same routing.
      final Uri uri = req.getUrl();
      return handleUrlOverride(view, uri);
    }

    /**
     * The checks run in order: app URIs, then fixed schemes, then the external handler, then the
     * webkit page, then about:blank, and finally a normal load. Returning true stops the WebView
     * from loading the URL.
     */
    private boolean handleUrlOverride(WebView view, Uri uri) {
      String scheme = uri.getScheme();
      String url = uri.toString();

      // The link is consumed even when opening fails; the user sees only a toast.
      if (UriUtils.isMivorioUri(uri)) {
        if (!IntentHelper.openMivorioUri(Website804285.this, uri)) {
          Toast.makeText(getApplicationContext(),
              getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)),
              Toast.LENGTH_SHORT)
               .show();
        }
        lastUrl = uri.toString();
        return true;
      }

      // Convert tel: links
      if ("tel".equals(scheme)) {
        // The dial action shows the number in the dialer without placing a call.
        startActivityForUri(
            Intent.ACTION_DIAL,
            IntentFactory.prepareUri(UriUtils.toDialUri(uri), 5432),
            R.string.dialer_not_available);
        return true;
      }

      // Convert sms: links
      if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        openExternalIntent(IntentFactory.prepareUri(uri, 5432), scheme);
        return true;
      }

      // Convert mailto: links
      if ("mailto".equals(scheme)) {
        startActivityForUri(
            Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(scheme)) {
        startActivityForUri(
            Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5418),
            R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(scheme)) {
        startActivityForUri(
            Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5432),
            R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(scheme)) {
        startActivityForUri(
            Intent.ACTION_VIEW,
            IntentFactory.prepareUri(uri, 5383),
            R.string.no_app_found_to_open_url);
        return true;
      }

      // URLs that opensInWebView accepts load in place. Others are converted, opened externally
      // and consumed, with a toast when no app matches.
      if (useExternalHandler) {
        Uri intentUri = null;
        String intentUrl = null;
        try {
          if (UriUtils.opensInWebView(uri)) {
            lastUrl = url;
            return false;
          }
          intentUri = IntentFactory.toExternalUri(uri);
          intentUrl = intentUri.toString();
          try {
          IntentHelper.openUrl(view.getContext(), intentUrl);
          }
          catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                R.string.no_app_found_to_open_url,
                Toast.LENGTH_SHORT)
                 .show();
          }
          lastUrl = intentUrl;
          return true;
        }
        catch (Exception e) {
          // For any other failure, the toast shows the original URI for WebView URLs, else the
          // converted URI if it was built, else the original; lastUrl follows the same choice.
          if (UriUtils.opensInWebView(uri)) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
          else if (intentUri != null) {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
            lastUrl = intentUrl;
          }
          else {
            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
            lastUrl = url;
          }
        }
        return true;
      }

      // Let the WebView load its internal webkit page
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }

      // On about:blank, reopen the last URL
      if ("about:blank".equalsIgnoreCase(url)) {
        Uri lastUri = Uri.parse(lastUrl);
        boolean isExpectedLink = false;
        if (lastUri != null) {
          String lastScheme = lastUri.getScheme();
          if ("mivorio".equals(lastScheme)
              || "tel".equals(lastScheme)
              || "mailto".equals(lastScheme)
              || "geo".equals(lastScheme)
              || "market".equals(lastScheme)
              || "vnd.youtube".equals(lastScheme)
              || "sms".equals(lastScheme)
              || "smsto".equals(lastScheme)) {
            isExpectedLink = true;
          }
        }
        if (isExpectedLink) {
          handleUrlOverride(view, lastUri);
        }
        else {
          view.loadUrl(lastUrl);
        }
        return true;
      }

      // Every URL not caught above is recorded and loads normally in the WebView.
      lastUrl = url;
      return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is consumed without loading anything, and lastUrl takes that value.
      if (url == null || url.equals("")) {
        lastUrl = url;
        return true;
      }

      final Uri uri = Uri.parse(url);
      return handleUrlOverride(view, uri);
    }
  }

  /**
   * Handles storage quota and geolocation prompts from page scripts.
   */
  final class AppChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // The new quota is twice the page's estimate. Example: an estimate of 5 MB grants 10 MB,
      // regardless of the current quota.
      long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      if (Website804285.this.geolocationEnabled) {
        // Both fine and coarse location must already be granted to allow the prompt at once; the
        // final false means the WebView does not remember the decision.
        if (ContextCompat.checkSelfPermission(Website804285.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(Website804285.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          callback.invoke(origin, true, false);
        }
        else {
          // Stored before any request so that onRequestPermissionsResult or the dialog listeners
          // can answer this prompt later.
          geoCallback = callback;
          geoOrigin = origin;

          // The explanation dialog appears if the system asks for a rationale for either
          // permission. OK requests them, while Cancel (the same listener, negative button) or
          // dismissing the dialog denies the prompt.
          if (ActivityCompat.shouldShowRequestPermissionRationale(
              Website804285.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
              ActivityCompat.shouldShowRequestPermissionRationale(
                  Website804285.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Request code 1 is the code that onRequestPermissionsResult checks.
                  ActivityCompat.requestPermissions(Website804285.this, locationPermissions, 1);
                  return;
                case DialogInterface.BUTTON_NEGATIVE:
                  geoCallback.invoke(geoOrigin, false, false);
                  break;
                default:
                  break;
                }
              }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };
            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website804285.this);
            dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
          }
          else {
            ActivityCompat.requestPermissions(Website804285.this, locationPermissions, 1);
          }
        }
      }
      else {
        callback.invoke(origin, false, false);
      }
    }
  }
  /**
   * Both location permissions are always requested together under code 1.
   */
  private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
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
    // Back first walks the WebView history. A null webView after a renderer crash falls through to
    // the default handling.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.refresh) {
      if (webView != null) {
        // Loading currentUrl rather than reload() fetches the original page again even while the
        // blank error page is showing.
        if (currentUrl != null) {
          webView.loadUrl(currentUrl);
        }
        else {
          webView.reload();
        }
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(com.mivorio.dev665279.app990113.R.menu.webview_options_menu, menu);
    // If a page started before the menu existed, onPageStarted had no item to expand, so the
    // loading state is applied here.
    refreshItem = menu.findItem(com.mivorio.dev665279.app990113.R.id.refresh);
    if (this.pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the WebView by name, stops cookie syncing and clears resumed, so no error dialog
    // appears while paused.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    // Only code 1 with a pending prompt is handled here. The prompt is granted only when results
    // are present and all of them are granted, so an empty array from a cancelled request denies
    // it. Both fields are then cleared so a later result cannot answer the prompt twice.
    if (requestCode == 1 && this.geoCallback != null && this.geoOrigin != null) {
      boolean granted = false;
      if (grantResults.length > 0) {
        granted = true;
        for (int result : grantResults) {
          if (result != PackageManager.PERMISSION_GRANTED) {
            granted = false;
            break;
          }
        }
      }
      this.geoCallback.invoke(this.geoOrigin, granted, false);
      this.geoCallback = null;
      this.geoOrigin = null;
    }
    else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Mirrors onPause: the WebView resumes, cookie syncing restarts and error dialogs are allowed
    // again.
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  // Save the WebView state to the bundle
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // onCreate restores this state only when no valid asset page is named; it is skipped when
      // webView was dropped after a crash.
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
    // The layout must provide the webView1 and contentAdLayout views that onCreate and
    // onDelayedAdLoad look up.
    setContentView(R.layout.webview_main);
  }
}

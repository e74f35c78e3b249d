/*
 * Runs queued HTTP downloads on the IntentService worker thread and reports each stage through
 * in-process local broadcasts. onHandleIntent reads the request extras and calls download.
 * download resolves the target file, holds a Wi-Fi lock, opens the connection through DownloadHttp
 * and streams the body to a BroadcastProgressListener, which sends PROGRESS broadcasts. Cancels
 * arrive in onStartCommand on the main thread. They are matched against the volatile sourceUri and
 * timestamp of the running request and set the cancelled flags on the service and on the current
 * listener. Every broadcast starts from the request's extras, so receivers can tell requests apart
 * by their own keys.
 */
package com.mivorio.dev665279.app990113;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Connects DownloadHttp's progress callbacks to PROGRESS broadcasts; onProgress returns its
     * cancelled flag to the caller, and the service sets that flag from outside.
     */
    final class BroadcastProgressListener implements DownloadHttp.ProgressListener {
        private String uri;
        private Intent requestIntent;
        private long totalBytes;
        boolean cancelled;

        BroadcastProgressListener(String uri, Intent requestIntent) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // Uses the larger of 5% of the total and 2 MiB. For 100 MiB that is 5 MiB; for 10 MiB,
            // 5% is 512 KiB, so the result is 2 MiB. Before setTotalBytes is called, the total is
            // 0, which also gives 2 MiB.
            return Math.max((int)((double)totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once the download is cancelled, progress broadcasts stop, but the flag is still
            // returned on every call.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(uri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Set in onCreate, and every broadcast method uses it, so no broadcast can be sent before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * The listener for the download now running; it is kept as a field so onStartCommand and
     * onDestroy can set its cancelled flag.
     */
    BroadcastProgressListener progress;

    public static final String EXTRA_FROM_URI = "com.mivorio.dev665279.app990113.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev665279.app990113.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev665279.app990113.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev665279.app990113.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev665279.app990113.extra.OVERWRITE";
    /**
     * When set to a nonzero value, this lets a cancel request skip any download that started after
     * the cancel was issued; 0 means unset.
     */
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev665279.app990113.extra.TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev665279.app990113.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev665279.app990113.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev665279.app990113.extra.ERROR_MESSAGE";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev665279.app990113.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev665279.app990113.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev665279.app990113.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev665279.app990113.FileDownloader.broadcast.PROGRESS";

    public static final String ACTION_CANCEL = "com.mivorio.dev665279.app990113.FileDownloader.action.CANCEL";

    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand reads them on the main thread.
     */
    private volatile long timestamp;
    private volatile boolean cancelled;
    private volatile String sourceUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file that now holds the content, or null after an IOException, which has already
     * been broadcast as ERROR. An IllegalArgumentException from an unknown file name is not caught
     * here and leaves onHandleIntent.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        File intoFile = null;
        if (fromUri != null && toPath != null) {
            File f = new File(toPath);
            if (f.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    f = new File(f, fileName);
                }
            }
            // An existing file with overwrite off skips the network and the DOWNLOADING broadcast,
            // and is returned as if it had just been fetched.
            if (overwrite || !f.exists()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Because the lock is not reference-counted, the single release in finally
                        // frees it however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException oe) {
                            // If acquiring fails, the error is only logged and the download goes
                            // on without the lock.
                            oe.printStackTrace();
                        }
                    }

                    broadcastDownloading(fromUri, f.getAbsolutePath(), requestIntent);
                    // The listener gets its own copy of the request, so its PROGRESS broadcasts
                    // carry the request extras.
                    progress = new BroadcastProgressListener(fromUri, new Intent(requestIntent));
                    BroadcastProgressListener listener = progress;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadHttp.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    // When openConnection returns null, nothing is written, yet f is still
                    // returned and the caller broadcasts DOWNLOADED for it.
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && DownloadHttp.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            // FileNotFoundException is an IOException, so this falls into the
                            // catch below and becomes an ERROR broadcast.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadHttp.downloadToFile(connection, f, listener);
                    }
                    intoFile = f;
                } catch (IOException ie) {
                    ie.printStackTrace();
                    broadcastError(fromUri, ie.getMessage(), requestIntent);
                } finally {
                    // Releasing in finally frees the lock after success, an IOException, or an
                    // unchecked exception.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                intoFile = f;
            }
        }
        return intoFile;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // The request extras go in first, so the FROM_URI and TO_PATH set next overwrite any
            // values the request carried under those keys.
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null && requestIntent.getExtras() != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // CANCELLED carries no TO_PATH, only the source URI and the copied extras.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread sees these flags: its listener stops
        // broadcasting, and onHandleIntent reports CANCELLED.
        cancelled = true;
        if (progress != null) {
            progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        // A cancel was handled in onStartCommand; its queued copy has nothing to download.
        if (ACTION_CANCEL.equals(requestIntent.getAction())) {
            return;
        }
        // These are stored in fields so that cancel requests on the main thread can be matched
        // against the current download.
        sourceUri = requestIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = requestIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = requestIntent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = requestIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = requestIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, overwrite is true, so an existing file at the target is
        // downloaded again.
        final boolean overwrite = requestIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (sourceUri != null && toPath != null) {
            File downloadedFile = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, requestIntent);
            // A cancel takes precedence over the result: CANCELLED is sent even when download
            // returned a file.
            if (cancelled) {
                broadcastCancelled(sourceUri, requestIntent);
                return;
            }
            if (downloadedFile != null) {
                broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), requestIntent);
            }
        } else {
            // A request missing either the URI or the path gets an ERROR; sourceUri may be null in
            // that broadcast.
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), requestIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // The local timestamp is reused as a flag: 1 allows the cancel, and 0 marks it as
                // older than the running request. With a current value of 5000, a cancel stamped
                // 4000 gives 0 and is ignored, while 6000 gives 1; if either side is 0, the result
                // is 1.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                if (timestamp == 0 || this.timestamp == 0) {
                    timestamp = 1;
                } else {
                    timestamp = timestamp < this.timestamp ? 0 : 1;
                }
                // A null URI cancels whatever is running; otherwise the URI must be non-empty and
                // equal to the current sourceUri, and the timestamp check must have passed.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timestamp != 0)) {
                    cancelled = true;
                    if (progress != null) {
                        progress.cancelled = true;
                    }
                    // This broadcast copies the cancel intent's extras rather than the request's;
                    // onHandleIntent may send a second CANCELLED once download returns.
                    broadcastCancelled(sourceUri, intent);
                    // Stopping the service leads to onDestroy, where IntentService quits its
                    // worker looper, so requests still queued behind the current one are dropped.
                    stopSelf();
                }
            }
        }
        // The intent still goes to super, which queues every intent, cancels included, for
        // onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // These are the byte counts the listener reports, so a receiver can compute a fraction
        // from PROGRESS and TOTAL.
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}

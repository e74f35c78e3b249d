/*
 * Tests the audio cache against a local HTTP server on a random port: AudioCacheService,
 * FileDownloader, AudioCacheMap and AudioCacheSaver. setUp clears two static singletons, starts
 * the server and registers one receiver that records every cache and downloader broadcast. A
 * service call usually queues a started-service intent rather than doing the work itself. The
 * tests pop that intent with next() and deliver it with run(), which idles the main looper so
 * queued broadcasts arrive. Assertions then check the recorded broadcasts, the files on disk, the
 * request count and cache files reloaded through read().
 */
package com.mivorio.dev665279.app990113;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of every action and extra name; seen() strips it and the tests prepend it.
     */
    private static final String P = "com.mivorio.dev665279.app990113.";
    /**
     * 1 << 20 = 1,048,576 bytes.
     */
    private static final int MIB = 1 << 20;

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    /**
     * Counts every request the server receives, including 404s, so a test can prove a cache hit or
     * a skipped overwrite made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Slow responses block on this after their first 1000 bytes until a test, or tearDown, counts
     * it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every recorded broadcast in delivery order; seen(), count() and last() all read from it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Serves NAME.mp3 (1000 bytes, audio/mpeg), big* (5 MiB), slow* (5 MiB, paused after 1000
     * bytes until release), *.html (text/html) and missing* (404).
     */
    @Before
    public void setUp() throws Exception {
        // Nulls both static fields so each test starts with a fresh LocalBroadcastManager, holding
        // no receivers from earlier tests, and fresh cache maps.
        for (Field f : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"), AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // Bodies are all zero bytes: 5 MiB for paths starting with big or slow, 1000 bytes
            // otherwise.
            byte[] body = new byte[path.startsWith("/big") || path.startsWith("/slow") ? 5 * MIB : 1000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean missing = path.startsWith("/missing");
            // A length of -1 tells HttpServer there is no body, so a 404 sends headers only.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            // Write failures are swallowed, as when a client drops the connection mid-body, for
            // example after a cancel.
            try (OutputStream out = exchange.getResponseBody()) {
                // Flushing the first 1000 bytes lets the client see the download start while the
                // rest waits on release, for at most 10 s.
                if (path.startsWith("/slow")) {
                    out.write(body, 0, 1000);
                    out.flush();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, 1000, body.length - 1000);
                } else if (!missing) {
                    out.write(body);
                }
            } catch (Exception ignored) {
            }
        });
        // A pooled executor keeps a blocked slow response from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Lists every AudioCache and FileDownloader broadcast action the tests inspect.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : "DOWNLOADING DOWNLOADED CANCELLED ALREADY_IN_CACHE ERROR SAVED LOADED DELETED STATUS_CHANGE".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        for (String a : "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" ")) {
            filter.addAction(P + "FileDownloader.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Released before stopping so any slow handler still waiting can finish.
        release.countDown();
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times at 10 ms, about 10 s, idling the main looper each round so work
     * posted from background threads runs. On timeout it fails with the broadcasts seen so far as
     * the message.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(seen().toString(), done.getAsBoolean());
    }

    /**
     * Pops the next intent recorded as a started service, or null if nothing was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    /** Hands the intent to the IntentService it names, as the host does. */
    private Intent run(Intent intent) throws Exception {
        AppLauncher.deliver(intent, 1);
        idle();
        return intent;
    }

    private Intent run() throws Exception {
        return run(next());
    }

    /**
     * For example, P + "AudioCache.broadcast.SAVED" becomes "AudioCache.broadcast.SAVED".
     */
    private List<String> seen() {
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            names.add(b.getAction().substring(P.length()));
        }
        return names;
    }

    /**
     * Passes whatever the order or number of repeats.
     */
    private void assertSeen(String... names) {
        assertTrue(seen().toString(), seen().containsAll(Arrays.asList(names)));
    }

    private long count(String name) {
        return seen().stream().filter(name::equals).count();
    }

    /**
     * Keeps overwriting found, so it returns the last matching broadcast, or null if there is
     * none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent b : broadcasts) {
            found = b.getAction().equals(P + name) ? b : found;
        }
        return found;
    }

    /**
     * Runs onCreate only; no start command is delivered.
     */
    private AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Asserts that the download is accepted, runs the downloader intent it queued and returns the
     * full URL.
     */
    private String fetch(AudioCacheService s, String name) throws Exception {
        assertTrue(s.download(base + name, false, false, null));
        run();
        return base + name;
    }

    /**
     * The play callback handed to download(); played() reports whether the shadow app has recorded
     * its broadcast.
     */
    private PendingIntent play() {
        return PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean played() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "play".equals(i.getAction()));
    }

    /**
     * Reloads a saved cache file into a fresh map of size 10 with no delete listener.
     */
    private static AudioCacheMap read(File file) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(file);
        return map;
    }

    @Test
    public void downloadFetchesIntoTheCacheAndASecondOneIsAlreadyInCache() throws Exception {
        AudioCacheService s = service();
        String url = base + "a.mp3";
        assertTrue(s.download(url, false, true, play()));
        assertFalse(shadowOf(s).isForegroundStopped());
        run();
        assertEquals("audio/*", accept);
        assertSeen("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED");
        assertTrue(played());
        assertTrue(s.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, s.getItem(url).status);
        assertEquals(1000, new File(s.getPath(url)).length());
        assertEquals(s.getPath(url), s.getCachedFilePath(s.getItem(url).filePath));
        assertTrue(shadowOf(s).isForegroundStopped());

        // A second request for a cached URL only broadcasts ALREADY_IN_CACHE: nothing is queued
        // and the server count stays at 1.
        assertTrue(s.download(url, false, false, null));
        idle();
        assertSeen("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertNull(next());
        assertEquals(1, hits.get());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedThereByTheUpdater() throws Exception {
        AudioCacheService s = service();
        // The download is queued while a.dat is current and held back until after the switch to
        // b.dat. The two run() calls consume the intents that switch queues. The finished download
        // then queues an updater intent that writes the result into a.dat, not the current map.
        s.switchCache("a.dat");
        run();
        String url = base + "a.mp3";
        s.download(url, false, true, play());
        Intent download = next();
        s.switchCache("b.dat");
        run();
        run();
        run(download);
        Intent update = run();
        assertEquals(P + "AudioCacheUpdater.action.SET_DOWNLOADED", update.getAction());
        assertTrue(played());
        assertSeen("AudioCache.broadcast.DOWNLOADED");
        AudioCacheMap saved = read(app.getFileStreamPath("a.dat"));
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getStatus(url));
        assertEquals(1000, new File(saved.getPath(url)).length());
        assertFalse(s.isAvailable(url));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        AudioCacheService s = service();
        String url = base + "slow.mp3";
        // The slow URL blocks after 1000 bytes, so the download is still running when the cancel
        // arrives.
        s.download(url, false, false, null);
        Intent request = next();
        // Driving the IntentService by hand lets a cancel be delivered while the first request is
        // still in progress.
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        fd.onStartCommand(request, 0, 1);
        // One request seen means the download is under way before the cancel is sent.
        waitFor(() -> hits.get() == 1);
        s.cancelDownload(url);
        fd.onStartCommand(next(), 0, 2);
        release.countDown();
        // A request without TO_PATH queued last: its ERROR shows the queue is done.
        fd.onStartCommand(new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "end"), 0, 3);
        waitFor(() -> seen().contains("FileDownloader.broadcast.ERROR"));
        // Exactly one ERROR shows the cancelled download reported no error of its own.
        assertEquals(1, count("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, s.getItem(url).status);
        assertFalse(new File(s.getPath(url)).exists());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void badUrlUnacceptableTypeAndNoNetworkAreErrors() throws Exception {
        AudioCacheService s = service();
        // A 404 leaves status ERROR and no file behind.
        String missing = fetch(s, "missing.mp3");
        assertEquals(CacheItem.CacheStatus.ERROR, s.getItem(missing).status);
        assertFalse(new File(s.getPath(missing)).exists());
        String page = fetch(s, "page.html");
        assertEquals(CacheItem.CacheStatus.ERROR, s.getItem(page).status);
        // The content-type message arrives in the FILE extra of the ERROR broadcast.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertFalse(s.isCached(page));

        // With no active network, download() returns false, queues nothing and the service does
        // not enter the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(s.download(base + "a.mp3", false, false, null));
        assertNull(next());
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void cacheFilesAreLoadedMergedAndSaved() throws Exception {
        // a.dat holds u1 as QUEUED; c.dat holds u2 saved at /x/u2.mp3.
        AudioCacheMap a = new AudioCacheMap(10, null);
        a.setStatus("u1", CacheItem.CacheStatus.QUEUED);
        a.save(app.getFileStreamPath("a.dat"));
        AudioCacheMap c = new AudioCacheMap(10, null);
        c.setSaved("u2", true);
        c.setPath("u2", "/x/u2.mp3");
        c.save(app.getFileStreamPath("c.dat"));

        AudioCacheService s = service();
        // u0 is set before a.dat is loaded and is still DOWNLOADED afterwards, so loading merges
        // into the current entries rather than replacing them.
        s.setStatus("u0", CacheItem.CacheStatus.DOWNLOADED);
        s.switchCache("a.dat");
        run();
        assertEquals(CacheItem.CacheStatus.QUEUED, s.getItem("u1").status);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, s.getItem("u0").status);
        s.mergeAndDelete("c.dat");
        run();
        // The merged file is deleted after the merge, so the test waits for it to go.
        waitFor(() -> !app.getFileStreamPath("c.dat").exists());
        assertTrue(s.isCached("u2"));
        // The file name is the last segment of the stored path /x/u2.mp3.
        assertEquals("u2.mp3", s.getFileName("u2"));
        s.setStatus("u3", CacheItem.CacheStatus.READY);

        // Switching away saves a.dat with the loaded, merged and newly set entries, which read()
        // then checks.
        s.switchCache("b.dat");
        run();
        assertSeen("AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED");
        AudioCacheMap saved = read(app.getFileStreamPath("a.dat"));
        assertEquals(CacheItem.CacheStatus.QUEUED, saved.getStatus("u1"));
        assertEquals("/x/u2.mp3", saved.getPath("u2"));
        assertEquals(CacheItem.CacheStatus.READY, saved.getStatus("u3"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        AudioCacheService s = service();
        String url = fetch(s, "a.mp3");
        String path = s.getPath(url);
        // The DELETE intent goes straight to onStartCommand and names the URL in FROM_URI.
        s.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", url), 0, 1);
        waitFor(() -> seen().contains("AudioCache.broadcast.DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(s.isCached(url));
        // After a delete the entry stays in the map with status READY.
        assertEquals(CacheItem.CacheStatus.READY, s.getItem(url).status);

        String other = fetch(s, "b.mp3");
        File busy = new File(s.getPath(other));
        // Replacing the cached file with a non-empty directory makes File.delete fail.
        assertTrue(busy.delete() && new File(busy, "x").mkdirs());
        // deleteCache returns true because the request was accepted; the failure arrives later as
        // an ERROR broadcast, and the entry stays cached.
        assertTrue(s.deleteCache(other));
        waitFor(() -> seen().contains("AudioCache.broadcast.ERROR"));
        assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
                last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(s.isCached(other));
    }

    @Test
    public void fileDownloaderAloneHonoursPathOverwriteAcceptAndMimeTypes() throws Exception {
        File dir = new File(app.getFilesDir(), "dl");
        assertTrue(dir.mkdirs());
        // TO_PATH is a directory; the file takes the last segment of the URL, song.mp3.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, base + "song.mp3")
                .putExtra(FileDownloader.EXTRA_TO_PATH, dir.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/mpeg");
        run(request);
        File file = new File(dir, "song.mp3");
        assertEquals(1000, file.length());
        assertEquals("audio/mpeg", accept);
        assertEquals(file.getPath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH));

        // With OVERWRITE false and song.mp3 already there, no request is made; without the extra
        // the file is fetched again.
        run(new Intent(request).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        assertEquals(1, hits.get());
        run(request);
        assertEquals(2, hits.get());

        // Listing text/html as unacceptable turns page.html into an ERROR broadcast and no file.
        run(new Intent(request).putExtra(FileDownloader.EXTRA_FROM_URI, base + "page.html")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
        assertEquals(base + "page.html", last("FileDownloader.broadcast.ERROR").getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertFalse(new File(dir, "page.html").exists());
    }

    @Test
    public void cancelMatchesTheRunningUriAndIsNotOlderThanIt() throws Exception {
        String url = base + "slow.mp3";
        // The running download has timestamp 500, and the slow URL keeps it running until release.
        Intent request = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, new File(app.getFilesDir(), "s.mp3").getPath())
                .putExtra(FileDownloader.EXTRA_TIMESTAMP, 500L);
        FileDownloader fd = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        fd.onStartCommand(request, 0, 1);
        waitFor(() -> hits.get() == 1);
        int id = 2;
        // Each row is a cancel's URI, its timestamp and the expected cancelled flag. Older (400),
        // another URI and an empty URI are all ignored; the same URI at 500 cancels.
        for (Object[] cancel : new Object[][]{{url, 400L, false}, {base + "x.mp3", 600L, false}, {"", 600L, false}, {url, 500L, true}}) {
            fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, (String) cancel[0])
                    .putExtra(FileDownloader.EXTRA_TIMESTAMP, (Long) cancel[1]), 0, id++);
            // Checked with no wait after onStartCommand, so the cancel takes effect on the calling
            // thread while the download is still blocked.
            assertEquals(cancel[2], fd.progress.cancelled);
        }
        // A cancel with no extras at all is for whatever runs.
        fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, id);
        release.countDown();
        // Waits for three CANCELLED broadcasts; the cancelled download leaves no s.mp3 behind.
        waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 3);
        assertFalse(new File(app.getFilesDir(), "s.mp3").exists());
    }

    @Test
    public void progressComesEveryBufferSizeAndStoppingLeavesNoFile() throws Exception {
        FileDownloader.BroadcastProgressListener listener = new FileDownloader().new BroadcastProgressListener("u", new Intent());
        // The listener sizes its buffer from the total: 100,000,000 gives 5,000,000, a twentieth,
        // while 10,000,000 gives 2 MiB.
        listener.setTotalBytes(100_000_000);
        assertEquals(5_000_000, listener.getBufferSize());
        listener.setTotalBytes(10_000_000);
        assertEquals(2 * MIB, listener.getBufferSize());

        List<Long> reports = new ArrayList<>();
        File file = new File(app.getFilesDir(), "big.mp3");
        // The same 5 MiB download runs twice: once letting onProgress return false, once with it
        // returning true at the first report.
        for (boolean stop : new boolean[]{false, true}) {
            reports.clear();
            DownloadHttp.downloadToFile(DownloadHttp.openConnection(base + "big.mp3", null, null, 5000, 5000), file, new DownloadHttp.ProgressListener() {
                @Override
                public int getBufferSize() {
                    return 2 * MIB;
                }

                @Override
                public boolean onProgress(long progressBytes) {
                    reports.add(progressBytes);
                    return stop;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                    assertEquals(5 * MIB, totalBytes);
                }
            });
            // With a 2 MiB buffer the first report comes between 2 and 3 MiB. A full run gives 3
            // reports; stopping at the first leaves a 0 length.
            assertTrue(reports.get(0) >= 2 * MIB && reports.get(0) < 3 * MIB);
            assertEquals(stop ? 1 : 3, reports.size());
            assertEquals(stop ? 0 : 5 * MIB, file.length());
        }
        // The stopped run removes the file, including the copy the full run wrote.
        assertFalse(file.exists());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryPastItsSizeAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Room for two entries; the listener records each evicted key with its file-delete result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File file = new File(app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setSaved("a", true);
        map.setPath("a", file.getPath());
        map.setStatus("b", CacheItem.CacheStatus.QUEUED);
        // Reading a marks it as used, so adding c evicts b. No delete is reported for b, which has
        // no saved file.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertFalse(map.isAvailable("b"));
        assertTrue(deleted.isEmpty());
        // Adding d now evicts a, the least recently used; its file is deleted and the listener
        // gets "a true".
        map.setStatus("d", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(file.exists());
        assertTrue(map.isAvailable("c") && map.isAvailable("d"));
    }

    @Test
    public void onlyAStatusChangeMakesAnOnlyIfChangedSaveHappen() throws Exception {
        AudioCacheService s = service();
        s.switchCache("a.dat");
        run();
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // Just after loading, an ONLY_IF_CHANGED save queues nothing.
        s.onStartCommand(save, 0, 1);
        assertNull(next());
        s.setStatus("u", CacheItem.CacheStatus.PLAYING);
        idle();
        assertSeen("AudioCache.broadcast.STATUS_CHANGE");
        // After a status change the same request queues an AudioCacheSaver intent.
        s.onStartCommand(save, 0, 2);
        Intent request = next();
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class, request).create().get();
        saver.onStartCommand(request, 0, 1);
        // The saver runs in the foreground while it writes a.dat.
        assertNotNull(shadowOf(saver).getLastForegroundNotification());
        waitFor(() -> seen().contains("AudioCache.broadcast.SAVED"));
        assertEquals(CacheItem.CacheStatus.PLAYING, read(app.getFileStreamPath("a.dat")).getStatus("u"));
    }
}

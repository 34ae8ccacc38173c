/*
 * Runs AudioCacheService against a local HttpServer on a free port that serves a 3000-byte song,
 * an HTML page and a 4 MiB response that stalls until the test lets it go. Local broadcasts from
 * the cache are collected in received; command starts the cache service directly, and pump passes
 * every other started intent to its service and idles the main looper. await polls pump for up to
 * 15 seconds until enough matching broadcasts have arrived. tearDown destroys every service and
 * clears the registered map, so each test starts from nothing.
 */
package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * AudioCacheService with FileDownloader and the cache services, against a local HTTP server.
 * Robolectric only records startService(), so pump() hands each started intent to one instance
 * per service class, as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache's actions, broadcasts and extras.
     */
    private static final String P = "com.mivorio.dev27966.app215859.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * 4 × 1024 × 1024 = 4194304 bytes.
     */
    private static final int SLOW_SIZE = 4 * 1024 * 1024;

    private HttpServer server;
    /**
     * Opened by a test, or by tearDown, so that sendSlowly sends the rest of its body.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Opened once the first 64 KiB have been flushed to the client.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    private Application app;
    /**
     * One controller per service class name, reused by every intent for that class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled as local broadcasts are delivered.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    /**
     * Raised before each startCommand, so every start has its own id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // External storage is reported as mounted before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", new byte[3000]));
        server.createContext("/page.mp3", exchange -> send(exchange, "text/html; charset=utf-8", new byte[100]));
        server.createContext("/slow.mp3", this::sendSlowly);
        // A thread pool keeps a stalled slow response from blocking the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(FileDownloader.ACTION_CANCELLED);
        // The cache's broadcasts carry the default category, and a filter without it would not
        // match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Releases a waiting sendSlowly, so its thread does not sit out its 10-second wait.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: unregister everything this test registered.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        cacheController.destroy();
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Removes the in-memory map under this name, so the next test starts without it.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A known length makes the server send a Content-Length of body.length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Sends 64 KiB of 4 MiB, then waits for the test before sending the rest. */
    private void sendSlowly(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // Declares the full 4 MiB, so the client expects more after the first part.
        exchange.sendResponseHeaders(200, SLOW_SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            // 65536 bytes now; the remaining 4194304 − 65536 = 4128768 follow after release.
            out.write(new byte[64 * 1024]);
            out.flush();
            firstPartSent.countDown();
            // Waits at most 10 seconds, so a test that never releases still lets the exchange end.
            release.await(10, TimeUnit.SECONDS);
            out.write(new byte[SLOW_SIZE - 64 * 1024]);
        } catch (IOException | InterruptedException e) {
            // The client hung up after its cancel.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void startCacheService() {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        // Every test starts on CACHE_FILE; tearDown clears its map again.
        cache.switchTo(CACHE_FILE);
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
        // Cache commands go straight to the service, not through pump.
        cacheController.withIntent(intent).startCommand(0, ++startId);
    }

    /** Hands the started intents to their services and runs the main looper. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void pump() throws Exception {
        Intent intent;
        // Started intents are taken in order until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = services.get(name);
            if (controller == null) {
                // The first intent for a class creates its service; later intents reuse it until a
                // cancel destroys it.
                controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            // Robolectric only records a stopSelf() on a cancel: destroy as the system does.
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction()) && shadowOf((Service) controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(name);
            }
        }
        // Idling runs the broadcasts and callbacks posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * A key matches the FROM_URI or the FILE extra; a null key or status matches any.
     */
    private int count(String action, String key, String status) {
        int n = 0;
        for (Intent intent : received) {
            if (action.equals(intent.getAction())
                    && (key == null || key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                            || key.equals(intent.getStringExtra(P + "extra.FILE")))
                    && (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS")))) {
                n++;
            }
        }
        return n;
    }

    /** Pumps until the broadcast arrived n times; returns the last one. */
    private Intent await(String action, String key, String status, int n) throws Exception {
        // Allows 15 seconds overall.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump();
            if (count(action, key, status) >= n) {
                Intent last = null;
                for (Intent intent : received) {
                    // Returns the latest intent with this action, whatever its key.
                    if (action.equals(intent.getAction())) last = intent;
                }
                return last;
            }
            // The short sleep gives the server and the download threads time to run.
            Thread.sleep(10);
        }
        fail("no " + action + " " + key + " " + status);
        return null;
    }

    @Test
    public void downloadLandsInCacheAndSecondDownloadIsAlreadyInCache() throws Exception {
        String uri = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED", uri, null, 1);

        String path = done.getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getFilePath(uri), path);
        // All 3000 served bytes are in the file.
        assertEquals(3000, new File(path).length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The finished download saves the index.
        await(P + "AudioCache.broadcast.SAVED", null, null, 1);
        assertTrue(app.getFileStreamPath(CACHE_FILE).exists());

        // The second request finds the file already cached, and the item ends in READY.
        command("DOWNLOAD", "FROM_URI", uri);
        Intent again = await(P + "AudioCache.broadcast.ALREADY_IN_CACHE", uri, null, 1);
        assertEquals(path, again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void deleteRemovesFileAndUncaches() throws Exception {
        String uri = url("/song.mp3");
        // The file name is recorded without downloading; the next lines create an empty file at
        // its path.
        cache.cacheMap.setLocalFile(uri, "song.mp3");
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPinned(uri, true);
        // The screens' CacheSyncTasks pass CacheItem.fileName where a key is expected.
        assertEquals(file.getAbsolutePath(), cache.getFilePath("song.mp3"));

        // Deleting removes the file, leaves the uri uncached and puts the item back to READY.
        command("DELETE", "FROM_URI", uri);
        Intent deleted = await(P + "AudioCache.broadcast.DELETED", uri, null, 1);

        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void cancelDuringDownloadEndsItCancelledWithoutFileAndTheQueuedOnesStillRun() throws Exception {
        // The slow download holds the worker while the second one waits behind it.
        String uri = url("/slow.mp3");
        String queued = url("/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        await(P + "AudioCache.broadcast.DOWNLOADING", uri, null, 1);
        // The server has flushed the first part, so a partial file is on its way to disk.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        File file = new File(cache.getFilePath(uri));
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds for the partial file to appear.
        while (!file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("partial file", file.exists());
        // Queued while the first download is stalled.
        command("DOWNLOAD", "FROM_URI", queued);
        pump();

        cache.cancelDownload(uri);
        pump();
        // Releasing the server lets the stalled transfer end, so the worker sees that it was
        // stopped.
        release.countDown();
        // The second CANCELLED comes from the worker once the download has stopped.
        await(FileDownloader.ACTION_CANCELLED, uri, null, 2);

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        // A cancelled download never reports DOWNLOADED.
        assertEquals(0, count(P + "AudioCache.broadcast.DOWNLOADED", uri, null));

        // The download queued behind the cancelled one still completes in full.
        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED", queued, null, 1);
        assertEquals(3000, new File(done.getStringExtra(P + "extra.TO_PATH")).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(queued).state);
        // One queued after the cancel arrives once the cancel has been handled too.
        String last = url("/song.mp3?last");
        command("DOWNLOAD", "FROM_URI", last);
        await(P + "AudioCache.broadcast.DOWNLOADED", last, null, 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
    }

    @Test
    public void downloadFinishingAfterSwitchIsRecordedByUpdater() throws Exception {
        String uri = url("/slow.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        await(P + "AudioCache.broadcast.DOWNLOADING", uri, null, 1);
        // The switch happens while the download is still stalled on the server.
        cache.switchTo("other.dat");
        release.countDown();
        Intent done = await(P + "AudioCache.broadcast.DOWNLOADED", uri, null, 1);

        // The whole 4 MiB body reaches the file.
        assertEquals(SLOW_SIZE, new File(done.getStringExtra(P + "extra.TO_PATH")).length());
        // The map now in use never saw the uri.
        assertFalse(cache.isTracked(uri));
        // The finished download is recorded in the old index file on disk.
        AudioCacheMap old = AudioCacheMap.readFrom(app.getFileStreamPath(CACHE_FILE));
        assertTrue(old.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, old.getStatus(uri));
        // Clears the second map so it does not leak into later tests.
        AudioCacheService.registerCacheMap("other.dat", null);
    }

    @Test
    public void refusedContentTypeEndsInError() throws Exception {
        String uri = url("/page.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // The server answers with text/html, which the download refuses, so the status changes to
        // ERROR.
        await(P + "AudioCache.broadcast.STATUS_CHANGE", uri, "ERROR", 1);

        // No file is left behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
    }

    @Test
    public void indexSurvivesSaveAndLoad() throws Exception {
        String uri = url("/song.mp3");
        // Sets a file name, a pin and a status, which the reload must bring back.
        cache.cacheMap.setLocalFile(uri, "kept.mp3");
        cache.setPinned(uri, true);
        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // SAVE_CACHE writes the index under the given file name.
        command("SAVE_CACHE", "FILENAME", CACHE_FILE);
        await(P + "AudioCache.broadcast.SAVED", null, null, 1);

        // A new process: no map in memory, a new service that loads the file.
        cacheController.destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startCacheService();
        // The new service reads the saved file and reports LOADED.
        await(P + "AudioCache.broadcast.LOADED", null, null, 1);

        CacheItem item = cache.getCacheItem(uri);
        assertTrue(cache.isTracked(uri));
        assertTrue(item.pinned);
        assertEquals("kept.mp3", item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }
}

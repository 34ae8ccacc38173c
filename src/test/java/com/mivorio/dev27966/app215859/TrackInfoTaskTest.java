/*
 * Tests the track-info tasks against a local HTTP server that serves a status page set per test,
 * plus Robolectric's metadata retriever for assets. Each task runs on its own executor and is
 * drained before the main looper is idled. A Recorder captures callbacks and whether any arrived
 * off the main thread. Two latches let the cancel test hold the server's response until the task
 * is cancelled. After each test the server is stopped and the shadow retriever's registered
 * metadata is cleared.
 */
package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    /**
     * Written on the test thread and read by the server's handler thread, hence volatile.
     */
    private volatile String page;
    /**
     * Counted down when the page is requested, so the cancel test knows the task is waiting on the
     * server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Count zero by default, so the handler replies at once; the cancel test replaces it with a
     * count of one to hold the reply.
     */
    private volatile CountDownLatch hold = new CountDownLatch(0);

    /** Records what reaches the listener, and whether each call came on the main thread. */
    static final class Recorder implements TrackInfoTask.OnTrackInfoTaskListener {
        String html;
        TrackMetadata data;
        Exception error;
        boolean cancelled;
        boolean offMain;

        @Override
        public void onExecuted(String html, TrackMetadata data) {
            // The OR makes this sticky: one off-main callback keeps it true even if later calls
            // are on main.
            offMain |= Looper.myLooper() != getMainLooper();
            this.html = html;
            this.data = data;
        }

        @Override
        public void onError(String html, Exception ex) {
            offMain |= Looper.myLooper() != getMainLooper();
            this.html = html;
            this.error = ex;
        }

        @Override
        public void onCancelled() {
            offMain |= Looper.myLooper() != getMainLooper();
            cancelled = true;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                // The wait is capped at 10 seconds, after which the reply is sent anyway.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A pool thread per exchange keeps a held reply from blocking the server's dispatcher.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void stopServer() {
        // Releases a handler that is still held, so its thread does not sit out the 10-second
        // wait.
        hold.countDown();
        server.stop(0);
        // Clears metadata registered with addMetadata so it does not carry into other tests.
        ShadowMediaMetadataRetriever.reset();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Runs the task on a worker thread to its end, then the main looper. */
    @SafeVarargs
    private static <P> void run(TrackInfoTask<P> task, P... params) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, params);
        executor.shutdown();
        // awaitTermination returns only after the background work ends; it fails the test if that
        // takes over 20 seconds. Idling afterwards delivers the callbacks the task posted to the
        // main looper.
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageIsReadIntoItsFields() throws Exception {
        // Seven comma-separated fields map in order: 12 current, 1 status, 40 peak, 100 max, 9
        // unique, 128 bitrate. The title "Artist - Song, Live" contains a comma but must come
        // through whole.
        page = "<html><body>12,1,40,100,9,128,Artist - Song, Live</body></html>";
        Recorder recorder = new Recorder();
        run(new StreamInfoTask(recorder), streamUrl());

        assertFalse(recorder.offMain);
        assertNull(recorder.error);
        TrackMetadata data = recorder.data;
        assertEquals(12, data.currentListeners);
        assertEquals(1, data.streamStatus);
        assertEquals(40, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Artist - Song, Live", data.getSongTitle());
        assertEquals(page, recorder.html);
    }

    @Test
    public void malformedPageIsAnErrorForStreamsAndEmptyForRemoteTracks() throws Exception {
        // With "online" in place of a number and only three fields, the page is malformed. The
        // stream task reports an error and passes the URL as html, while the Shoutcast task passes
        // the shared empty metadata with no error.
        page = "<html><body>12,online,40</body></html>";
        Recorder stream = new Recorder();
        run(new StreamInfoTask(stream), streamUrl());
        assertNotNull(stream.error);
        assertEquals(streamUrl(), stream.html);
        assertNull(stream.data);

        Recorder remote = new Recorder();
        run(new ShoutcastInfoTask(remote), streamUrl());
        assertNull(remote.error);
        assertSame(TrackMetadata.empty(), remote.data);
    }

    @Test
    public void listenerWithoutErrorCallbackGetsEmptyResult() throws Exception {
        page = "garbage";
        final TrackMetadata[] got = new TrackMetadata[1];
        // A lambda works here because the listener has onExecuted as its one abstract method, so
        // the garbage page must end in onExecuted with the empty result.
        TrackInfoTask.OnTrackInfoTaskListener screenListener = (html, data) -> got[0] = data;
        run(new StreamInfoTask(screenListener), streamUrl());
        assertSame(TrackMetadata.empty(), got[0]);
    }

    @Test
    public void cancelledTaskDeliversNoResult() throws Exception {
        page = "<html><body>1,1,1,1,1,64,Song</body></html>";
        hold = new CountDownLatch(1);
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        task.executeOnExecutor(executor, streamUrl());
        // Cancelling only after the request arrives makes the task cancel while it is blocked on
        // the held reply.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        hold.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        shadowOf(getMainLooper()).idle();

        assertTrue(recorder.cancelled);
        assertNull(recorder.data);
        assertNull(recorder.error);
        assertFalse(recorder.offMain);
    }

    private AssetFileDescriptor assetFd(String name) throws Exception {
        File file = File.createTempFile(name, ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is irrelevant: the shadow retriever answers from metadata registered for
            // the descriptor, not from the bytes.
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        // Offset 0 and the full length match the data source key registered with addMetadata.
        return new AssetFileDescriptor(pfd, 0, file.length());
    }

    @Test
    public void assetTitleTagGivesMetadataAndNoTagGivesEmpty() throws Exception {
        AssetFileDescriptor tagged = assetFd("tagged");
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(tagged.getFileDescriptor(), 0, tagged.getLength()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Song");
        Recorder withTitle = new Recorder();
        run(new AssetInfoTask(withTitle), tagged);
        assertNotSame(TrackMetadata.empty(), withTitle.data);
        assertEquals("Tagged Song", withTitle.data.getSongTitle());
        // The task must close the descriptor it was given once it has read it.
        assertFalse("descriptor closed", tagged.getFileDescriptor().valid());

        AssetFileDescriptor plain = assetFd("plain");
        Recorder withoutTitle = new Recorder();
        // No metadata is registered for this descriptor, so there is no title and the shared empty
        // result is expected.
        run(new AssetInfoTask(withoutTitle), plain);
        assertSame(TrackMetadata.empty(), withoutTitle.data);
        assertFalse("descriptor closed", plain.getFileDescriptor().valid());
    }
}

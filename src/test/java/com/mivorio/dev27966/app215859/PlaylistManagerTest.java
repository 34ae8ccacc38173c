/*
 * Exercises the per-screen playlist manager services by calling onHandleIntent and onStartCommand
 * directly with LOAD, EXPAND, SAVE and CANCEL intents, then comparing the local broadcasts
 * collected by listen and the status each manager reports. A local HttpServer on a free port
 * serves the podcast feed. Audio21028's manager is subclassed so that its string arrays point at
 * that server. Two latches let a test hold a feed request open and cancel in the middle of an
 * expansion. Saved playlists go to the app's private files, so a LOAD's result depends on the
 * EXPAND or save made earlier in the same test. Every controller started here is destroyed in
 * tearDown before the server stops.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * LOAD, EXPAND, SAVE and CANCEL through two playlist managers, with the intents their screens send
 * and the broadcasts and statuses the jobs end in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PKG = "com.mivorio.dev27966.app215859.";
    /**
     * Every manager extra key starts with this, including STATUS, which broadcasts() reads.
     */
    private static final String EXTRA = PKG + "PlaylistManager.extra.";

    private Context context;
    private HttpServer server;
    /**
     * Body the handler serves; setting it to null makes the server answer 404.
     */
    private byte[] feed;
    /**
     * When set, the handler counts this down on arrival and then blocks for up to 10 seconds on
     * feedReleased, letting a test act while the fetch is in progress. Both latches are volatile
     * because the server's threads read them.
     */
    private volatile CountDownLatch feedRequested;
    private volatile CountDownLatch feedReleased;
    private final List<Intent> received = new ArrayList<Intent>();
    /**
     * Every controller started by a test, destroyed in tearDown so that no manager outlives its
     * test.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The stand-in feed the app's stub server serves; its episodes name that server.
        feed = Files.readAllBytes(new File("stubs/server/podcast_28.xml").toPath());
        // Port 0 lets the system pick a free port, which startManager28 reads back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/podcast_28.xml", exchange -> {
            if (feed == null) {
                // A length of -1 means no body, so the 404 is complete once the exchange is
                // closed.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    // The result of await is ignored: after 10 seconds the response goes out
                    // anyway, so a test that never releases the latch still finishes.
                    feedReleased.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().add("Content-Type", "application/rss+xml");
            // The exact byte count is given so the body is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, feed.length);
            OutputStream body = exchange.getResponseBody();
            body.write(feed);
            body.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        server.stop(0);
    }

    /**
     * Registers a new receiver for the five manager broadcasts under prefix. Receivers are never
     * unregistered, so each prefix should be passed only once, or its broadcasts are recorded
     * twice.
     */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The broadcasts sent since the last call, as "NAME[:STATUS]". */
    private List<String> broadcasts() {
        // Idles the main looper so that LocalBroadcastManager's queued deliveries reach received
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot and appends any status. For example,
            // ...broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND gives
            // PLAYLIST_NOT_LOADED:NOT_FOUND.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
        }
        received.clear();
        return names;
    }

    /**
     * Builds an EXPAND naming the four string-array resources the manager reads and the file to
     * save to, screen + "_playlist.json". SAVE_AFTER_EXPANDING is set, so a successful expansion
     * is followed by PLAYLIST_SAVED.
     */
    private Intent expandIntent(String screen, Class<?> manager, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.EXPAND", null, context, manager);
        intent.putExtra(EXTRA + "FILES_RES_ID", files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * maxAge is in milliseconds: 86400000 is one day, and 0 accepts a saved file of any age, as
     * the tests below rely on.
     */
    private Intent loadIntent(String screen, Class<?> manager, long maxAge) {
        Intent intent = new Intent(PKG + screen + ".PlaylistManager.action.LOAD", null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The shell playlist a screen's expandPlaylist hands to its manager. */
    private Playlist shell(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops the first five characters, so Audio21028 gives 21028 and the path
        // Audio21028/playlist_215859_27966_21028, which the expanded list's folder is later
        // compared with.
        expander.path = screen + "/playlist_215859_27966_" + screen.substring(5);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = PKG + screen;
        return expander.build();
    }

    /** Audio21028's manager, reading its arrays with the feed address moved to the test server. */
    private Audio21028_PlaylistManager startManager28() {
        final int port = server.getAddress().getPort();
        Audio21028_PlaylistManager manager = new Audio21028_PlaylistManager() {
            @Override
            public Resources getResources() {
                // Wraps the real resources with the same assets, metrics and configuration but
                // rewrites every string array. Only the podcast address is moved to the test
                // server, so episode URLs inside the feed still name localhost:8765, as the
                // assertions below expect.
                final Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        // Works on a copy, leaving the base's array unchanged.
                        String[] array = base.getStringArray(id).clone();
                        for (int i = 0; i < array.length; i++) {
                            array[i] = array[i].replace("localhost:8765/podcast", "127.0.0.1:" + port + "/podcast");
                        }
                        return array;
                    }
                };
            }
        };
        // ServiceController.of takes the prepared instance, so the override is kept, and create
        // runs onCreate on it.
        ServiceController<Audio21028_PlaylistManager> controller = ServiceController.of(manager, null).create();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * Takes Audio21028's manager from nothing saved to an expanded, saved, reloaded and re-saved
     * playlist.
     */
    @Test
    public void manager28LoadsExpandsAndSaves() throws Exception {
        listen(PKG + "Audio21028.PlaylistManager.");
        Audio21028_PlaylistManager manager = startManager28();

        // LOAD with nothing saved: the screen answers PLAYLIST_NOT_LOADED with an EXPAND.
        manager.onHandleIntent(loadIntent("Audio21028", Audio21028_PlaylistManager.class, 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND]", broadcasts().toString());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio21028_PlaylistManager.getStatus(manager));

        // EXPAND works on the manager's current playlist, so the shell is installed first.
        Audio21028_PlaylistManager.setCurrentPlaylist(shell("Audio21028"));
        manager.onHandleIntent(expandIntent("Audio21028", Audio21028_PlaylistManager.class,
                R.array.Audio21028_track_files, R.array.Audio21028_track_titles,
                R.array.Audio21028_track_descriptions, R.array.Audio21028_track_types));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        assertEquals(PlaylistStatus.SAVED, Audio21028_PlaylistManager.getStatus(manager));
        Playlist expanded = Audio21028_PlaylistManager.getCurrentPlaylist();
        // stream, asset, remote, then the feed's two episodes in its place
        assertEquals(5, expanded.size());
        assertEquals("Episode 1", expanded.getItem(3).title);
        assertEquals("http://localhost:8765/audio/episode_2.ogg", expanded.getItem(4).uri);
        assertTrue(expanded.getItem(4).isDownloadable());
        assertEquals("Audio21028/playlist_215859_27966_21028", expanded.folder);
        assertEquals(PKG + "Audio21028", expanded.id);

        // LOAD now finds the saved list; a max age of 0 takes it at any age.
        manager.onHandleIntent(Audio21028_PlaylistManager.createLoadIntent(context, "Audio21028_playlist.json"));
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals(PlaylistStatus.FRESH, Audio21028_PlaylistManager.getStatus(manager));
        Playlist reloaded = Audio21028_PlaylistManager.getCurrentPlaylist();
        // A different object with the same track order shows that the list was read back from the
        // saved file.
        assertTrue(reloaded != expanded && reloaded.hasSameOrder(expanded));
        assertEquals(expanded.folder, reloaded.folder);

        // SAVE writes the current playlist again and reports only PLAYLIST_SAVED.
        Intent save = new Intent(PKG + "Audio21028.PlaylistManager.action.SAVE", null, context, Audio21028_PlaylistManager.class);
        save.putExtra(EXTRA + "FILENAME", "Audio21028_playlist.json");
        manager.onHandleIntent(save);
        assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
    }

    /**
     * A failed fetch and a CANCEL during the fetch both leave the shell playlist in place, and
     * each reports its own error status.
     */
    @Test
    public void manager28ReportsAFailedOrCancelledExpansion() throws Exception {
        listen(PKG + "Audio21028.PlaylistManager.");
        Audio21028_PlaylistManager manager = startManager28();
        Playlist shell = shell("Audio21028");
        Audio21028_PlaylistManager.setCurrentPlaylist(shell);
        Intent expand = expandIntent("Audio21028", Audio21028_PlaylistManager.class,
                R.array.Audio21028_track_files, R.array.Audio21028_track_titles,
                R.array.Audio21028_track_descriptions, R.array.Audio21028_track_types);

        // A feed that cannot be read fails the job; the list is neither replaced nor saved.
        byte[] rss = feed;
        feed = null;
        manager.onHandleIntent(expand);
        assertEquals("[ERROR:ERROR_EXPANDING]", broadcasts().toString());
        assertSame(shell, Audio21028_PlaylistManager.getCurrentPlaylist());
        // Nothing was saved, so the private file for this screen does not exist.
        assertFalse(context.getFileStreamPath("Audio21028_playlist.json").exists());

        // CANCEL while the feed is being fetched: the expansion stops and reports it.
        feed = rss;
        // Fresh latches make the handler block the next request until feedReleased counts down.
        feedRequested = new CountDownLatch(1);
        feedReleased = new CountDownLatch(1);
        // The job runs on its own thread because it will block inside the feed request.
        Thread job = new Thread(() -> manager.onHandleIntent(expand));
        job.start();
        // Waiting for the request ensures the CANCEL below arrives mid-fetch, while the manager
        // reports itself loading or expanding.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));
        assertTrue(Audio21028_PlaylistManager.isLoadingOrExpanding(manager));
        // CANCEL comes in through onStartCommand on the test thread while the job is still blocked
        // on the other thread.
        manager.onStartCommand(new Intent(PKG + "Audio21028.PlaylistManager.action.CANCEL", null, context,
                Audio21028_PlaylistManager.class), 0, 1);
        // Releasing the server lets the fetch finish; the manager must still report the cancel
        // rather than an expansion.
        feedReleased.countDown();
        // Waits up to 10 seconds for the job thread before reading the broadcasts.
        job.join(10000);
        assertEquals("[ERROR:CANCELLED_EXPANDING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio21028_PlaylistManager.getStatus(manager));
        assertSame(shell, Audio21028_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * The same cycle for Audio21031, whose action prefix comes from the manager itself, plus a
     * stale file and a CANCEL whose effect lasts.
     */
    @Test
    public void manager31LoadsExpandsSavesAndCancels() throws Exception {
        String prefix = Audio21031_PlaylistManager.getActionPrefix();
        listen(prefix);
        ServiceController<Audio21031_PlaylistManager> controller =
                ServiceController.of(new Audio21031_PlaylistManager(), null).create();
        controllers.add(controller);
        Audio21031_PlaylistManager manager = controller.get();

        // Audio21031 lists no feed: EXPAND builds its list without the network.
        Audio21031_PlaylistManager.setSharedPlaylist(shell("Audio21031"));
        manager.onHandleIntent(expandIntent("Audio21031", Audio21031_PlaylistManager.class,
                R.array.Audio21031_track_files, R.array.Audio21031_track_titles,
                R.array.Audio21031_track_descriptions, R.array.Audio21031_track_types));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
        Playlist expanded = Audio21031_PlaylistManager.getSharedPlaylist();
        // Four tracks, all built from the resource arrays with no feed fetched.
        assertEquals(4, expanded.size());
        assertEquals("Audio21031/playlist_215859_27966_21031", expanded.folder);

        manager.onHandleIntent(loadIntent("Audio21031", Audio21031_PlaylistManager.class, 86400000L));
        assertEquals("[PLAYLIST_LOADED]", broadcasts().toString());
        assertEquals(PlaylistStatus.FRESH, Audio21031_PlaylistManager.readStatus(manager));
        assertTrue(Audio21031_PlaylistManager.getSharedPlaylist().hasSameOrder(expanded));

        // A file saved two days ago is stale for a one-day max age.
        File file = context.getFileStreamPath("Audio21031_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Sets the saved timestamp to 172800000 ms before now, twice the 86400000 ms max age of
        // the next LOAD.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        FileOutputStream out = new FileOutputStream(file);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();
        manager.onHandleIntent(loadIntent("Audio21031", Audio21031_PlaylistManager.class, 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED:STALE]", broadcasts().toString());

        // After CANCEL the manager reports every later job of this instance as cancelled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, Audio21031_PlaylistManager.class), 0, 1);
        // Even a max age of 0, which accepts any saved file, now ends in CANCELLED_LOADING.
        manager.onHandleIntent(loadIntent("Audio21031", Audio21031_PlaylistManager.class, 0L));
        assertEquals("[ERROR:CANCELLED_LOADING]", broadcasts().toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio21031_PlaylistManager.readStatus(manager));
    }

    /**
     * A LOADING status left in shared preferences counts as busy only while a manager instance is
     * running.
     */
    @Test
    public void statusLeftBusyByAGoneManagerDoesNotBlockTheNextLoad() {
        // A process that died mid-load left LOADING behind; no manager runs now.
        SharedPreferences prefs = context.getSharedPreferences(PKG + "Audio21031.PlaylistManager", 0);
        prefs.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        // Asked from the application context, with no manager created, the stored LOADING is
        // reported as not busy.
        assertFalse(Audio21031_PlaylistManager.isLoadingOrExpanding((android.content.ContextWrapper) context));

        ServiceController<Audio21031_PlaylistManager> controller =
                ServiceController.of(new Audio21031_PlaylistManager(), null).create();
        assertTrue("while a manager runs, LOADING is its own job", Audio21031_PlaylistManager.isLoadingOrExpanding(controller.get()));
        // After destroy, the same instance no longer treats the stored LOADING as its own job.
        controller.destroy();
        assertFalse(Audio21031_PlaylistManager.isLoadingOrExpanding(controller.get()));
    }

    /**
     * Creates the given manager through a controller and records that controller for tearDown.
     */
    private <T extends IntentService> T start(T manager) {
        ServiceController<T> controller = ServiceController.of(manager, null).create();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs one job on the calling thread, as the manager's worker thread would. */
    private static void handle(IntentService manager, Intent intent) throws Exception {
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    /**
     * Runs the same sequence for each of the seven managers: load, a notification PLAY, expand, a
     * corrupt file, and an early CANCEL. Every screen reuses Audio21031's arrays.
     */
    @Test
    public void everyManagerHandsOnTheExpandedListAndReportsAFailedReadAndAnEarlyCancelOnce() throws Exception {
        // Registers this URL with the shadow player so that preparing it does not fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/live.ogg"), new ShadowMediaPlayer.MediaInfo(3000, 50));
        // The player with no cache service behind it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
                new ComponentName(context, AudioCacheService.class), new ServiceBinder<AudioCacheService>(null));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        controllers.add(player);
        IntentService[] managers = {start(new Audio21027_PlaylistManager()), start(new Audio21028_PlaylistManager()),
                start(new Audio21029_PlaylistManager()), start(new Audio21030_PlaylistManager()),
                start(new Audio21031_PlaylistManager()), start(new Audio21032_PlaylistManager()),
                start(new Audio21033_PlaylistManager())};
        for (IntentService manager : managers) {
            // The first ten characters of the class name give the screen, so
            // Audio21027_PlaylistManager yields Audio21027.
            String screen = manager.getClass().getSimpleName().substring(0, 10);
            String prefix = PKG + screen + ".PlaylistManager.";
            Intent load = loadIntent(screen, manager.getClass(), 0L);
            Intent expand = expandIntent(screen, manager.getClass(), R.array.Audio21031_track_files,
                    R.array.Audio21031_track_titles, R.array.Audio21031_track_descriptions, R.array.Audio21031_track_types);
            listen(prefix);
            Playlist shell = shell("Audio21031");
            shell.id = screen;
            // Saves a shell under the screen's file name so that the LOAD below succeeds. Its id
            // is the screen name, which the PLAY's PLAYLIST_ID also uses.
            new Playlist.PlaylistLoader(shell).save(context, screen + "_playlist.json");
            handle(manager, load);
            // The screen name is the assertion message, identifying which manager failed.
            assertEquals(screen, "[PLAYLIST_LOADED]", broadcasts().toString());

            // A PLAY from a notification waits for its list; the expanded one is handed to it.
            Intent play = new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class);
            play.putExtra(PKG + "extra.TRACK_INDEX", 0);
            play.putExtra(PKG + "extra.PLAYLIST_ID", screen);
            play.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load, 0));
            // The player holds no playlist with this id, so the PLAY waits; the EXPAND that
            // follows must hand its list to the player, which then holds 4 tracks.
            player.get().onStartCommand(play, 0, 1);
            handle(manager, expand);
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
            assertEquals(screen, 4, player.get().getPlaylist().size());

            // A file that is not a saved playlist is read without an exception.
            FileOutputStream out = context.openFileOutput(screen + "_playlist.json", 0);
            out.write("not a playlist".getBytes("UTF-8"));
            out.close();
            handle(manager, load);
            assertEquals(screen, "[PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts().toString());

            // A CANCEL before the EXPAND is handled is reported once, as a cancel.
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, context, manager.getClass()), 0, 1);
            handle(manager, expand);
            assertEquals(screen, "[ERROR:CANCELLED_EXPANDING]", broadcasts().toString());
        }
    }
}

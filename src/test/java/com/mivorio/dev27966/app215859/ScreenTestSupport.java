package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Ground of the screen tests: stubs/server served on a local port (its addresses moved there), a
 * real AudioService and AudioCacheService bound the way the screens bind them, the screen opened
 * from Home, and started services run by hand.
 */
abstract class ScreenTestSupport<A extends MivorioActivity> {
    static final String P = "com.mivorio.dev27966.app215859.";
    static final String STAND_IN = "http://localhost:8765";
    static final int PREPARE_MS = 50;

    private final Class<A> screenClass;
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private String managerClass;
    private Consumer<Intent> managerJob;
    Application app;
    HttpServer server;
    String base;
    final AtomicInteger hits = new AtomicInteger();
    /** Bodies served instead of the stubs/server file of that path. */
    final Map<String, String> served = new HashMap<String, String>();
    AudioService player;
    AudioCacheService cache;
    ActivityController<A> controller;
    A screen;
    /** Intents started for services the test does not run. */
    final List<Intent> started = new ArrayList<Intent>();

    ScreenTestSupport(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUpScreen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            String text = served.containsKey(path) ? served.get(path)
                    : stubFile(path);
            byte[] body = text.replace(STAND_IN, base).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, PREPARE_MS));
        cache = start(Robolectric.buildService(AudioCacheService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        player = start(Robolectric.buildService(AudioService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        startManager();
        open();
    }

    @After
    public void tearDownScreen() {
        // Also unregisters the screen's receivers from the process-wide LocalBroadcastManager.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    private <S extends Service> S start(ServiceController<S> service) {
        services.add(service.create());
        return service.get();
    }

    /** A screen with a playlist manager starts it here through run(). */
    void startManager() {
    }

    /** Runs the screen's playlist manager, which handles its intents through job. */
    <M extends Service> void run(M manager, Consumer<Intent> job) {
        start(ServiceController.of(manager, null));
        managerClass = manager.getClass().getSuperclass().getName();
        managerJob = job;
    }

    /** The manager reads the track arrays with the stand-in server moved to the test's. */
    Resources redirected(final Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = res.getStringArray(id).clone();
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].replace(STAND_IN, base);
                }
                return array;
            }
        };
    }

    /** Runs posted work and hands each started service intent to the service it names. */
    void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(managerClass)) {
                managerJob.accept(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
    }

    void runFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** Waits up to 10 s for work off the main thread. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            pump();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the screen in Home's list and opens it with the intent Home sends. */
    void open() {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(screenClass.getName());
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
        // Rows a screen builds from its arrays itself still name the stand-in server.
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            item(i).uri = item(i).uri.replace(STAND_IN, base);
        }
    }

    RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    AudioItem item(int row) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
    }

    View row(int row) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(row).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /** The row's context menu as a long press builds it. */
    ContextMenu contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(row).createContextMenu(menu);
        return menu;
    }

    /** Picks the entry of a group from the row's context menu. */
    void choose(int row, int group) {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertEquals(row, menu.getItem(i).getItemId());
                screen.onContextItemSelected(menu.getItem(i));
                pump();
                return;
            }
        }
        throw new AssertionError("no group " + group + " on row " + row);
    }

    Intent startedFor(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** Picks a sound entry while writing settings is refused: the user agrees, allows it in the system screen. */
    void chooseAndAllowWriteSettings(int row, int group) {
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(row, group);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    }

    /** Once the storage permission asked under requestCode is granted, SetRingtoneService gets the track. */
    void assertSoundSetAfterStoragePermission(int requestCode, int type, String title, String folder) {
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(startedFor(SetRingtoneService.class));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        Intent set = startedFor(SetRingtoneService.class);
        assertEquals(type, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals(title, ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(folder, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    /** A live stream is refused as a sound with a toast (the permission is already granted). */
    void assertLiveStreamRefused(int row, int group, String sound) {
        started.clear();
        choose(row, group);
        assertEquals("A live stream cannot be set as " + sound, ShadowToast.getTextOfLatestToast());
        assertNull(startedFor(SetRingtoneService.class));
    }

    /** The shown dialog's view of the given id, once a lookup off the main thread has shown it. */
    View dialogView(final int id) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    void play(int row) {
        row(row).performClick();
        pump();
        runFor(PREPARE_MS);
    }

    /** Tapping a row plays it; pause, play, next and prev drive the player and the controls follow. */
    void assertControlsDrivePlayer(int row, String title, String next) {
        play(row);
        assertTrue(player.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(row).findViewById(R.id.row_state).getVisibility());
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        runFor(PREPARE_MS);
        assertEquals(next, player.getCurrentItem().title);
        assertEquals(next, text(R.id.track_title));
        click(R.id.prev);
        runFor(PREPARE_MS);
        assertEquals(title, player.getCurrentItem().title);
    }

    /** Indicators and menu set shuffle and repeat; a new screen reads them back into its menu. */
    void assertModesKept() {
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        controller.pause().stop().destroy();
        open();
        Menu menu = toolbarMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    /** Turning shuffle on shows the new order at once, and a tapped row plays the track it names. */
    void assertShuffleShowsTheNewOrder() {
        row(0);
        click(R.id.indicator_shuffle);
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            assertEquals(item(i).title, text(row(i), R.id.row_title));
        }
        String named = text(row(1), R.id.row_title);
        play(1);
        assertEquals(named, player.getCurrentItem().title);
    }

    /** The text of a stubs/server file. */
    static String stubFile(String path) throws IOException {
        return new String(Files.readAllBytes(new File("stubs/server" + path).toPath()), "UTF-8");
    }

    /** A downloaded track: its cache file exists and it is marked cached. */
    File downloaded(String uri) throws IOException {
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        cache.setPinned(uri, true);
        return file;
    }

    /** The feed is served with a new episode before its others, as a podcast adds one. */
    void serveNewEpisodeFirst(String feed) throws Exception {
        served.put(feed, stubFile(feed).replaceFirst("<item>", "<item><title>New Episode</title>"
                + "<enclosure url=\"" + STAND_IN + "/audio/episode_2.ogg\"/></item><item>"));
    }

    /** A refresh moves the playing track from row from to row to: that row is marked, Next plays the one after it. */
    void assertPlayingTrackKeepsItsRow(int from, Runnable refresh, int to) {
        play(from);
        String title = player.getCurrentItem().title;
        refresh.run();
        pump();
        assertEquals(title, text(row(to), R.id.row_title));
        assertEquals(View.VISIBLE, row(to).findViewById(R.id.row_state).getVisibility());
        String next = text(row(to + 1), R.id.row_title);
        click(R.id.next);
        runFor(PREPARE_MS);
        assertEquals(next, player.getCurrentItem().title);
    }

    /** Download and play on a downloaded row plays its cached file, with no download or notification left. */
    void assertDownloadAndPlayOfADownloadedRowPlaysIt(int row) throws Exception {
        String uri = item(row).uri;
        cache.cacheMap.setLocalFile(uri, "downloaded.ogg");
        downloaded(uri);
        choose(row, 11);
        runFor(PREPARE_MS);
        assertTrue(player.isPlaying());
        assertEquals(item(row).title, player.getCurrentItem().title);
        assertFalse(player.isStreaming());
        assertNull(startedFor(FileDownloader.class));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /** Download, cancel and delete of a remote row reach the cache service and FileDownloader. */
    void assertDownloadCancelDelete(int row) throws Exception {
        final String uri = item(row).uri;
        choose(row, 12);
        assertEquals(uri, startedFor(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        started.clear();
        choose(row, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedFor(FileDownloader.class).getAction());
        File file = downloaded(uri);
        choose(row, 19);
        await(() -> !cache.isCached(uri));
        assertFalse(file.exists());
    }
}

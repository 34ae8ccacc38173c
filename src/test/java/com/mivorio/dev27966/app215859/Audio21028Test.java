package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio21028 as the home screen opens it: its playlist comes through its manager (LOAD, then
 * EXPAND from a feed on a local test server), it plays through a real AudioService and keeps the
 * cache through a real AudioCacheService, both bound the way the screen binds them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio21028Test {
    private static final String P = "com.mivorio.dev27966.app215859.";
    private static final int PREPARE_MS = 50;

    private Application app;
    private HttpServer server;
    private String base;
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private AudioService player;
    private AudioCacheService cache;
    private Audio21028_PlaylistManager manager;
    private ActivityController<Audio21028> controller;
    private Audio21028 activity;
    /** Intents the screen or the cache started for services the test does not run. */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/podcast_28.xml", "application/rss+xml");
        serve("/7.html", "text/html");
        server.start();
        for (String path : new String[] {"/live.ogg", "/audio/remote_28.ogg", "/audio/episode_1.ogg", "/audio/episode_2.ogg"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + path), new ShadowMediaPlayer.MediaInfo(3000, PREPARE_MS));
        }

        player = (AudioService) start(Robolectric.buildService(AudioService.class));
        cache = (AudioCacheService) start(Robolectric.buildService(AudioCacheService.class));
        manager = (Audio21028_PlaylistManager) start(ServiceController.of(new Audio21028_PlaylistManager() {
            @Override
            public Resources getResources() {
                return redirected(super.getResources());
            }
        }, null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    private Object start(ServiceController<?> service) {
        services.add(service.create());
        return service.get();
    }

    /** Serves a file of the stand-in server with its addresses moved to this test's server. */
    private void serve(String path, final String type) throws Exception {
        final byte[] body = new String(Files.readAllBytes(new File("stubs/server" + path).toPath()), "UTF-8")
                .replace("http://localhost:8765", "BASE").getBytes("UTF-8");
        server.createContext(path, exchange -> {
            byte[] bytes = new String(body, "UTF-8").replace("BASE", base).getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", type);
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
    }

    /** The manager reads the track arrays with the stand-in server's address moved to the test's. */
    private Resources redirected(final Resources res) {
        return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] array = res.getStringArray(id).clone();
                for (int i = 0; i < array.length; i++) {
                    array[i] = array[i].replace("http://localhost:8765", base);
                }
                return array;
            }
        };
    }

    /** Runs posted work and hands each started service intent to the service it names. */
    private void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(Audio21028_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(AudioService.class.getName())) {
                player.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
        }
    }

    private void runFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** Opens the screen as the home screen does. */
    private Audio21028 openFromHome() {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        int row = indexOf(home.getResources().getStringArray(R.array.home_screen_classes), Audio21028.class.getName());
        assertEquals(home.getString(R.string.Audio21028_activity_title), list.getAdapter().getItem(row));
        list.performItemClick(null, row, row);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio21028.class, intent).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    private Audio21028 open() {
        controller = Robolectric.buildActivity(Audio21028.class).setup();
        activity = controller.get();
        pump();
        return activity;
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int row) {
        return ((PlaylistAdapter) recycler().getAdapter()).getItem(row);
    }

    private View row(int row) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 2000);
        return recycler.findViewHolderForAdapterPosition(row).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row's context menu as a long press builds it. */
    private ContextMenuBuilder contextMenu(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        return menu;
    }

    private static List<Integer> groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of a group from the row's context menu. */
    private void choose(int row, int group) {
        ContextMenu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                assertEquals(row, entry.getItemId());
                activity.onContextItemSelected(entry);
                pump();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in " + groups(menu));
    }

    private Intent startedFor(Class<?> service) {
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private void tapAndPlay(int row) {
        row(row).performClick();
        pump();
        runFor(PREPARE_MS);
    }

    @Test
    public void homeOpensTheScreenWithItsExpandedPlaylist() {
        openFromHome();
        assertEquals("Audio 21028", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // stream, asset, remote, then the two episodes of the feed
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Localhost Live", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistStatus.SAVED, Audio21028_PlaylistManager.getStatus(activity));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysThroughTheServiceAndShowsItsTitle() {
        open();
        tapAndPlay(2);
        assertTrue(player.isPlaying());
        assertEquals(base + "/audio/remote_28.ogg", player.getCurrentItem().uri);
        assertEquals("Remote Tone 28", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevButtonsDriveThePlayer() {
        open();
        tapAndPlay(2);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        runFor(PREPARE_MS);
        assertEquals("Episode 1", player.getCurrentItem().title);
        assertEquals("Episode 1", text(R.id.track_title));
        click(R.id.prev);
        runFor(PREPARE_MS);
        assertEquals("Remote Tone 28", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open();
        android.content.SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

        // A new screen reads the stored modes back into its menu.
        controller.pause().stop().destroy();
        open();
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        open();
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertNull(MenuItemCompat.getActionView(refresh));
        int before = recycler().getAdapter().getItemCount();
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals(P + "Audio21028.PlaylistManager.action.EXPAND", expand.getAction());
        pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(before, recycler().getAdapter().getItemCount());
    }

    @Test
    public void shareFromMenuAndFromRowSendsTheBuiltText() {
        open();
        choose(3, 4);
        assertEquals("Listening to Episode 1 " + base + "/audio/episode_1.ogg", sharedText());
        tapAndPlay(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone 28 " + base + "/audio/remote_28.ogg", sharedText());
    }

    @Test
    public void shareTextJoinsTitleDetailsAndAddress() {
        open();
        AudioItem episode = item(3);
        episode.artist = "Ann";
        episode.year = "1999";
        choose(3, 4);
        assertEquals("Listening to Episode 1 (Ann, 1999) " + base + "/audio/episode_1.ogg", sharedText());
        episode.album = "Tones";
        episode.artist = null;
        choose(3, 4);
        assertEquals("Listening to Episode 1 (Tones, 1999) " + base + "/audio/episode_1.ogg", sharedText());
        // An asset has no address to share; without a title only the address is left.
        choose(1, 4);
        assertEquals("Listening to Chime A", sharedText());
        episode.title = "";
        choose(3, 4);
        assertEquals("Listening to " + base + "/audio/episode_1.ogg", sharedText());
    }

    @Test
    public void setAsRingtoneReachesTheServiceAfterThePermissionSteps() {
        open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(2, 1);
        // First the system settings screen, after the user agrees in the dialog.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage permission is asked for with the request type as its code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(startedFor(SetRingtoneService.class));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        pump();
        Intent ringtone = startedFor(SetRingtoneService.class);
        assertNotNull(ringtone);
        assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Remote Tone 28", ((AudioItem) ringtone.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio21028/playlist_215859_27966_21028", ringtone.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    private void writeSettings(int mode) {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void liveStreamIsRefusedAsASound() {
        open();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(startedFor(SetRingtoneService.class));
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        open();
        choose(0, 6);
        TextView status = null;
        for (int i = 0; i < 100 && status == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                status = (TextView) dialog.findViewById(R.id.shoutcast_text);
            }
        }
        assertNotNull(status);
        String sep = System.getProperty("line.separator");
        assertEquals("Stream is online" + sep + "Listeners: 1 (2 unique)" + sep + "Peak listeners: 3" + sep
                + "Max listeners: 32" + sep + "Bitrate: 64 kbps", status.getText().toString());
    }

    @Test
    public void downloadCancelAndDeleteOfARemoteRowReachTheCache() {
        open();
        String uri = item(2).uri;
        choose(2, 12);
        Intent download = startedFor(FileDownloader.class);
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        started.clear();
        choose(2, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedFor(FileDownloader.class).getAction());
        cache.setPinned(uri, true);
        choose(2, 19);
        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
    }

    @Test
    public void contextMenuOffersCacheEntriesForRemoteRowsAndPlaybackOnesForTheCurrentRow() {
        open();
        // live stream: info, ringtone, notification, alarm, share, then play and reset
        assertEquals("[6, 1, 2, 3, 4, 14, 18]", groups(contextMenu(0)).toString());
        assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 18]", groups(contextMenu(2)).toString());
        tapAndPlay(2);
        assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 16, 17, 18]", groups(contextMenu(2)).toString());
    }

    @Test
    public void upReturnsToTheHomeScreen() {
        openFromHome();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(Home.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}

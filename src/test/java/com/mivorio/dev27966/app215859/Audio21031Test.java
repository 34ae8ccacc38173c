package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio21031 as the home screen opens it: its playlist (live stream, two assets, a remote file) is
 * built at once from its arrays; it plays through a real AudioService and keeps the cache through a
 * real AudioCacheService, both bound the way the screen binds them. Network rows are moved to a
 * local test server.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio21031Test {
    private static final String P = "com.mivorio.dev27966.app215859.";
    private static final int PREPARE_MS = 50;

    private Application app;
    private HttpServer server;
    private String base;
    private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private AudioService player;
    private AudioCacheService cache;
    private ActivityController<Audio21031> controller;
    private Audio21031 activity;
    /** Intents the screen or the cache started for services the test does not run. */
    private final List<Intent> started = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        final byte[] status = Files.readAllBytes(new File("stubs/server/7.html").toPath());
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, status.length);
            OutputStream out = exchange.getResponseBody();
            out.write(status);
            out.close();
        });
        server.start();
        // Every source the player opens (the assets come as file descriptors) plays for 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, PREPARE_MS));

        player = (AudioService) start(Robolectric.buildService(AudioService.class));
        cache = (AudioCacheService) start(Robolectric.buildService(AudioCacheService.class));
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

    /** Runs posted work and hands each started AudioService intent to the player. */
    private void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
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

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio21031.class, intent).setup();
        activity = controller.get();
        pump();
        // The network rows point at the stand-in server; move them to this test's server.
        item(0).uri = base + "/live.ogg";
        item(3).uri = base + "/audio/remote_31.ogg";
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

    /** Picks the entry of a group from the row's context menu as a long press builds it. */
    private void choose(int row, int group) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            if (entry.getGroupId() == group) {
                activity.onContextItemSelected(entry);
                pump();
                return;
            }
        }
        throw new AssertionError("no group " + group + " in row " + row);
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

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void homeOpensTheScreenWithItsListBuiltAtOnceAndUpLeadsBack() {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = findList(home.getWindow().getDecorView());
        int position = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio21031.class.getName());
        assertEquals("Audio 21031", list.getAdapter().getItem(position));
        list.performItemClick(null, position, position);
        open(shadowOf(home).getNextStartedActivity());

        assertEquals("Audio 21031", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Chime C", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A tone to download from the stand-in server",
                ((TextView) row(3).findViewById(R.id.row_description)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        // Nothing to expand: no manager request and no Refresh entry.
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertNull(startedFor(Audio21031_PlaylistManager.class));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Home.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tappedRowPlaysThroughTheServiceAndShowsItsTitle() {
        open(null);
        tapAndPlay(1);
        assertTrue(player.isPlaying());
        assertEquals("Chime B", player.getCurrentItem().title);
        assertEquals("Chime B", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevButtonsDriveThePlayer() {
        open(null);
        tapAndPlay(1);
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        runFor(PREPARE_MS);
        assertEquals("Chime C", player.getCurrentItem().title);
        assertEquals("Chime C", text(R.id.track_title));
        click(R.id.prev);
        runFor(PREPARE_MS);
        assertEquals("Chime B", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept() {
        open(null);
        SharedPreferences prefs = activity.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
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
        open(null);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareFromRowAndMenuSendsTheBuiltText() {
        open(null);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        choose(3, 4);
        assertEquals("Listening to Remote Tone 31 " + base + "/audio/remote_31.ogg", sharedText());
        // An asset has no address to share.
        tapAndPlay(1);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime B", sharedText());
    }

    @Test
    public void setAsAlarmReachesTheServiceAfterThePermissionStep() {
        open(null);
        choose(2, 3);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(startedFor(SetRingtoneService.class));
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(3, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        pump();
        Intent alarm = startedFor(SetRingtoneService.class);
        assertEquals(RingtoneManager.TYPE_ALARM, alarm.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Chime C", ((AudioItem) alarm.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio21031/playlist_215859_27966_21031", alarm.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void liveStreamIsRefusedAsARingtone() {
        open(null);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 1);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(startedFor(SetRingtoneService.class));
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        open(null);
        choose(0, 6);
        Dialog shown = null;
        for (int i = 0; i < 250 && shown == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                shown = dialog;
            }
        }
        assertNotNull(shown);
        String sep = System.getProperty("line.separator");
        assertEquals("Localhost Live" + sep + sep + "Localhost Live - Stand-in Tone",
                ((TextView) shown.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Stream is online" + sep + "Listeners: 1 (2 unique)" + sep + "Peak listeners: 3" + sep
                + "Max listeners: 32" + sep + "Bitrate: 64 kbps",
                ((TextView) shown.findViewById(R.id.shoutcast_text)).getText().toString());
        assertEquals(View.GONE, shown.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteOfARemoteRowReachTheCache() {
        open(null);
        String uri = item(3).uri;
        choose(3, 12);
        assertEquals(uri, startedFor(FileDownloader.class).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);
        started.clear();
        choose(3, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", startedFor(FileDownloader.class).getAction());
        cache.setPinned(uri, true);
        choose(3, 19);
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void restartedScreenSyncsTheCacheAndUnpinsAMissingFile() throws Exception {
        open(null);
        String uri = item(3).uri;
        cache.setPinned(uri, true);
        // Stop unbinds the cache service; start binds it again and runs the sync.
        controller.pause().stop();
        controller.start().resume();
        for (int i = 0; i < 250 && cache.isCached(uri); i++) {
            Thread.sleep(20);
            pump();
        }
        assertFalse(cache.isCached(uri));
    }
}

package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of screen Audio21032, opened from the home screen; its feed and the live stream's status
 * page come from a test server, and the started services are run by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio21032Test {
    private static final String P = "com.mivorio.dev27966.app215859.";

    private Application app;
    private HttpServer server;
    private String host;
    private final AtomicInteger feedHits = new AtomicInteger();
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private Audio21032_PlaylistManager manager;
    private ActivityController<Audio21032> controller;
    private Audio21032 screen;
    /** Started services other than the manager and the player. */
    private final List<Intent> others = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/podcast_32.xml", "stubs/server/podcast_32.xml", feedHits);
        serve("/7.html", "stubs/server/7.html", new AtomicInteger());
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        for (String uri : new String[] {"http://localhost:8765/audio/episode_3.ogg",
                "http://localhost:8765/audio/episode_4.ogg", remoteUri()}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(3000, 10));
        }

        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(P + "audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        // The screen's manager, reading the track arrays with the stand-in server moved to the test server.
        manager = new Audio21032_PlaylistManager() {
            @Override
            public Resources getResources() {
                final Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        String[] array = base.getStringArray(id).clone();
                        for (int i = 0; i < array.length; i++) {
                            array[i] = array[i].replace("localhost:8765", host);
                        }
                        return array;
                    }
                };
            }
        };
        ServiceController.of(manager, null).create();
        open();
    }

    @After
    public void tearDown() {
        // Unregisters the screen's receivers from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
        server.stop(0);
    }

    private void serve(String path, String file, final AtomicInteger hits) throws Exception {
        final byte[] body = Files.readAllBytes(new File(file).toPath());
        server.createContext(path, exchange -> {
            hits.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
    }

    private String remoteUri() {
        return "http://" + host + "/audio/remote_32.ogg";
    }

    /** Taps Audio21032 in the home list and starts the screen with the intent the home sends. */
    private void open() {
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        int position = Arrays.asList(home.getResources().getStringArray(R.array.home_screen_classes))
                .indexOf(Audio21032.class.getName());
        assertEquals(app.getString(R.string.Audio21032_activity_title), list.getItemAtPosition(position));
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        controller = Robolectric.buildActivity(Audio21032.class, intent).setup();
        screen = controller.get();
        drive();
    }

    /** Runs posted work and the started services: the manager's jobs and the player's commands. */
    private void drive() {
        idle();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            String name = i.getComponent().getClassName();
            if (name.equals(Audio21032_PlaylistManager.class.getName())) {
                manager.onHandleIntent(i);
            }
            else if (name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(i, 0, 1);
            }
            else {
                others.add(i);
            }
            idle();
        }
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /** Long-presses a row and picks the context entry of the given group. */
    private void choose(int position, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                drive();
                return;
            }
        }
        throw new AssertionError("no entry of group " + group + " on row " + position);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        drive();
    }

    private Intent other(String className) {
        for (Intent i : others) {
            if (i.getComponent().getClassName().equals(P + className)) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void playlistShowsFromHomeThroughLoadAndExpand() {
        // LOAD finds no saved list, EXPAND fetches the feed: its two episodes replace the feed entry.
        assertEquals(1, feedHits.get());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 3", text(row(0), R.id.row_title));
        assertEquals("Localhost Live", text(row(2), R.id.row_title));
        assertEquals("A tone to download from the stand-in server", text(row(4), R.id.row_description));
    }

    @Test
    public void tappedRowPlaysThroughAudioServiceAndTitleShows() {
        row(4).performClick();
        drive();
        assertTrue(audio.get().isPlaying());
        assertEquals(remoteUri(), audio.get().getCurrentItem().uri);
        assertEquals("Remote Tone 32", title());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseNextAndPrevButtonsDriveTheService() {
        row(0).performClick();
        drive();
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        click(R.id.next);
        assertEquals("Episode 4", title());
        click(R.id.prev);
        assertEquals("Episode 3", title());
        assertTrue(audio.get().isPlaying());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptInPreferences() {
        SharedPreferences prefs = app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        Menu menu = new PopupMenu(screen, row(0)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        drive();
        assertEquals(2, feedHits.get());
        assertEquals("Episode 4", text(row(1), R.id.row_title));
    }

    @Test
    public void shareFromRowAndMenuSendsTheBuiltText() throws Exception {
        choose(4, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Remote Tone 32 " + remoteUri(), sent.getStringExtra(Intent.EXTRA_TEXT));

        row(1).performClick();
        drive();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Episode 4 http://localhost:8765/audio/episode_4.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void alarmSoundReachesSetRingtoneServiceAfterThePermissionSteps() throws Exception {
        ShadowAppOpsManager ops = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(3, 3);
        // Writing settings is not allowed: confirm, then the system screen.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission, asked under the group's code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(other("SetRingtoneService") == null);
        screen.onRequestPermissionsResult(3, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        drive();

        Intent set = other("SetRingtoneService");
        assertNotNull(set);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", -1));
        assertEquals("Chime D", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals("Audio21032/playlist_215859_27966_21032", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void liveStreamIsRefusedAsNotificationSound() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        choose(2, 2);
        assertEquals("A live stream cannot be set as " + app.getString(R.string.notification_sound),
                ShadowToast.getTextOfLatestToast());
        assertTrue(other("SetRingtoneService") == null);
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        choose(2, 6);
        Dialog dialog = null;
        for (int i = 0; i < 100 && (dialog == null || dialog.findViewById(R.id.shoutcast_text) == null); i++) {
            Thread.sleep(50);
            idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        View info = dialog.findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Localhost Live - Stand-in Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteOfARemoteRowReachTheCache() throws Exception {
        AudioCacheService service = cache.get();
        String key = remoteUri();
        choose(4, 12);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(key).state);
        assertEquals(key, other("FileDownloader").getStringExtra(P + "extra.FROM_URI"));
        others.clear();

        choose(4, 13);
        assertEquals(P + "FileDownloader.action.CANCEL", other("FileDownloader").getAction());

        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setPinned(key, true);
        choose(4, 19);
        for (int i = 0; i < 100 && service.isCached(key); i++) {
            Thread.sleep(50);
            idle();
        }
        assertFalse(service.isCached(key));
        assertFalse(file.exists());
    }

    @Test
    public void cacheSyncAfterARefreshPinsADownloadedTrackWhoseFileExists() throws Exception {
        AudioCacheService service = cache.get();
        String key = remoteUri();
        choose(4, 12);
        service.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        assertFalse(service.isCached(key));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        drive();
        for (int i = 0; i < 100 && !service.isCached(key); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(service.isCached(key));
    }

    @Test
    public void upReturnsToHome() {
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}

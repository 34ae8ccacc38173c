/*
 * Drives AudioService under Robolectric by calling onStartCommand directly with PLAY, PAUSE, NEXT
 * and STOP intents, and by moving the main looper's clock forward while ShadowMediaPlayer times
 * each track's prepare and playback. A receiver registered in setUp records the local broadcasts
 * the service sends. drain() idles the looper and turns those broadcasts into short strings, so
 * each test can compare the exact sequence since its previous drain. An AudioCacheService is
 * created and made bindable before AudioService exists, and tearDown destroys the player before
 * the cache. The tests cover the basic controls, repeat modes, playback from local files, and a
 * PLAY that waits for a playlist handed over from another thread.
 */
package com.mivorio.dev27966.app215859;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix for every action and extra name built here; drain strips it, plus
     * "broadcast.", by its length.
     */
    private static final String P = "com.mivorio.dev27966.app215859.";
    /**
     * Both URLs are registered with ShadowMediaPlayer in setUp, so the shadow answers for them
     * with the MediaInfo given there instead of any network.
     */
    private static final String URL_ONE = "http://localhost:1/one.mp3";
    private static final String URL_TWO = "http://localhost:1/two.mp3";
    /**
     * Simulated prepare delay: runFor(PREPARE_MS) after a PLAY is what moves a track from
     * Preparing to Playing.
     */
    private static final int PREPARE_MS = 50;
    /**
     * Simulated track length: running the clock this far past a track's start reaches its end and
     * brings in the repeat-mode handling.
     */
    private static final int DURATION_MS = 3000;

    private Application app;
    /**
     * Built before AudioService so that its binder can be registered for bindService in setUp.
     */
    private ServiceController<AudioCacheService> cache;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Filled by recorder when the main looper delivers a broadcast, and emptied by drain.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered before the service creates any player for these URLs, giving each a 3000 ms
        // duration and a 50 ms prepare delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_ONE), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL_TWO), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
        // The screens' filter (Audio21028.onStart).
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists that category,
        // so adding it keeps such broadcasts from being missed.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Robolectric does no real binding. The next statement maps an intent for
        // AudioCacheService to this instance's binder, so a bindService call from AudioService
        // reaches the same object the tests inspect through cache.get(). It has to be in place
        // before AudioService is created.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The player is destroyed first, while the cache service it may be bound to still exists.
        controller.destroy();
        cache.destroy();
    }

    /**
     * Builds a two-track playlist from parallel arrays of URIs, titles, descriptions and types.
     * Both tracks are of type remote, so they play from the URLs registered in setUp.
     */
    private static Playlist twoTracks(String id) {
        return new Playlist.PlaylistExpander(id, "Two tracks")
                .expand(new String[] {URL_ONE, URL_TWO}, new String[] {"One", "Two"},
                        new String[] {"first", "second"}, new String[] {"remote", "remote"})
                .build();
    }

    /**
     * Hands the intent straight to onStartCommand instead of going through startService.
     * Integer.MIN_VALUE means no extras. Any other index adds TRACK_INDEX and PLAYER_TYPE 0, the
     * player type that drain checks on every STATE_CHANGED.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != Integer.MIN_VALUE) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
    }

    private void runFor(long ms) {
        // Advances the paused main looper's clock by ms and runs every delayed message due in that
        // span, such as the shadow player's prepare-complete and end-of-track callbacks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The actions sent since the last call, with STATE_CHANGED as "STATE:<name>". */
    private List<String> drain() {
        // Runs pending main-looper tasks first, so broadcasts queued by LocalBroadcastManager
        // reach recorder before the list is read.
        shadowOf(getMainLooper()).idle();
        List<String> out = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Cuts off the prefix and "broadcast.", so P + "broadcast.TRACK_CHANGED" becomes
            // TRACK_CHANGED.
            String action = intent.getAction().substring((P + "broadcast.").length());
            if (action.equals("STATE_CHANGED")) {
                // Every state broadcast must name player type 0; a missing extra reads as -1 and
                // fails here.
                assertEquals(0, intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                action = "STATE:" + intent.getStringExtra(P + "extra.STATE");
            } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                action = "TEXT:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            } else if (action.equals("POSITION_CHANGED")) {
                action = "POSITION:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
            }
            out.add(action);
        }
        // Clearing the list means the next drain reports only broadcasts sent after this call.
        broadcasts.clear();
        return out;
    }

    private static List<String> list(String... items) {
        List<String> out = new ArrayList<String>();
        for (String item : items) {
            out.add(item);
        }
        return out;
    }

    /**
     * Takes one playlist through play, pause, resume, seek, next, pause while preparing, and stop,
     * checking the getters and the exact broadcast order after each step.
     */
    @Test
    public void playPauseResumeNextWithBroadcasts() {
        Playlist playlist = twoTracks("Audio21028");
        service.setPlaylist(playlist);
        assertTrue(service.isStopped());
        // Setting a playlist on its own sends no broadcast.
        assertEquals(list(), drain());

        // PLAY starts preparing without waiting: the track change, its text and Preparing are
        // broadcast at once, while hasTrack stays false until the prepare delay has passed.
        send(service.getPlayAction(), 0);
        assertTrue(service.isLoading());
        assertFalse(service.hasTrack());
        assertEquals(list("TRACK_CHANGED", "TEXT:One", "STATE:Preparing"), drain());
        // 50 ms covers the simulated prepare, so the remote URL is now playing and reports its
        // 3000 ms duration.
        runFor(PREPARE_MS);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals(DURATION_MS, service.getDuration());
        assertEquals("One", service.getTrackTitle());
        // The service also writes its state into the Playlist object it was given.
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(list("STATE:Playing"), drain());

        // 1000 ms of playback puts the position at 1000 or more, which pausedAt then checks.
        runFor(1000);
        send(service.getPauseAction(), Integer.MIN_VALUE);
        assertTrue(service.isPaused());
        assertEquals(list("STATE:Paused"), drain());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 1000);

        // PLAY on the paused track resumes it where it stopped.
        send(service.getPlayAction(), playlist.currentIndex());
        assertTrue(service.isPlaying());
        assertEquals(pausedAt, service.getPosition());
        assertEquals(list("STATE:Playing"), drain());

        // seekTo broadcasts the new position once, with no state change.
        service.seekTo(200);
        assertEquals(list("POSITION:200"), drain());

        // NEXT moves to index 1 and starts preparing again, with the same three broadcasts as the
        // first PLAY.
        send(service.getNextAction(), Integer.MIN_VALUE);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Two", service.getCurrentItem().title);
        assertEquals(list("TRACK_CHANGED", "TEXT:Two", "STATE:Preparing"), drain());
        // A PAUSE while the track prepares leaves it paused once ready.
        send(service.getPauseAction(), Integer.MIN_VALUE);
        runFor(PREPARE_MS);
        assertTrue(service.isPaused());
        // A single Paused covers both the PAUSE and the finished prepare; no Playing appears
        // between them.
        assertEquals(list("STATE:Paused"), drain());

        // STOP releases the track, after which getPosition returns -1.
        send(service.getStopAction(), Integer.MIN_VALUE);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(list("STATE:Stopped"), drain());
    }

    /**
     * Plays tracks to their end under each repeat mode, using DURATION_MS of looper time to finish
     * a track and PREPARE_MS to start the next.
     */
    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = twoTracks("Audio21031");
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        runFor(PREPARE_MS);
        // Discards the start-up broadcasts so that later checks see only end-of-track events.
        drain();

        // OFF: the first track ends and the second one starts.
        runFor(DURATION_MS);
        assertEquals(1, playlist.currentIndex());
        assertEquals("Two", service.getTrackTitle());
        assertEquals(list("TRACK_CHANGED", "TEXT:Two", "STATE:Preparing"), drain());
        runFor(PREPARE_MS);
        assertTrue(service.isPlaying());

        // ALL_TRACKS: the last track ends and the list wraps to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // 3000 ms ends track two, then 50 ms prepares track one after the wrap, so index 0 is
        // playing.
        runFor(DURATION_MS + PREPARE_MS);
        assertEquals(0, playlist.currentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK: the same track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Drops the broadcasts from the wrap, so that only the repeat is compared below.
        drain();
        runFor(DURATION_MS + PREPARE_MS);
        assertEquals(0, playlist.currentIndex());
        // Repeating the same track is still broadcast as a track change with the full prepare
        // sequence.
        assertEquals(list("TRACK_CHANGED", "TEXT:One", "STATE:Preparing", "STATE:Playing"), drain());

        // OFF on the last track: playback stops at its end.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // NEXT from index 0 goes to the last track, index 1, whose end under OFF must stop instead
        // of wrapping.
        send(service.getNextAction(), Integer.MIN_VALUE);
        runFor(PREPARE_MS);
        drain();
        runFor(DURATION_MS);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.currentIndex());
        // Stopping at the end sends only Stopped, with no track change, and the index stays on the
        // last track.
        assertEquals(list("STATE:Stopped"), drain());
    }

    /**
     * Covers tracks played from local files: an asset in the playlist's folder, the same asset
     * after its folder is changed, and a remote URL that the cache service has stored.
     */
    @Test
    public void assetAndDownloadedTracksPlayFromLocalFiles() {
        // The provider answers for any data source, including asset descriptors and cached paths
        // that were never registered by URL.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS);
            }
        });
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio21028", "Assets")
                .expand(new String[] {"chime_a.ogg"}, new String[] {"Chime"}, new String[] {""}, new String[] {"asset"});
        // The expander's path becomes the playlist's folder, where the asset is looked up, as the
        // later change of folder shows.
        expander.path = "Audio21028/playlist_215859_27966_21028";
        Playlist playlist = expander.build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        runFor(PREPARE_MS);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());

        // Without its folder the asset cannot be opened: an error, and the player stops.
        playlist.folder = "missing";
        drain();
        // Index -1 on the playing track leaves it playing; the drained list below starts at the
        // STOP, so this PLAY sent nothing.
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        send(service.getStopAction(), Integer.MIN_VALUE);
        // Replaying index 0 now cannot open the asset under folder "missing", so after Preparing
        // the player ends Stopped and reports ERROR last.
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertEquals(list("STATE:Stopped", "TRACK_CHANGED", "TEXT:Chime", "STATE:Preparing", "STATE:Stopped", "ERROR"), drain());

        // A remote track that AudioCacheService holds plays from its file.
        cache.get().cacheMap.setLocalFile(URL_TWO, "two.mp3");
        cache.get().setPinned(URL_TWO, true);
        service.setPlaylist(twoTracks("Audio21031"));
        send(service.getPlayAction(), 1);
        runFor(PREPARE_MS);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    /**
     * Delivers a loaded playlist from a separate thread, as a manager's worker thread would, and
     * waits for that thread; any work posted to the main looper still needs an idle afterwards.
     */
    private static void fromWorkerThread(final Playlist loaded) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        worker.join();
    }

    /**
     * A PLAY whose PLAYLIST_ID the service does not hold must fire its load PendingIntent and
     * wait, then play the titled track once that playlist arrives.
     */
    @Test
    public void pendingIntentPlayWaitsForItsPlaylist() throws Exception {
        service.setPlaylist(twoTracks("Audio21028"));
        Intent loadIntent = new Intent(P + "Audio21032.PlaylistManager.action.LOAD", null, app, AudioService.class);
        PendingIntent load = PendingIntent.getService(app, 7, loadIntent, 0);
        // Clearing the recorded starts makes getNextStartedService below return only what the PLAY
        // causes.
        shadowOf(app).clearStartedServices();

        // A PLAY as context group 11 builds it, for a playlist the service lacks.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", "Audio21032");
        play.putExtra(P + "extra.TITLE", "Two");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load);
        service.onStartCommand(play, 0, 1);
        // Instead of playing, the service starts the load intent and stays stopped.
        assertEquals(P + "Audio21032.PlaylistManager.action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Another list coming back does not start the waiting track.
        fromWorkerThread(twoTracks("Audio21031"));
        shadowOf(getMainLooper()).idle();
        assertTrue(service.isStopped());

        // The manager hands over its list, reordered since the PLAY was made: the titled track plays.
        Playlist loaded = twoTracks("Audio21032");
        // Before shuffling, Two is at index 1. The loop reshuffles until Two sits at 0, so the
        // service must find the track by its title rather than by the PLAY's index 1.
        loaded.setCurrentIndex(1);
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        while (!"Two".equals(loaded.getItem(0).title)) {
            loaded.shuffle();
        }
        drain();
        fromWorkerThread(loaded);
        shadowOf(getMainLooper()).idle();
        // Identity check: the service keeps the delivered object and moves its current index to 0,
        // where Two now is.
        assertTrue(service.getPlaylist() == loaded);
        assertEquals(0, loaded.currentIndex());
        assertEquals("Two", service.getTrackTitle());
        runFor(PREPARE_MS);
        assertTrue(service.isPlaying());
        assertEquals(list("TRACK_CHANGED", "TEXT:Two", "STATE:Preparing", "STATE:Playing"), drain());
    }
}

/*
 * Robolectric tests of the Audio21032 screen, whose list comes through its playlist manager.
 * startManager runs the real manager with redirected resources, and hits counts the fetches of the
 * feed. The tests cover the feed expanded in place at the top of the list, a refresh fetching it
 * again, shared playback and sharing checks, and a cache sync after a refresh.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.RingtoneManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio21032: its list comes through its manager (LOAD, then EXPAND of the feed it starts with). */
@RunWith(RobolectricTestRunner.class)
public class Audio21032Test extends ScreenTestSupport<Audio21032> {

    public Audio21032Test() {
        super(Audio21032.class);
    }

    @Override
    void startManager() {
        Audio21032_PlaylistManager manager = new Audio21032_PlaylistManager() {
            @Override
            public Resources getResources() {
                return redirected(super.getResources());
            }
        };
        run(manager, manager::onHandleIntent);
    }

    @Test
    public void playlistShowsThroughLoadAndExpand() {
        // LOAD finds no saved list, EXPAND fetches the feed: its two episodes replace the feed entry.
        assertEquals(1, hits.get());
        // One feed entry becomes two episodes, so there are five rows in all.
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Episode 3", text(row(0), R.id.row_title));
        // The episodes come first, which puts the live stream at row 2.
        assertEquals("Localhost Live", text(row(2), R.id.row_title));
        assertEquals("A tone to download from the stand-in server", text(row(4), R.id.row_description));
    }

    @Test
    public void controlsDriveThePlayer() {
        assertControlsDrivePlayer(0, "Episode 3", "Episode 4");
    }

    @Test
    public void shuffleAndRepeatAreKept() {
        assertModesKept();
    }

    @Test
    public void shuffleShowsTheNewOrderAtOnce() {
        assertShuffleShowsTheNewOrder();
    }

    @Test
    public void playingEpisodeKeepsItsRowWhenARefreshMovesIt() throws Exception {
        serveNewEpisodeFirst("/podcast_32.xml");
        // The first episode, at row 0, is playing; a new episode served first moves it to row 1.
        assertPlayingTrackKeepsItsRow(0, () -> shadowOf(screen).clickMenuItem(R.id.refresh), 1);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // clickMenuItem returns true because the screen handled refresh.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        pump();
        // The refresh fetched the feed a second time.
        assertEquals(2, hits.get());
        assertEquals("Episode 4", text(row(1), R.id.row_title));
    }

    @Test
    public void shareFromRowAndMenuSendsTheBuiltText() {
        // Row 4, option 4, shares the remote tone with its address.
        choose(4, 4);
        assertEquals("Listening to Remote Tone 32 " + base + "/audio/remote_32.ogg", sharedText());
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 4 " + base + "/audio/episode_4.ogg", sharedText());
    }

    @Test
    public void alarmReachesTheServiceAfterThePermissionStepsButNotForALiveStream() {
        // Row 3, option 3, sets an alarm once write settings has been allowed.
        chooseAndAllowWriteSettings(3, 3);
        assertSoundSetAfterStoragePermission(3, RingtoneManager.TYPE_ALARM, "Chime D", "Audio21032/playlist_215859_27966_21032");
        // The live stream at row 2 is refused for option 2.
        assertLiveStreamRefused(2, 2, "notification sound");
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        choose(2, 6);
        View info = dialogView(R.id.scrollview);
        // The title text is only checked for how it ends, since the lines before it are not
        // asserted.
        assertTrue(text(info, R.id.title_text).endsWith("Localhost Live - Stand-in Tone"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteReachTheCache() throws Exception {
        assertDownloadCancelDelete(4);
    }

    @Test
    public void cacheSyncAfterARefreshPinsADownloadedTrackWhoseFileExists() throws Exception {
        final String key = item(4).uri;
        choose(4, 12);
        // The item is marked downloaded but not pinned.
        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        File file = new File(cache.getFilePath(key));
        file.getParentFile().mkdirs();
        // A file must exist at the cache path for the sync to pin the item.
        assertTrue(file.createNewFile());
        // Before the refresh the item is not yet reported as cached.
        assertFalse(cache.isCached(key));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The sync that follows the refresh pins it, since its file exists.
        await(() -> cache.isCached(key));
    }
}

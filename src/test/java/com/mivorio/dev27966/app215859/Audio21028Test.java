/*
 * Robolectric tests of the Audio21028 screen, built on ScreenTestSupport helpers for rows, menus,
 * sharing and playback. startManager runs a real playlist manager whose resources go through
 * redirected, so LOAD and then EXPAND fill the list from the served feed. Most tests call shared
 * assertions with this screen's row numbers and titles. Context menu entries are checked by their
 * group ids.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio21028: its list comes through its manager (LOAD, then EXPAND of a feed). */
@RunWith(RobolectricTestRunner.class)
public class Audio21028Test extends ScreenTestSupport<Audio21028> {

    public Audio21028Test() {
        super(Audio21028.class);
    }

    @Override
    void startManager() {
        // Only getResources is overridden; every other manager behaviour stays as shipped.
        Audio21028_PlaylistManager manager = new Audio21028_PlaylistManager() {
            @Override
            public Resources getResources() {
                return redirected(super.getResources());
            }
        };
        // The manager's intents are handled by its onHandleIntent through the support class's run
        // helper.
        run(manager, manager::onHandleIntent);
    }

    @Test
    public void homeOpensTheScreenWithItsExpandedPlaylistAndUpLeadsBack() {
        assertEquals("Audio 21028", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // stream, asset, remote, then the two episodes of the feed
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Localhost Live", text(row(0), R.id.row_title));
        assertEquals("Episode 1", text(row(3), R.id.row_title));
        // After the expansion the playlist status reads SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio21028_PlaylistManager.getStatus(screen));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts Home and finishes this screen.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void controlsDriveThePlayer() {
        assertControlsDrivePlayer(2, "Remote Tone 28", "Episode 1");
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
        serveNewEpisodeFirst("/podcast_28.xml");
        // Row 3 is playing; a refresh that serves a new episode first pushes it down, and the test
        // expects it at row 4.
        assertPlayingTrackKeepsItsRow(3, () -> screen.onOptionsItemSelected(toolbarMenu().findItem(R.id.refresh)), 4);
    }

    @Test
    public void refreshExpandsTheListAgainWithASpinner() {
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // No action view means no spinner before the refresh.
        assertNull(MenuItemCompat.getActionView(refresh));
        screen.onOptionsItemSelected(refresh);
        // While EXPAND is pending, the refresh entry shows an action view as its spinner.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        assertEquals(P + "Audio21028.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        pump();
        // After the manager has run, the spinner is gone and the list still has five rows.
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(5, recycler().getAdapter().getItemCount());
    }

    @Test
    public void shareTextJoinsTitleDetailsAndAddress() {
        AudioItem episode = item(3);
        episode.artist = "Ann";
        episode.year = "1999";
        choose(3, 4);
        // With an artist and a year the text reads "title (artist, year) address"; option 4 of the
        // row menu shares.
        assertEquals("Listening to Episode 1 (Ann, 1999) " + base + "/audio/episode_1.ogg", sharedText());
        episode.album = "Tones";
        episode.artist = null;
        choose(3, 4);
        // With the album set and the artist cleared, the album takes the artist's place.
        assertEquals("Listening to Episode 1 (Tones, 1999) " + base + "/audio/episode_1.ogg", sharedText());
        // An asset has no address to share; without a title only the address is left.
        choose(1, 4);
        assertEquals("Listening to Chime A", sharedText());
        // An empty title leaves just the address after "Listening to".
        episode.title = "";
        choose(3, 4);
        assertEquals("Listening to " + base + "/audio/episode_1.ogg", sharedText());
        play(2);
        // The menu share uses the track that is playing, here row 2.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone 28 " + base + "/audio/remote_28.ogg", sharedText());
    }

    @Test
    public void ringtoneReachesTheServiceAfterThePermissionStepsButNotForALiveStream() {
        // Row 2, option 1, sets a ringtone once the write-settings permission has been allowed.
        chooseAndAllowWriteSettings(2, 1);
        assertSoundSetAfterStoragePermission(1, RingtoneManager.TYPE_RINGTONE, "Remote Tone 28",
                "Audio21028/playlist_215859_27966_21028");
        // Row 0 is the live stream; option 2 asks for a notification sound and is refused.
        assertLiveStreamRefused(0, 2, "notification sound");
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        // Option 6 opens the track info dialog for the live stream at row 0.
        choose(0, 6);
        String sep = System.getProperty("line.separator");
        // The status lines are joined with the platform line separator.
        assertEquals("Stream is online" + sep + "Listeners: 1 (2 unique)" + sep + "Peak listeners: 3" + sep
                + "Max listeners: 32" + sep + "Bitrate: 64 kbps", text(dialogView(R.id.scrollview), R.id.shoutcast_text));
    }

    @Test
    public void downloadCancelAndDeleteReachTheCache() throws Exception {
        assertDownloadCancelDelete(2);
    }

    @Test
    public void downloadAndPlayOfADownloadedRowPlaysIt() throws Exception {
        assertDownloadAndPlayOfADownloadedRowPlaysIt(2);
    }

    @Test
    public void contextMenuOffersCacheEntriesForRemoteRowsAndPlaybackOnesForTheCurrentRow() {
        // live stream: info, ringtone, notification, alarm, share, then play and reset
        assertEquals("[6, 1, 2, 3, 4, 14, 18]", groups(contextMenu(0)));
        // A remote row adds groups 11, 12, 13 and 19 before 14 and 18.
        assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 18]", groups(contextMenu(2)));
        row(2).performClick();
        pump();
        // Once the row is playing, groups 16 and 17 appear before 18.
        assertEquals("[6, 1, 2, 3, 4, 11, 12, 13, 19, 14, 16, 17, 18]", groups(contextMenu(2)));
    }

    /**
     * Lists each item's group id in menu order, as in "[6, 1, 2]", so one equality covers both
     * order and content.
     */
    private static String groups(ContextMenu menu) {
        List<Integer> groups = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}

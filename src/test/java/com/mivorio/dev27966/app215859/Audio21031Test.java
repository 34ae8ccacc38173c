/*
 * Robolectric tests of the Audio21031 screen, whose four rows come straight from its arrays
 * without the playlist manager. Shared assertions from ScreenTestSupport cover playback, modes,
 * sharing, sounds, track info and the cache. One test sends the manager's expanded-playlist
 * broadcast itself, to check that the playing track follows its row.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio21031: its list (live stream, two assets, a remote file) is built at once from its arrays. */
@RunWith(RobolectricTestRunner.class)
public class Audio21031Test extends ScreenTestSupport<Audio21031> {

    public Audio21031Test() {
        super(Audio21031.class);
    }

    @Test
    public void homeOpensTheScreenWithItsListBuiltAtOnce() {
        assertEquals("Audio 21031", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // The rows are a live stream, two assets and one remote file.
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Chime C", text(row(2), R.id.row_title));
        assertEquals("A tone to download from the stand-in server", text(row(3), R.id.row_description));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Nothing to expand: no manager request and no Refresh entry.
        assertNull(toolbarMenu().findItem(R.id.refresh));
        // No start of the playlist manager was recorded.
        assertNull(startedFor(Audio21031_PlaylistManager.class));
    }

    @Test
    public void controlsDriveThePlayer() {
        assertControlsDrivePlayer(1, "Chime B", "Chime C");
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
    public void playingTrackKeepsItsRowWhenTheManagerHandsAMovedList() {
        // Row 1, Chime B, is playing; in the new order it sits at row 2.
        assertPlayingTrackKeepsItsRow(1, () -> {
            // The list as the manager hands it after an expansion that put the remote tone first.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio21031.class.getName(), "Audio");
            expander.path = "Audio21031/playlist_215859_27966_21031";
            Audio21031_PlaylistManager.setSharedPlaylist(expander.expand(
                    new String[] {item(3).uri, item(0).uri, item(1).uri, item(2).uri},
                    new String[] {"Remote Tone 31", "Localhost Live", "Chime B", "Chime C"}, new String[4],
                    new String[] {"remote", "stream", "asset", "asset"}).build());
            // The screen picks up the shared list when this broadcast arrives; the filter needs
            // the default category to match.
            LocalBroadcastManager.getInstance(app).sendBroadcast(
                    new Intent(P + "Audio21031.PlaylistManager.broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        }, 2);
    }

    @Test
    public void shareFromRowAndMenuSendsTheBuiltText() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the menu share sends "Audio".
        assertEquals("Listening to Audio", sharedText());
        // Option 4 on the remote row shares its title and its address.
        choose(3, 4);
        assertEquals("Listening to Remote Tone 31 " + base + "/audio/remote_31.ogg", sharedText());
        // An asset has no address to share.
        play(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Chime B", sharedText());
    }

    @Test
    public void alarmReachesTheServiceAfterThePermissionStepButNotForALiveStream() {
        // Option 3 on row 2 asks for an alarm sound.
        choose(2, 3);
        assertSoundSetAfterStoragePermission(3, RingtoneManager.TYPE_ALARM, "Chime C", "Audio21031/playlist_215859_27966_21031");
        // The live stream at row 0 is refused for option 1, the ringtone.
        assertLiveStreamRefused(0, 1, "ringtone");
    }

    @Test
    public void trackInfoShowsTheStreamStatusFromTheServer() throws Exception {
        choose(0, 6);
        View info = dialogView(R.id.scrollview);
        String sep = System.getProperty("line.separator");
        // The title block is the row title, a blank line, then the song title the server reports.
        assertEquals("Localhost Live" + sep + sep + "Localhost Live - Stand-in Tone", text(info, R.id.title_text));
        assertEquals("Stream is online" + sep + "Listeners: 1 (2 unique)" + sep + "Peak listeners: 3" + sep
                + "Max listeners: 32" + sep + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
        // The stream has no artist, so its artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void downloadCancelAndDeleteReachTheCache() throws Exception {
        assertDownloadCancelDelete(3);
    }

    @Test
    public void downloadAndPlayOfADownloadedRowPlaysIt() throws Exception {
        assertDownloadAndPlayOfADownloadedRowPlaysIt(3);
    }

    @Test
    public void restartedScreenSyncsTheCacheAndUnpinsAMissingFile() throws Exception {
        final String uri = item(3).uri;
        // The uri is pinned even though its file was never written.
        cache.setPinned(uri, true);
        // Stop unbinds the cache service; start binds it again and runs the sync.
        controller.pause().stop();
        // Stopping unbinds the cache service, and starting binds it again, which runs the sync.
        controller.start().resume();
        // The sync finds no file for the pinned uri and unpins it.
        await(() -> !cache.isCached(uri));
    }
}

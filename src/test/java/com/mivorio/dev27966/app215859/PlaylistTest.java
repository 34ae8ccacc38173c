/*
 * Tests the Playlist rules using small asset-only playlists built by list() through
 * PlaylistExpander, with each title equal to its file name. The tests cover shuffling, repeat
 * modes at both ends of the list, identity versus track order, a save-and-load round trip, and a
 * load that fails. Robolectric supplies the application Context, which the save and load tests use
 * for private file storage and the expandability test uses for resource arrays. Each test builds
 * its own playlists, so no state is shared between tests.
 */
package com.mivorio.dev27966.app215859;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the player and the playlist managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A playlist of asset tracks named by their titles (no feed, so expand needs no network). */
    static Playlist list(String id, String... names) {
        String[] types = new String[names.length];
        String[] descriptions = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Every track is an asset, so each item reports isAsset().
            types[i] = "asset";
            descriptions[i] = "about " + names[i];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "name of " + id);
        // The name array is passed as both the URIs and the titles, so a track's title is its file
        // name.
        return expander.expand(names, names, descriptions, types).build();
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // Thirty tracks with index 7 in the middle give the shuffle room to move the current item
        // away from 7.
        String[] names = new String[30];
        for (int i = 0; i < names.length; i++) {
            names[i] = "t" + i + ".ogg";
        }
        Playlist playlist = list("p", names);
        playlist.setCurrentIndex(7);
        AudioItem current = playlist.getCurrentItem();

        playlist.shuffle();

        assertSame(current, playlist.getCurrentItem());
        assertEquals(30, playlist.size());
        // The current index moves with the item to wherever the shuffle put it, instead of keeping
        // the old number 7.
        assertEquals(playlist.currentIndex(), playlist.indexOf(current));
    }

    @Test
    public void repeatModesDecideWhatHappensAtTheEnds() {
        Playlist playlist = list("p", "a", "b", "c");
        // Index 2 is the last of three tracks, so the next advance runs into the end of the list.
        playlist.setCurrentIndex(2);

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stays on the last track", 2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // Under ALL_TRACKS, advancing from index 2 wraps to 0, and the previous() call then wraps
        // from 0 back to 2.
        assertEquals("ALL_TRACKS wraps to the first", 0, playlist.currentIndex());
        playlist.previous();
        assertEquals("and back to the last", 2, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals("a manual advance ignores ONE_TRACK", 1, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals("OFF stays on the first track", 0, playlist.currentIndex());
        // Index 5 lies past the three tracks, so the current index stays at 0 and getItem(3)
        // returns null.
        playlist.setCurrentIndex(5);
        assertEquals("an invalid index is ignored", 0, playlist.currentIndex());
        assertEquals(null, playlist.getItem(3));
    }

    @Test
    public void matchesComparesIdsAndHasSameOrderComparesTracks() {
        // ab and ba share the id "x" but hold their tracks in opposite order, while otherAb has id
        // "y" and the same order as ab.
        Playlist ab = list("x", "a", "b");
        Playlist ba = list("x", "b", "a");
        Playlist otherAb = list("y", "a", "b");

        assertTrue(ab.matches(ba));
        assertFalse(ab.matches(otherAb));
        assertFalse(ab.matches(null));

        assertTrue(ab.hasSameOrder(otherAb));
        assertFalse(ab.hasSameOrder(ba));
        // A shorter list with the same id and the same first track still fails hasSameOrder, so
        // length counts.
        assertFalse(ab.hasSameOrder(list("x", "a")));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsTimestamp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id.Screen", "Screen");
        // The folder, modes, index and position are set to values other than the defaults, so each
        // assertion after the load shows that the value survived the round trip.
        expander.path = "Audio21031/playlist_215859_27966_21031";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.currentIndex = 1;
        expander.currentPosition = 1234;
        // The three types (stream, asset, remote) are checked one by one through the loaded items
        // below.
        Playlist playlist = expander.expand(
                new String[] {"http://localhost:1/live", "chime.ogg", "http://localhost:1/a.ogg"},
                new String[] {"Live", "Chime", "Remote"}, new String[] {"l", "c", "r"},
                new String[] {"stream", "asset", "remote"}).build();

        // Reading the clock before and after save brackets the moment the saved timestamp must
        // come from.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "round.json");
        long after = System.currentTimeMillis();

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round.json");
        assertFalse(loader.hasFailed());
        // The loader reads back exactly the timestamp that the saver wrote.
        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loader.timestamp >= before && loader.timestamp <= after);

        Playlist loaded = loader.toPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertTrue(loaded.hasSameOrder(playlist));
        assertEquals("Audio21031/playlist_215859_27966_21031", loaded.folder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.currentIndex());
        assertEquals(1234, loaded.currentPosition);
        assertTrue(loaded.getItem(0).type.isLiveStream());
        assertTrue(loaded.getItem(1).isAsset());
        assertTrue(loaded.getItem(2).isDownloadable());
    }

    @Test
    public void missingOrBrokenFileIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "none.json");
            fail("no file, no playlist");
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }

        // Cutting the JSON off after its first key gives a file that exists but cannot be parsed.
        java.io.FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        // A parse failure does not throw the way a missing file does; it sets hasFailed, and
        // toPlaylist then returns null.
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
        assertEquals(null, broken.toPlaylist(context));
    }

    @Test
    public void onlyAListWithAFeedIsExpandable() {
        Context context = RuntimeEnvironment.getApplication();
        // The test expects the Audio21028 arrays to be expandable and the Audio21031 arrays not to
        // be.
        assertTrue(Playlist.isExpandable(context, R.array.Audio21028_track_types, R.array.Audio21028_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio21031_track_types, R.array.Audio21031_track_files));
    }
}

/*
 * Checks the Playlist model on small playlists that each test builds for itself, so no state is
 * shared between tests. The first test shows that an expander given an unreadable playlist entry
 * builds nothing. The second shows that shuffling reorders tracks but keeps the current one, then
 * visits every other track exactly once. The third shows how repeat modes and manual or automatic
 * steps behave at both ends of the list.
 */
package com.cydaza.gallery.lagu.vespa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The rules of the playlist model that the screens, the managers and the player rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist of count tracks named from t0.wav upward, for example t0.wav, t1.wav and
     * t2.wav for count 3. The same array fills the first two arguments, and the last two are
     * arrays of nulls.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("Audio243387/test", "Test")
                .addTracks(files, files, new String[count], new String[count]).build();
    }

    @Test
    public void anM3uThatCannotBeReadGivesNoPlaylist() {
        // The second entry has the kind "playlist" and its file cannot be read. build therefore
        // returns null, and the expander is still not counted as cancelled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio243389/x", "X")
                .addTracks(new String[]{"rain.wav", "missing.m3u"}, new String[2], new String[2], new String[]{"asset", "playlist"});
        assertNull(expander.build());
        assertFalse(expander.isCancelled());
    }

    @Test
    public void shuffleKeepsTheSameTracksAndStartsFromTheCurrentOne() {
        Playlist p = tracks(12);
        // This copy has the same files in their first order. After the shuffle, hasSameTracks
        // still matches p with itself but tells it apart from this copy.
        Playlist unshuffled = tracks(12);
        p.setCurrentIndex(5);
        p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        p.shuffle();
        assertTrue(p.hasSameTracks(p));
        assertFalse(p.hasSameTracks(unshuffled));
        // Index 5 stays current after the shuffle, so the track now playing is kept and later
        // moves go through the rest.
        assertEquals(5, p.getCurrentIndex());

        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        StringBuilder order = new StringBuilder();
        // An automatic step returns false after the last track when repeat is off, which ends the
        // loop. A failed add would mean a track came twice: track 5 plus 11 steps gives 12
        // distinct indices.
        while (p.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            assertTrue(played.add(p.getCurrentIndex()));
            order.append(p.getCurrentIndex()).append(',');
        }
        assertEquals(12, played.size());
        // This is the plain order with 5 left out. The shuffle must have changed it.
        assertFalse("0,1,2,3,4,6,7,8,9,10,11,".equals(order.toString()));
    }

    @Test
    public void repeatAndManualStepsAtTheEnds() {
        Playlist p = tracks(3);
        assertEquals(0, p.getCurrentIndex());
        // With repeat off, a step back from index 0 fails and the index stays at 0.
        assertFalse(p.moveToPrevious());
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last track, both automatic and manual steps forward fail while repeat is off.
        assertFalse(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertFalse(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ONE_TRACK makes an automatic step replay index 2, and manual steps still succeed and end
        // back at 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertTrue(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways: forward from 2 gives 0, and back from 0 gives 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        // Out-of-range indices on either side give null rather than throwing.
        assertNull(p.getItem(3));
        assertNull(p.getItem(-1));
    }
}

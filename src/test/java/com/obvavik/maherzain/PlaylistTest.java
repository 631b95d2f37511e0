/*
 * Unit tests of the order rules of Playlist, using a three-track playlist built with its Builder
 * and no service or screen. Each test sets a current index or shuffle order, then checks what next
 * and previous return and which index they land on under a given repeat and shuffle mode.
 */
package com.obvavik.maherzain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The order rules that next, previous and the advance at a track's end rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        String[] three = {"a.wav", "b.wav", "c.wav"};
        Playlist.Builder builder = new Playlist.Builder("id", "folder")
                .addTracks(three, three, three, new String[] {"asset", "asset", "asset"});
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void theEndOfTheLastTrackStopsUnlessAllTracksRepeat() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // With repeat off, the end of the last track returns false and stays put, while a manual
        // next wraps from 2 to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // Under ALL_TRACKS the end of track 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aRepeatedTrackRepeatsOnlyAtItsEnd() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.setCurrentIndex(1);
        // ONE_TRACK keeps index 1 at the track's end, yet a manual next still moves to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledTracksPlayInTheOrderThatPreviousRetraces() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle is called after the mode is set; three track ends then visit three distinct
        // indices and a fourth returns false because repeat is off.
        playlist.shuffle();
        int[] played = new int[3];
        for (int i = 0; i < 3; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
            played[i] = playlist.getCurrentIndex();
        }
        assertFalse(playlist.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(3, java.util.Arrays.stream(played).distinct().count());
        // previous from played[2] must return to played[1], the shuffled order rather than index
        // order.
        playlist.previous();
        assertEquals(played[1], playlist.getCurrentIndex());
    }
}

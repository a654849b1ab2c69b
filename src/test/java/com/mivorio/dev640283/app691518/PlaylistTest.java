/*
 * Unit checks of Playlist: next and previous under each repeat mode, shuffle order, the expandable
 * test on track-type arrays, and an item's round trip through a Parcel. The helper builds a
 * sequential three-track playlist of an asset, a remote file and a stream, with "a", "b" and "c"
 * as each track's URI, title and description.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.mivorio.dev640283.app691518.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String[] THREE = {"a", "b", "c"};

    private static Playlist playlist(RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio214468/playlist", "Tracks");
        expander.repeatMode = repeatMode;
        expander.playMode = Playlist.PlayMode.SEQUENTIAL;
        return expander.expand(THREE, THREE, THREE, new String[] {"asset", "remote", "stream"}).build();
    }

    @Test
    public void nextAndPreviousWrapAtTheEndsOnlyWhenRepeatingAll() {
        // Only ALL_TRACKS wraps at either end; the other modes stay on the end track.
        for (RepeatMode mode : RepeatMode.values()) {
            boolean wraps = mode == RepeatMode.ALL_TRACKS;
            Playlist playlist = playlist(mode);
            // Previous on a fresh playlist with no current track gives 2 under ALL_TRACKS and 0
            // otherwise.
            playlist.previous();
            assertEquals(mode + ": previous with no current track", wraps ? 2 : 0, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode + ": next from the first", 1, playlist.getCurrentIndex());
            playlist.setCurrentIndex(2);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // From the last track next gives 0 when wrapping and stays on 2 otherwise.
            assertEquals(mode + ": next from the last", wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            playlist.previous();
            assertEquals(mode + ": previous from the first", wraps ? 2 : 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleModePlaysEveryTrackOnceOutOfListOrderThenStops() {
        String[] tracks = new String[12];
        String[] types = new String[12];
        List<Integer> listOrder = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            tracks[i] = "t" + i;
            types[i] = "asset";
            listOrder.add(i);
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio214468/playlist", "Tracks");
        expander.playMode = Playlist.PlayMode.SHUFFLE;
        expander.repeatMode = RepeatMode.OFF;
        Playlist playlist = expander.expand(tracks, tracks, tracks, types).build();
        List<Integer> played = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        // Twelve distinct indices from twelve calls means each track was played exactly once.
        assertEquals(12, new HashSet<Integer>(played).size());
        // a fair shuffle gives the list order once in 12! draws
        assertNotEquals(listOrder, played);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // With repeat off, a thirteenth next stays on the last track played.
        assertEquals(played.get(11), Integer.valueOf(playlist.getCurrentIndex()));
    }

    @Test
    public void onlyArraysHoldingAPodcastAreExpandable() {
        Context app = RuntimeEnvironment.getApplication();
        // Five arrays, so ids 4 and 5 name the fourth and fifth: the fourth holds no podcast and
        // the fifth does.
        final Resources arrays = new TrackArrays(app.getResources(), THREE, THREE, THREE,
                new String[] {"asset", "stream", "remote"}, new String[] {"asset", "podcast", "stream"});
        // The wrapper hands the fake arrays to isExpandable through getResources.
        Context screen = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        };
        // Id 4 points at asset, stream and remote, so no podcast and not expandable; id 5 includes
        // a podcast.
        assertFalse(Playlist.isExpandable(screen, 4, 1));
        assertTrue(Playlist.isExpandable(screen, 5, 1));
    }

    @Test
    public void anItemKeepsWhatItIsThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        playlist(RepeatMode.OFF).getItem(2).writeToParcel(parcel, 0);
        // The read position is reset to the start before the item is read back.
        parcel.setDataPosition(0);
        AudioItem item = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals("c", item.uri);
        // Item 2 was built with type "stream", and its type still reports a live stream after the
        // parcel round trip.
        assertTrue(item.type.isLiveStream());
    }
}

/*
 * Drives the Audio214473 screen through the shared screen driver. The first start builds the list
 * through its manager and saves it, and a later start reads it back from the saved file. A tap
 * plays the row's track through the service and sets the row in bold. Each row's Track info is
 * checked for an asset with tags, an asset that cannot be opened and a stream. The last test swaps
 * in an AsyncTask executor that never runs its tasks, so the lookup is still pending when the
 * screen is recreated.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the Audio214473 screen as the app joins it, AppHost playing the system: its list comes
 * through its playlist manager, a tap plays through AudioService, and a row's context menu shows
 * the track info its helpers fill in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214473Test extends ScreenDriver<Audio214473> {
    // Both starts of the first test expect these titles: the manager's expansion and the list read
    // back from the saved file.
    private static final List<String> TRACKS = List.of("Chime", "Drone", "Evening", "Example live radio");

    public Audio214473Test() {
        super(Audio214473.class, "Audio214473/playlist_691518_640283_214473");
    }

    @Test
    public void theListIsExpandedByItsManagerThenLoadedFromTheSavedFileOnTheNextStart() {
        start();
        assertEquals("Audio 214473", screen.get().getTitle().toString());
        assertEquals(TRACKS, titles());
        assertEquals(PlaylistStatus.SAVED, Audio214473_PlaylistManager.getStatus(screen.get()));

        // Ends the first screen and idles the host, so the second start finds what the first one
        // left behind.
        screen.pause().stop().destroy();
        host.idle();
        start();

        // FRESH rather than SAVED means the second start read the saved list instead of expanding
        // the arrays again.
        assertEquals(PlaylistStatus.FRESH, Audio214473_PlaylistManager.getStatus(screen.get()));
        assertEquals(TRACKS, titles());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndMarksItsRow() {
        start();
        tap(1);

        assertTrue(player().isPlaying());
        assertEquals("drone.ogg", player().getCurrentItem().uri);
        // A row without its own typeface returns null, so the check guards against that before
        // reading the style.
        assertTrue(rowTitle(1).getTypeface() != null && rowTitle(1).getTypeface().getStyle() == Typeface.BOLD);
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndAMissingAssetIsAsItsHelpersSay() throws IOException {
        savedPlaylist(new String[] {"chime.ogg", "lost.ogg", shoutcastServer() + "/live"},
                new String[] {"Chime", "Lost", "Radio"}, new String[] {"Tone", "Gone", "Live"},
                new String[] {"asset", "asset", "stream"});
        // Maps every opened descriptor to the key "asset", so the artist below applies to any
        // asset that opens. lost.ogg does not open, so it gets no tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();

        assertEquals("Chime|Mivorio|-|Tone", trackInfo(0));
        assertEquals("Lost|-|-|Gone", trackInfo(1));
        // a host with no status line is not asked again for that stream
        assertStreamInfo(2, "Live");
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aLookupWaitingWhenTheScreenIsRecreatedHasNoItemAndSaysItCannotGetTheInfo() {
        start();
        // Submitted tasks are dropped without running, so the info lookup never finishes.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, "Track info");
        // Kept so the check after recreate can tell the restored dialog from this one.
        Dialog waiting = ShadowDialog.getLatestDialog();

        recreate();

        // the restored waiting dialog is removed and no info dialog follows
        Dialog restored = ShadowDialog.getLatestDialog();
        // The recreated screen shows a new ProgressDialog instance, which must then be dismissed
        // rather than left waiting.
        assertTrue(restored instanceof ProgressDialog && restored != waiting);
        assertFalse(restored.isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}

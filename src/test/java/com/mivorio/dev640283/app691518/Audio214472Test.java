package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the Audio214472 screen as the app joins it, AppHost playing the system: its list comes
 * through its playlist manager, its tracks play through AudioService, and a user's taps, menus and
 * drags go through the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214472Test extends ScreenDriver<Audio214472> {
    /** The arrays' entries but the podcast feed, which cannot be read offline. */
    private static final List<String> TRACKS = List.of("Bell", "Hum", "Remote episode", "Example radio");

    public Audio214472Test() {
        super(Audio214472.class, "Audio214472/playlist_691518_640283_214472");
    }

    @Test
    public void theListIsExpandedFromItsArraysByItsManager() {
        start();

        assertListed("Audio 214472", TRACKS, "Bell");
        // expanded, then saved for the next start
        assertEquals(PlaylistStatus.SAVED, Audio214472_PlaylistManager.getStatus(screen.get()));
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndTheControlsFollowIt() {
        start();
        tap(1);

        assertPlaysWithTheControls("hum.ogg", "Hum");
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        start();
        tap(0);

        assertPlayPauseNextPreviousAndStop("bell.ogg", "hum.ogg", "Hum");
    }

    @Test
    public void shuffleAndRepeatToggleAndTheMenuModesPersist() {
        start();

        assertShuffleAndRepeatToggleAndTheMenuModesPersist();
    }

    @Test
    public void theSeekBarSeeks() {
        start();
        tap(0);

        assertTheSeekBarSeeks();
    }

    @Test
    public void shareSendsTheListeningToText() {
        start();

        // this screen sets no ringtone, notification or alarm sound
        assertEquals(List.of("Track info", "Share"), contextMenu(2, "Share"));
        assertSharedTexts("Listening to Remote episode http://media.example.com/audio/episode.mp3", "Listening to Bell");
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        savedPlaylist(new String[] {"bell.ogg"}, new String[] {"Saved Bell"}, new String[] {"Saved Bell"}, new String[] {"asset"});
        start();
        assertEquals(List.of("Saved Bell"), titles());

        menu(R.id.refresh);

        assertEquals(TRACKS, titles());
    }

    @Test
    public void trackInfoOpensTheInfoDialogAsItsHelpersSay() throws IOException {
        String stream = shoutcastServer() + "/;stream.mp3";
        String[] titles = {"Bell", "Lost", "Radio"};
        savedPlaylist(new String[] {"bell.ogg", "lost.ogg", stream}, titles, titles, new String[] {"asset", "asset", "stream"});
        // Every opened asset descriptor maps to "bell", whose tags are set below; lost.ogg never
        // opens, so it gets none.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bell");
        // Only this screen's test sets a title tag, to show that the tag's title replaces the
        // item's in the dialog's first field.
        ShadowMediaMetadataRetriever.addMetadata("bell", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Bell");
        ShadowMediaMetadataRetriever.addMetadata("bell", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();

        // an asset's tags; its tag title stands for the item's
        assertEquals("Tagged Bell|Mivorio|-|Bell", trackInfo(0));
        // an asset that cannot be opened: the item's own info
        assertEquals("Lost|-|-|Lost", trackInfo(1));
        // a stream: the status line of its server; a server without one is not asked again for that stream,
        // nor after recreation
        assertStreamInfo(2, "Radio");
        // Recreating here shows that the remembered lack of a status line outlives the screen
        // instance.
        recreate();
        // Without a status line, the dialog falls back to the item's title and description.
        assertEquals("Radio|-|-|Radio", trackInfo(2));
        // Still 2 after recreation: the new screen did not ask the server again.
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aProgressDialogBackWithoutItsLookupReportsNoTrackInfo() throws IOException {
        // lost.ogg is no asset, so the lookup fails at once. AppHost runs the background part
        // immediately, and only its result waits on the looper.
        savedPlaylist(new String[] {"lost.ogg"}, new String[] {"Lost"}, new String[] {"Lost"}, new String[] {"asset"});
        start();
        // the lookup fails at once and its result waits on the looper when the screen is recreated
        contextMenu(0, "Track info");
        recreate();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // The failed lookup leaves no progress dialog showing on the new screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void aProgressDialogBackWhileTheListLoadsShowsTheAssetsInfo() {
        start();
        // the asset's lookup is under way when the screen is recreated, and the new screen loads its list anew
        contextMenu(0, "Track info");
        recreate();

        // The last field is the description from the arrays, since the new screen loaded its list
        // anew.
        assertEquals("Bell|-|-|A one-second 523 Hz tone that fades out", trackInfo());
    }

    @Test
    public void aTrackPlayingOverRecreationStaysCurrentForNext() {
        start();

        assertATrackPlayingOverRecreationStaysCurrentForNext("http://media.example.com/audio/episode.mp3");
    }

    @Test
    public void playbackTheTitleAndTheOpenInfoDialogSurviveRecreation() {
        start();

        assertPlaybackTheTitleAndTheOpenInfoDialogSurviveRecreation("Bell", "Bell|-|-|A one-second 523 Hz tone that fades out");
        // the cache status pass of the new screen marks the playing track
        assertEquals(CacheItem.Status.PLAYING, host.service(AudioCacheService.class).getStatus("bell.ogg"));
    }
}

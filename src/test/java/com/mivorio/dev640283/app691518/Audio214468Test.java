package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the Audio214468 screen as the app joins it, AppHost playing the system: its list comes
 * through its playlist manager, its tracks play through AudioService, and a user's taps, menus and
 * drags go through the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214468Test extends ScreenDriver<Audio214468> {
    /** The arrays' entries but the podcast feed, which cannot be read offline. */
    private static final List<String> TRACKS = List.of("Morning Theme", "Chime", "Evening Walk", "Example Radio");

    public Audio214468Test() {
        super(Audio214468.class, "Audio214468/playlist_691518_640283_214468");
    }

    @Test
    public void theListIsExpandedFromItsArraysByItsManager() {
        start();

        assertListed("Audio 214468", TRACKS, "Morning Theme");
        // expanded, then saved for the next start
        assertEquals(PlaylistStatus.SAVED, Audio214468_PlaylistManager.readStatus(screen.get()));
        // Visible because this screen's list is expandable; Audio214471's menu has no refresh item
        // at all.
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).isVisible());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndTheControlsFollowIt() {
        start();
        tap(1);

        assertPlaysWithTheControls("chime.ogg", "Chime");
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        start();
        tap(0);

        assertPlayPauseNextPreviousAndStop("theme.ogg", "chime.ogg", "Chime");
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
        // The remote track's text carries its URL; the asset's text carries only its title.
        assertSharedTexts("Listening to Evening Walk http://media.example.com/audio/evening-walk.mp3", "Listening to Morning Theme");
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        // Given a saved list, the start loads it instead of expanding, so only the refresh below
        // brings the arrays' tracks back.
        savedPlaylist(new String[] {"theme.ogg"}, new String[] {"Saved Theme"}, new String[] {"Saved Theme"}, new String[] {"asset"});
        start();
        assertEquals(List.of("Saved Theme"), titles());

        menu(R.id.refresh);

        assertEquals(TRACKS, titles());
    }

    @Test
    public void trackInfoOpensTheInfoDialogAsItsHelpersSay() throws IOException {
        // The stream is served by the test's Shoutcast server, whose requests pageRequests counts.
        String stream = shoutcastServer() + "/;stream.mp3";
        String[] titles = {"Theme", "Lost", "Radio"};
        savedPlaylist(new String[] {"theme.ogg", "lost.ogg", stream}, titles, titles, new String[] {"asset", "asset", "stream"});
        // Every opened asset descriptor maps to the one source "asset", so the artist tag applies
        // to whichever asset opens; lost.ogg never opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();

        // an asset's tags
        assertEquals("Theme|Mivorio|-|Theme", trackInfo(0));
        // an asset that cannot be opened: the item's own info
        assertEquals("Lost|-|-|Lost", trackInfo(1));
        // a stream: the status line of its server; a server without one is not asked again for that stream
        assertStreamInfo(2, "Radio");
        // A count above 2 would mean the stream was asked again after its server gave no status
        // line.
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aProgressDialogBackWhileTheListLoadsShowsTheAssetsInfo() {
        start();
        // the asset's lookup is under way when the screen is recreated, and the new screen loads its list anew
        contextMenu(0, "Track info");
        recreate();

        // The last field is the description from the arrays, since the new screen loaded its list
        // anew.
        assertEquals("Morning Theme|-|-|A two-second theme in A", trackInfo());
    }

    @Test
    public void aTrackPlayingOverRecreationStaysCurrentForNext() {
        start();

        assertATrackPlayingOverRecreationStaysCurrentForNext("http://media.example.com/audio/evening-walk.mp3");
    }

    @Test
    public void playbackTheTitleAndTheOpenInfoDialogSurviveRecreation() {
        start();

        assertPlaybackTheTitleAndTheOpenInfoDialogSurviveRecreation("Morning Theme", "Morning Theme|-|-|A two-second theme in A");
        // the cache status pass of the new screen marks the playing track
        assertEquals(CacheItem.Status.PLAYING, host.service(AudioCacheService.class).getStatus("theme.ogg"));
    }
}

package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

/**
 * Drives the Audio214471 screen as the app joins it, AppHost playing the system: its list is built
 * at once from its arrays, its tracks play through AudioService, and a user's taps, menus and drags
 * go through the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214471Test extends ScreenDriver<Audio214471> {
    public Audio214471Test() {
        super(Audio214471.class, "Audio214471/playlist_691518_640283_214471");
    }

    /**
     * Another screen instance left this list playing in the service, which the screen adopts on
     * binding: a missing asset and a stream whose Shoutcast server (on 127.0.0.1) answers /7.html
     * with statusPage.
     */
    private void playingList() throws IOException {
        String stream = shoutcastServer() + "/;stream.mp3";
        // Set on the service's player before start(), so the screen adopts this list on binding
        // and shows it instead of its arrays.
        player().setPlaylist(playlist("Playing", new String[] {"tone_a.ogg", "lost.ogg", stream},
                new String[] {"Tone", "Lost", "Radio"}, new String[] {"Tone", "Lost", "Radio"},
                new String[] {"asset", "asset", "stream"}));
    }

    @Test
    public void theListIsBuiltAtOnceFromItsArrays() {
        start();

        assertListed("Audio 214471", List.of("Tone A", "Tone B", "Remote track", "Example radio"), "Tone A");
        // not expandable: no manager pass, no refresh action
        assertEquals(PlaylistStatus.UNKNOWN, Audio214471_PlaylistManager.readStatus(screen.get()));
        // Null rather than hidden: the menu has no refresh item at all.
        assertNull(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndTheControlsFollowIt() {
        start();
        tap(1);

        assertPlaysWithTheControls("tone_b.ogg", "Tone B");
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        start();
        tap(0);

        assertPlayPauseNextPreviousAndStop("tone_a.ogg", "tone_b.ogg", "Tone B");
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
        assertSharedTexts("Listening to Remote track http://media.example.com/audio/track.mp3", "Listening to Tone A");
    }

    @Test
    public void trackInfoOpensTheInfoDialogAsItsHelpersSay() throws IOException {
        playingList();
        // Every opened asset descriptor maps to "asset", so Mivorio shows for tone_a.ogg; lost.ogg
        // cannot be opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();
        assertEquals(List.of("Tone", "Lost", "Radio"), titles());

        // an asset's tags
        assertEquals("Tone|Mivorio|-|Tone", trackInfo(0));
        // an asset that cannot be opened: the item's own info
        assertEquals("Lost|-|-|Lost", trackInfo(1));
        // a stream: the status line of its server; a server without one is not asked again for that stream
        assertStreamInfo(2, "Radio");
        // A count above 2 would mean the stream was asked again after its server gave no status
        // line.
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aProgressDialogBackWithoutItsItemSaysThereIsNoInfo() throws IOException {
        playingList();
        start();
        // the missing asset's lookup has ended, and the screen is recreated before it shows its info
        contextMenu(1, "Track info");
        recreate();

        // A toast is all the recreated screen shows for a lookup whose item it no longer holds.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackTheTitleAndTheOpenInfoDialogSurviveRecreation() {
        start();

        // The last field is the item's description from the arrays, not a tag.
        assertPlaybackTheTitleAndTheOpenInfoDialogSurviveRecreation("Tone A", "Tone A|-|-|A one-second 440 Hz tone");
    }
}

/*
 * Exercises the audio service under Robolectric: it binds to the service as the screens do, sends
 * play, pause, stop, next and previous actions as start intents, and checks the broadcasts the
 * service sends and the state it reports. Setup gives every test URI a fake length and preparation
 * delay, binds through the shadow application and clears the started-service record the bind
 * leaves behind. A helper builds a sequential playlist from the first n test tracks and hands it
 * to the service, and another turns the broadcast log since its last read into short names. Time
 * moves only when the main looper is idled, so each wait is counted in fake milliseconds.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.mivorio.dev640283.app691518.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here; each key is built by
     * appending to it.
     */
    private static final String P = "com.mivorio.dev640283.app691518.";
    /**
     * The third URI is given the "stream" type wherever a test needs a live stream.
     */
    private static final String[] URIS = {"http://host.test/a.mp3", "http://host.test/b.mp3", "http://host.test/live"};
    private static final String[] TITLES = {"A", "B", "Live"};
    /**
     * Length in milliseconds that the shadow player reports for each test URI; waits that run a
     * track to completion add this.
     */
    private static final int LENGTH = 5000;

    private Application app;
    private AudioService service;
    /**
     * Count of broadcasts already returned by broadcasts(), so each call reports only the new ones
     * without clearing the shadow log.
     */
    private int broadcastsSeen;

    @Before
    public void bindAsTheScreensDo() {
        app = RuntimeEnvironment.getApplication();
        for (String uri : URIS) {
            // MediaInfo takes the duration and the preparation delay, so a prepare on any of these
            // URIs finishes only after the looper has advanced 100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(LENGTH, 100));
        }
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // bindService under Robolectric delivers the binder registered for the component, so one
        // is taken from a service built by the controller and registered on the next line.
        IBinder binder = Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), binder);
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder b) {
                // The binder carries a reference back to the service, which is how the tests reach
                // the instance they drive.
                service = (AudioService) ((ServiceBinder) b).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper, so service stays null until the
        // looper is idled.
        idle();
        assertNotNull(service);
        // binding records the bind intent as a started one
        shadowOf(app).clearStartedServices();
    }

    /**
     * The number of types picks how many of the three test tracks are used, so at most three can
     * be passed; titles also serve as descriptions.
     */
    private Playlist playlist(RepeatMode repeatMode, String... types) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio214471/playlist", "Tracks");
        expander.playMode = Playlist.PlayMode.SEQUENTIAL;
        expander.repeatMode = repeatMode;
        int n = types.length;
        String[] uris = new String[n], titles = new String[n];
        System.arraycopy(URIS, 0, uris, 0, n);
        System.arraycopy(TITLES, 0, titles, 0, n);
        Playlist playlist = expander.expand(uris, titles, titles, types).build();
        service.setPlaylist(playlist);
        // Reset so a playlist set partway through a test starts at position zero and does not
        // inherit play-when-ready from the one before it.
        service.resumePosition = 0;
        service.setPlayWhenReady(false);
        return playlist;
    }

    /** Starts an action as the screens do, and lets the service run it. */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // -1 means no track index extra is sent, as for pause, stop, next and previous.
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        app.startService(intent);
        // startService only records the intent in the shadow, so it is fetched back and run
        // through onStartCommand by hand; broadcasts sent in that call are visible at once.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int ms) {
        // Advances the fake clock and runs the tasks due in that span, which is how playback
        // progress, completion and scheduled errors happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The broadcasts sent since the last call, as "ACTION" or "STATE_CHANGED:State". */
    private List<String> broadcasts() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        List<String> names = new ArrayList<String>();
        for (Intent intent : all.subList(broadcastsSeen, all.size())) {
            // Each broadcast must carry the default category or the test fails here.
            assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
            // For example P + "broadcast.STATE_CHANGED" with STATE extra "Playing" becomes
            // "STATE_CHANGED:Playing"; one without a STATE extra keeps just its action name.
            String name = intent.getAction().substring((P + "broadcast.").length());
            String state = intent.getStringExtra(P + "extra.STATE");
            names.add(state != null ? name + ":" + state : name);
        }
        broadcastsSeen = all.size();
        return names;
    }

    /**
     * Reads the log directly and does not move broadcastsSeen, so it can sit between broadcasts()
     * calls.
     */
    private Intent lastBroadcast() {
        List<Intent> all = shadowOf(app).getBroadcastIntents();
        return all.get(all.size() - 1);
    }

    @Test
    public void playingATrackPreparesThenPlaysIt() {
        Playlist playlist = playlist(RepeatMode.OFF, "remote", "remote", "stream");
        send(service.getPlayAction(), 1);
        // The track change, text change and Preparing broadcasts are all sent within
        // onStartCommand, before any idling.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing"), broadcasts());
        // While the track is still preparing the duration reads as -1.
        assertEquals(-1, service.getDuration());
        idle();
        // The 100 ms covers the preparation delay set up for each URI.
        idleFor(100);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), broadcasts());
        Intent playing = lastBroadcast();
        assertEquals(0, playing.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        AudioItem item = playing.getParcelableExtra(P + "extra.CURRENT_ITEM");
        assertEquals(URIS[1], item.uri);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(AudioService.State.Playing, playlist.playerState);
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals(LENGTH, service.getDuration());
        idleFor(1000);
        // Position follows the fake clock: 1000 ms of idling while playing gives 1000.
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void pauseResumeStopNextAndPrevious() {
        Playlist playlist = playlist(RepeatMode.OFF, "remote", "remote", "stream");
        // The interstitial helper's receiver is registered and marked as waiting, so the pause
        // broadcast stores the current item in it.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.waitingForItem = true;
        send(service.getPlayAction(), 0);
        idleFor(100);
        send(service.getPauseAction(), -1);
        idle();
        assertTrue(service.isPaused());
        // the interstitial helper keeps the item that was paused
        assertEquals(URIS[0], InterstitialHelperBase.currentItem.uri);
        broadcasts();
        // playing the paused track goes on with it, without preparing it again
        send(service.getPlayAction(), 0);
        // Resuming sends one Playing broadcast and no track change or Preparing.
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), broadcasts());
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts());
        assertFalse(service.isTrackLoaded());
        // After stop no track is loaded and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());

        // Next after a stop moves from index 0 to 1 and prepares the new track.
        send(service.getNextAction(), -1);
        idleFor(100);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        idleFor(100);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPreviousAction(), -1);
        idleFor(100);
        // Next, next and previous each produce the same four broadcasts: track change, text
        // change, Preparing, Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing",
                "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"),
                broadcasts());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // a pause while the track is being prepared leaves it paused once it is ready
        send(service.getNextAction(), -1);
        // The pause is sent before any idling, so it reaches the service while the new track is
        // still preparing.
        send(service.getPauseAction(), -1);
        idleFor(100);
        assertTrue(service.isPaused());
        assertSame(playlist.getItem(2), service.getCurrentItem());
        InterstitialHelperBase.unregisterStateReceiver(app);
    }

    @Test
    public void aCompletedTrackIsFollowedAsTheRepeatModeSays() {
        // OFF goes on to the next track, and stops after the last
        Playlist playlist = playlist(RepeatMode.OFF, "remote", "remote");
        send(service.getPlayAction(), 0);
        // 100 ms to prepare, 5000 ms of track, then 100 ms for the next track to prepare; by then
        // the second track is playing.
        idleFor(100 + LENGTH + 100);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        broadcasts();
        // The second track completes after another 5000 ms, and with repeat off the only broadcast
        // is Stopped.
        idleFor(LENGTH);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts());

        // ONE_TRACK plays the same track again from its start
        playlist = playlist(RepeatMode.ONE_TRACK, "remote", "remote");
        send(service.getPlayAction(), 1);
        // 100 + 5000 ms completes the track and the extra 1000 ms shows as position 1000, so the
        // repeat restarts it from zero at once.
        idleFor(100 + LENGTH + 1000);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
        assertEquals(1000, service.getCurrentPosition());

        // ALL_TRACKS goes from the last track back to the first
        playlist = playlist(RepeatMode.ALL_TRACKS, "remote", "remote");
        // The repeat mode is also set on the service itself, not only through the playlist.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        idleFor(100 + LENGTH + 100);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatCannotBePlayedStopsAndBroadcastsAnError() {
        // an asset that is not in the app's assets
        playlist(RepeatMode.OFF, "asset");
        // The asset type with an http URI cannot be opened, and the failure happens within
        // onStartCommand, so Stopped and ERROR follow Preparing without idling.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped",
                "ERROR"), broadcasts());
        // The error message is "Unable to play " followed by the track title.
        assertEquals("Unable to play A", lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a remote file the player fails on while it plays
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(LENGTH, 100);
        // From 1000 ms into playback the player reports what 1 (MEDIA_ERROR_UNKNOWN) with extra
        // -1004 (MEDIA_ERROR_IO); this info replaces the earlier one for this URI.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), info);
        playlist(RepeatMode.ALL_TRACKS, "remote", "remote");
        send(service.getPlayAction(), 1);
        // 100 ms to prepare plus 1000 ms of playing reaches the error; the rest is slack, and the
        // service ends stopped even with repeat set to all tracks.
        idleFor(100 + 2000);
        assertTrue(service.isStopped());
        assertEquals("Unable to play B", lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE"));

        // a source the player cannot open
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("no such file"));
        send(service.getPlayAction(), 0);
        // The failure is reported within onStartCommand, so no idling is needed before the check.
        assertTrue(service.isStopped());
        assertEquals("Unable to play A", lastBroadcast().getStringExtra(P + "extra.ERROR_MESSAGE"));
    }
}

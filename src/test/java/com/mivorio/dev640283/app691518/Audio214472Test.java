package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev640283.app691518.Playlist.PlayMode;
import com.mivorio.dev640283.app691518.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the Audio214472 screen as the app joins it, AppHost playing the system: its list comes
 * through its playlist manager, its tracks play through AudioService, and a user's taps, menus and
 * drags go through the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214472Test {
    /** The arrays' entries but the podcast feed, which cannot be read offline. */
    private static final List<String> TRACKS = List.of("Bell", "Hum", "Remote episode", "Example radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private volatile String statusPage;
    private HttpServer server;
    private ActivityController<Audio214472> screen;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        screen = host.start(Audio214472.class);
    }

    private void recreate() {
        screen.recreate();
        host.idle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean playShown() {
        return view(R.id.play).getVisibility() == View.VISIBLE && view(R.id.pause).getVisibility() != View.VISIBLE;
    }

    private void click(int id) {
        view(id).performClick();
        host.idle();
    }

    private void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.idle();
    }

    private View row(int position) {
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.idle();
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks the entry from its context menu (the app is not idled); gives the entries. */
    private List<String> contextMenu(int position, String entry) {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            labels.add(entries.getItem(i).toString());
        }
        shadowOf(menu).clickOnItem(labels.indexOf(entry));
        return labels;
    }

    /** The shown fields of the track info dialog (title|artist|stream|description, "-" if hidden); then OK. */
    private String trackInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder fields = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            fields.append(fields.length() > 0 ? "|" : "").append(field.getVisibility() == View.VISIBLE ? field.getText() : "-");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        return fields.toString();
    }

    private String trackInfo(int position) {
        contextMenu(position, "Track info");
        host.idle();
        return trackInfo();
    }

    private String sharedText() {
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The playlist an earlier run saved, which the screen loads through its manager. */
    private void savedPlaylist(String[] files, String[] titles, String[] types) throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander("Audio214472/playlist_691518_640283_214472", "Saved")
                .expand(files, titles, titles, types).build();
        new Playlist.PlaylistStore(playlist).save(app, "Audio214472_playlist.json");
    }

    /** A Shoutcast server on 127.0.0.1 answering /7.html with statusPage; gives its address. */
    private String shoutcastServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void theListIsExpandedFromItsArraysByItsManager() {
        start();

        assertEquals("Audio 214472", screen.get().getTitle().toString());
        assertEquals(TRACKS, titles());
        assertEquals("Bell", ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        // expanded, then saved for the next start
        assertEquals(PlaylistStatus.SAVED, Audio214472_PlaylistManager.getStatus(screen.get()));
        assertTrue(shadowOf(screen.get()).getOptionsMenu().findItem(R.id.refresh).isVisible());
        assertTrue(playShown());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndTheControlsFollowIt() {
        start();
        tap(1);

        assertTrue(player().isPlaying());
        assertEquals("hum.ogg", player().getCurrentItem().uri);
        assertEquals("Hum", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(!playShown());
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.DURATION, seekBar.getMax());
        // the position is polled once a second while it plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3, seekBar.getProgress() / 1000);
    }

    @Test
    public void playPauseNextPreviousAndStop() {
        start();
        tap(0);

        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(playShown());
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals("hum.ogg", player().getCurrentItem().uri);
        assertEquals("Hum", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("bell.ogg", player().getCurrentItem().uri);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(playShown());
    }

    @Test
    public void shuffleAndRepeatToggleAndTheMenuModesPersist() {
        start();
        List<String> changes = new ArrayList<>();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
            click(id);
            changes.add(ShadowToast.getTextOfLatestToast() + ": " + player().getShuffleMode() + " " + player().getRepeatMode());
        }
        assertEquals(List.of("Shuffle is on: SHUFFLE OFF", "Shuffle is off: SEQUENTIAL OFF",
                "Repeating the current song: SEQUENTIAL ONE_TRACK", "Repeating all songs: SEQUENTIAL ALL_TRACKS",
                "Repeat is off: SEQUENTIAL OFF"), changes);

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        recreate();

        assertEquals(PlayMode.SHUFFLE, player().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu options = shadowOf(screen.get()).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theSeekBarSeeks() {
        start();
        tap(0);

        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.idle();

        assertEquals(4000, player().getCurrentPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shareSendsTheListeningToText() {
        start();

        // this screen sets no ringtone, notification or alarm sound
        assertEquals(List.of("Track info", "Share"), contextMenu(2, "Share"));
        assertEquals("Listening to Remote episode http://media.example.com/audio/episode.mp3", sharedText());
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        tap(0);
        menu(R.id.share);
        assertEquals("Listening to Bell", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws IOException {
        savedPlaylist(new String[] {"bell.ogg"}, new String[] {"Saved Bell"}, new String[] {"asset"});
        start();
        assertEquals(List.of("Saved Bell"), titles());

        menu(R.id.refresh);

        assertEquals(TRACKS, titles());
    }

    @Test
    public void trackInfoOpensTheInfoDialogAsItsHelpersSay() throws IOException {
        String stream = shoutcastServer() + "/;stream.mp3";
        savedPlaylist(new String[] {"bell.ogg", "lost.ogg", stream}, new String[] {"Bell", "Lost", "Radio"},
                new String[] {"asset", "asset", "stream"});
        DataSource.setFileDescriptorTransform((fd, offset) -> "bell");
        ShadowMediaMetadataRetriever.addMetadata("bell", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Bell");
        ShadowMediaMetadataRetriever.addMetadata("bell", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();

        // an asset's tags; its tag title stands for the item's
        assertEquals("Tagged Bell|Mivorio|-|Bell", trackInfo(0));
        // an asset that cannot be opened: the item's own info
        assertEquals("Lost|-|-|Lost", trackInfo(1));
        // a stream: the status line of its server
        statusPage = "<html><body>12,1,30,100,9,128,Song</body></html>";
        assertEquals("Radio\n\nSong|-|Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s|Radio", trackInfo(2));
        // a server without a status line is not asked again for that stream, nor after recreation
        statusPage = "<html><body>Welcome</body></html>";
        assertEquals("Radio|-|-|Radio", trackInfo(2));
        assertEquals("Radio|-|-|Radio", trackInfo(2));
        recreate();
        assertEquals("Radio|-|-|Radio", trackInfo(2));
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aProgressDialogBackWithoutItsLookupReportsNoTrackInfo() throws IOException {
        savedPlaylist(new String[] {"lost.ogg"}, new String[] {"Lost"}, new String[] {"asset"});
        start();
        // the lookup fails at once and its result waits on the looper when the screen is recreated
        contextMenu(0, "Track info");
        recreate();

        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void playbackTheTitleAndTheOpenInfoDialogSurviveRecreation() {
        start();
        tap(0);
        contextMenu(0, "Track info");
        host.idle();

        recreate();

        assertEquals("Bell", text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertTrue(!playShown());
        assertEquals("Bell|-|-|A one-second 523 Hz tone that fades out", trackInfo());
        // the cache status pass of the new screen marks the playing track
        assertEquals(CacheItem.Status.PLAYING, host.service(AudioCacheService.class).getStatus("bell.ogg"));
    }
}

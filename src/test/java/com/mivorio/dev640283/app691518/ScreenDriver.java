package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the screen tests share: starts one screen of the app with AppHost playing the system, and
 * finds its views, taps its rows, picks its context and options menu entries and reads its
 * dialogs as a user would; the assert methods check the jobs the screens share with each screen's
 * values. Its Shoutcast server on 127.0.0.1 answers /7.html with statusPage and is stopped after
 * each test.
 */
abstract class ScreenDriver<T extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();
    /**
     * Counts /7.html requests so a test can tell whether the status page was fetched again.
     */
    final AtomicInteger pageRequests = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads what the test thread writes.
     */
    volatile String statusPage;
    ActivityController<T> screen;

    private final Class<T> activity;
    private final String playlistId;
    private HttpServer server;

    ScreenDriver(Class<T> activity, String playlistId) {
        this.activity = activity;
        this.playlistId = playlistId;
    }

    @After
    public void stopServer() {
        // The server exists only once shoutcastServer() has run; stop(0) does not wait for open
        // exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    void start() {
        screen = host.start(activity);
    }

    void recreate() {
        screen.recreate();
        host.idle();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    View view(int id) {
        return screen.get().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        view(id).performClick();
        // Every interaction idles the host so service and UI updates land before the next assert.
        host.idle();
    }

    void menu(int id) {
        shadowOf(screen.get()).clickMenuItem(id);
        host.idle();
    }

    View row(int position) {
        // The recycler id's view holds one child group whose children are the rows, so position
        // counts row views as they are laid out.
        return ((ViewGroup) ((ViewGroup) view(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    TextView rowTitle(int position) {
        return row(position).findViewById(android.R.id.text1);
    }

    void tap(int position) {
        row(position).performClick();
        host.idle();
    }

    List<String> titles() {
        // Titles come from the adapter, so rows that are not laid out are listed too.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks the entry from its context menu (the app is not idled); gives the entries. */
    List<String> contextMenu(int position, String entry) {
        row(position).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            labels.add(entries.getItem(i).toString());
        }
        // The entry must equal one of the labels exactly; indexOf gives -1 otherwise.
        shadowOf(menu).clickOnItem(labels.indexOf(entry));
        return labels;
    }

    /** The shown fields of the track info dialog (title|artist|stream|description, "-" if hidden); then OK. */
    String trackInfo() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder fields = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView field = dialog.findViewById(id);
            // "|" goes only between fields, e.g. "Radio|-|-|text"; "-" stands for a hidden field,
            // not an empty one.
            fields.append(fields.length() > 0 ? "|" : "").append(field.getVisibility() == View.VISIBLE ? field.getText() : "-");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        return fields.toString();
    }

    /** Picks "Track info" for the row, lets the app run and gives the dialog's fields as trackInfo() does. */
    String trackInfo(int position) {
        contextMenu(position, "Track info");
        // Idling between the pick and the read lets the dialog and any lookup behind it come up.
        host.idle();
        return trackInfo();
    }

    String sharedText() {
        // getNextStartedActivity consumes the intent, so each call reads the next Share that went
        // out.
        Intent send = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The screen's title, its list, its first row, and the play button shown (pause hidden). */
    void assertListed(String title, List<String> tracks, String firstRow) {
        assertEquals(title, screen.get().getTitle().toString());
        assertEquals(tracks, titles());
        assertEquals(firstRow, rowTitle(0).getText().toString());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    /** The tapped track plays through the service, and the title, the times and the controls follow it. */
    void assertPlaysWithTheControls(String uri, String title) {
        assertTrue(player().isPlaying());
        assertEquals(uri, player().getCurrentItem().uri);
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(AppHost.DURATION, seekBar.getMax());
        // the position is polled once a second while it plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        // Progress is in milliseconds: 3500 ms idled gives 3 after dividing by 1000.
        assertEquals(3, seekBar.getProgress() / 1000);
    }

    /** With the first track playing: pause, play, next, previous and the menu's stop, the buttons following. */
    void assertPlayPauseNextPreviousAndStop(String first, String second, String secondTitle) {
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        click(R.id.play);
        assertTrue(player().isPlaying());
        click(R.id.next);
        assertEquals(second, player().getCurrentItem().uri);
        assertEquals(secondTitle, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(first, player().getCurrentItem().uri);
        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    /** The shuffle and repeat indicators toggle the service's modes; the menu's modes persist over recreation. */
    void assertShuffleAndRepeatToggleAndTheMenuModesPersist() {
        List<String> changes = new ArrayList<>();
        // Shuffle is clicked twice and repeat three times, so repeat must cycle OFF, ONE_TRACK,
        // ALL_TRACKS and back to OFF.
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat}) {
            click(id);
            changes.add(ShadowToast.getTextOfLatestToast() + ": " + player().getShuffleMode() + " " + player().getRepeatMode());
        }
        assertEquals(List.of("Shuffle is on: SHUFFLE OFF", "Shuffle is off: SEQUENTIAL OFF",
                "Repeating the current song: SEQUENTIAL ONE_TRACK", "Repeating all songs: SEQUENTIAL ALL_TRACKS",
                "Repeat is off: SEQUENTIAL OFF"), changes);

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // The modes are picked from the menu and then checked after recreation, so they must be
        // kept across it.
        recreate();

        assertEquals(PlayMode.SHUFFLE, player().getShuffleMode());
        assertEquals(RepeatMode.ALL_TRACKS, player().getRepeatMode());
        Menu options = shadowOf(screen.get()).getOptionsMenu();
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    /** With a track playing, a drag of the seek bar to 4 s seeks the service there. */
    void assertTheSeekBarSeeks() {
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag reports it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.idle();

        assertEquals(4000, player().getCurrentPosition());
        assertEquals(4000, seekBar.getProgress());
        assertEquals("0:04", text(R.id.time_current));
    }

    /**
     * After a row's Share: the row's text goes out; then the options menu's Share sends the bare
     * text with nothing playing and the first track's once it plays.
     */
    void assertSharedTexts(String rowText, String firstTrackText) {
        // contextMenu does not idle, so the row's Share runs only here.
        host.idle();
        assertEquals(rowText, sharedText());
        menu(R.id.share);
        assertEquals("Listening to Audio", sharedText());
        tap(0);
        menu(R.id.share);
        assertEquals(firstTrackText, sharedText());
    }

    /**
     * Track info of the "Radio" stream in the row: the status line its server (statusPage) gives;
     * then, from a server without one, the item's own info, twice.
     */
    void assertStreamInfo(int position, String description) {
        // Fields: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128 kbit/s, then the song;
        // status 1 shows as online.
        statusPage = "<html><body>12,1,30,100,9,128,Song</body></html>";
        assertEquals("Radio\n\nSong|-|Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s|" + description, trackInfo(position));
        // A page with no status line falls back to the item's info; asked twice, it must give the
        // same result both times.
        statusPage = "<html><body>Welcome</body></html>";
        assertEquals("Radio|-|-|" + description, trackInfo(position));
        assertEquals("Radio|-|-|" + description, trackInfo(position));
    }

    /** Plays the first track, opens its info and recreates the screen: playback, the title and the dialog survive. */
    void assertPlaybackTheTitleAndTheOpenInfoDialogSurviveRecreation(String title, String info) {
        tap(0);
        contextMenu(0, "Track info");
        // Idling shows the dialog before recreation, so the test checks that it is brought back.
        host.idle();

        recreate();

        assertEquals(title, text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(info, trackInfo());
    }

    /** Plays the second track and recreates the screen, which loads the saved copy of the list the service plays: Next plays the third. */
    void assertATrackPlayingOverRecreationStaysCurrentForNext(String third) {
        tap(1);
        recreate();
        click(R.id.next);

        assertEquals(third, player().getCurrentItem().uri);
    }

    /** A playlist under the screen's playlist id. */
    Playlist playlist(String name, String[] files, String[] titles, String[] descriptions, String[] types) {
        return new Playlist.PlaylistExpander(playlistId, name).expand(files, titles, descriptions, types).build();
    }

    /** The playlist an earlier run saved in the screen's file (NAME_playlist.json), which it loads through its manager. */
    void savedPlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws IOException {
        // Saved as SimpleName_playlist.json, the file the screen loads on start.
        new Playlist.PlaylistStore(playlist("Saved", files, titles, descriptions, types))
                .save(app, activity.getSimpleName() + "_playlist.json");
    }

    /** Starts the Shoutcast server on 127.0.0.1 answering /7.html with statusPage; gives its address. */
    String shoutcastServer() throws IOException {
        // Port 0 lets the system pick a free port, read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            // statusPage must be set before the first request, or getBytes throws in the handler.
            byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

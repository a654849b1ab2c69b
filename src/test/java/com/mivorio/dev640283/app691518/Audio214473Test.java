package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives the Audio214473 screen as the app joins it, AppHost playing the system: its list comes
 * through its playlist manager, a tap plays through AudioService, and a row's context menu shows
 * the track info its helpers fill in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.SystemContext.class, AppHost.SystemActivity.class})
public class Audio214473Test {
    private static final List<String> TRACKS = List.of("Chime", "Drone", "Evening", "Example live radio");

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private final AtomicInteger pageRequests = new AtomicInteger();
    private volatile String statusPage;
    private HttpServer server;
    private ActivityController<Audio214473> screen;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        screen = host.start(Audio214473.class);
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private TextView rowTitle(int position) {
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.recycler)).getChildAt(0);
        return rows.getChildAt(position).findViewById(android.R.id.text1);
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** Long-presses the row and picks "Track info" from its context menu. */
    private void askTrackInfo(int position) {
        ((View) rowTitle(position).getParent()).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    /** The shown fields of the track info dialog (title|artist|stream|description, "-" if hidden); then OK. */
    private String trackInfo() {
        host.idle();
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
    public void theListIsExpandedByItsManagerThenLoadedFromTheSavedFileOnTheNextStart() {
        start();
        assertEquals("Audio 214473", screen.get().getTitle().toString());
        assertEquals(TRACKS, titles());
        assertEquals(PlaylistStatus.SAVED, Audio214473_PlaylistManager.getStatus(screen.get()));

        screen.pause().stop().destroy();
        host.idle();
        start();

        assertEquals(PlaylistStatus.FRESH, Audio214473_PlaylistManager.getStatus(screen.get()));
        assertEquals(TRACKS, titles());
    }

    @Test
    public void aTapPlaysTheTrackThroughTheServiceAndMarksItsRow() {
        start();
        ((View) rowTitle(1).getParent()).performClick();
        host.idle();

        assertTrue(player().isPlaying());
        assertEquals("drone.ogg", player().getCurrentItem().uri);
        assertTrue(rowTitle(1).getTypeface() != null && rowTitle(1).getTypeface().getStyle() == Typeface.BOLD);
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndAMissingAssetIsAsItsHelpersSay() throws IOException {
        Playlist saved = new Playlist.PlaylistExpander("Audio214473/playlist_691518_640283_214473", "Saved")
                .expand(new String[] {"chime.ogg", "lost.ogg", shoutcastServer() + "/live"},
                        new String[] {"Chime", "Lost", "Radio"}, new String[] {"Tone", "Gone", "Live"},
                        new String[] {"asset", "asset", "stream"}).build();
        new Playlist.PlaylistStore(saved).save(app, "Audio214473_playlist.json");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        start();

        askTrackInfo(0);
        assertEquals("Chime|Mivorio|-|Tone", trackInfo());
        askTrackInfo(1);
        assertEquals("Lost|-|-|Gone", trackInfo());
        statusPage = "<html><body>12,1,30,100,9,128,Song</body></html>";
        askTrackInfo(2);
        assertEquals("Radio\n\nSong|-|Status: online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s|Live", trackInfo());
        // a host with no status line is not asked again for that stream
        statusPage = "<html><body>Welcome</body></html>";
        askTrackInfo(2);
        assertEquals("Radio|-|-|Live", trackInfo());
        askTrackInfo(2);
        assertEquals("Radio|-|-|Live", trackInfo());
        assertEquals(2, pageRequests.get());
    }

    @Test
    public void aLookupWaitingWhenTheScreenIsRecreatedHasNoItemAndSaysItCannotGetTheInfo() {
        start();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        askTrackInfo(0);
        Dialog waiting = ShadowDialog.getLatestDialog();

        screen.recreate();
        host.idle();

        // the restored waiting dialog is removed and no info dialog follows
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored instanceof ProgressDialog && restored != waiting);
        assertFalse(restored.isShowing());
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}

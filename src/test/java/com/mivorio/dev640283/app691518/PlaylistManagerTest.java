/*
 * Runs the same tests against four playlist manager intent services, one per screen, each wrapped
 * so its resources are the fake track arrays in the static arrays field. A local HTTP server on a
 * free port serves one RSS feed at /feed.xml and, at /slow.xml, holds the reply until the test
 * releases it, so a cancel can arrive mid-read. Tests send EXPAND, LOAD, SAVE and CANCEL intents
 * through a service controller, idle the service's own looper to run them, then compare the
 * broadcast actions and statuses and a text dump of the resulting playlist. The static playlist
 * each manager keeps is set to a fresh one before each test and cleared after.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Drives each screen's playlist manager as its screen does: start intents in, broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev640283.app691518.";
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Talks</title><description>Weekly talks</description><copyright>2016 Ann</copyright>"
            + "<itunes:author>Ann</itunes:author><itunes:image href=\"http://127.0.0.1/art.png\"/>"
            + "<item><title>One</title><description>First talk</description>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><itunes:author>Bob</itunes:author>"
            + "<enclosure url=\"http://127.0.0.1/2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    /** The track arrays handed to the manager under test (see TrackArrays). */
    static Resources arrays;

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row holds the screen name, a supplier of a new manager whose resources are the fake
        // arrays, and the getter and setter of that manager's static playlist.
        return Arrays.asList(new Object[][] {
            {"Audio214468", (Supplier<IntentService>) () -> new Audio214468_PlaylistManager() {
                // The field is read on each call, so arrays assigned later by expand() still reach
                // the manager.
                @Override
                public Resources getResources() {
                    return arrays;
                }
            }, (Supplier<Playlist>) Audio214468_PlaylistManager::getPlaylist,
                (Consumer<Playlist>) Audio214468_PlaylistManager::setPlaylist},
            {"Audio214471", (Supplier<IntentService>) () -> new Audio214471_PlaylistManager() {
                @Override
                public Resources getResources() {
                    return arrays;
                }
            }, (Supplier<Playlist>) Audio214471_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio214471_PlaylistManager::setCurrentPlaylist},
            {"Audio214472", (Supplier<IntentService>) () -> new Audio214472_PlaylistManager() {
                @Override
                public Resources getResources() {
                    return arrays;
                }
            }, (Supplier<Playlist>) Audio214472_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio214472_PlaylistManager::setCurrentPlaylist},
            {"Audio214473", (Supplier<IntentService>) () -> new Audio214473_PlaylistManager() {
                @Override
                public Resources getResources() {
                    return arrays;
                }
            }, (Supplier<Playlist>) Audio214473_PlaylistManager::getCurrentPlaylist,
                (Consumer<Playlist>) Audio214473_PlaylistManager::setCurrentPlaylist},
        });
    }

    private final String screen;
    private final Supplier<IntentService> manager;
    private final Supplier<Playlist> playlist;
    private final Consumer<Playlist> setPlaylist;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counted down when the slow feed is requested, so the test knows the read has begun.
     */
    private final CountDownLatch feedRequested = new CountDownLatch(1);
    /**
     * Lets the slow handler send its reply; it waits at most 10 seconds.
     */
    private final CountDownLatch releaseFeed = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<IntentService> controller;
    /**
     * Raised on each send so every command gets its own start id.
     */
    private int startId;

    public PlaylistManagerTest(String screen, Supplier<IntentService> manager, Supplier<Playlist> playlist,
            Consumer<Playlist> setPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.playlist = playlist;
        this.setPlaylist = setPlaylist;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which expand() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> answer(exchange));
        server.createContext("/slow.xml", exchange -> {
            feedRequested.countDown();
            try {
                releaseFeed.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and still sends the reply.
                Thread.currentThread().interrupt();
            }
            answer(exchange);
        });
        server.start();
        // The manager is created with no intent; commands reach it later through startCommand.
        controller = ServiceController.of(manager.get(), null).create();
        // as the screen does before it asks for an expansion
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Expected dumps start with this id.
        expander.id = screen + "/playlist_test";
        setPlaylist.accept(expander.build());
    }

    @After
    public void tearDown() {
        // Released first so a handler still blocked on /slow.xml can finish before the server
        // stops.
        releaseFeed.countDown();
        server.stop(0);
        controller.destroy();
        // Clears the static playlist so the next test does not see it.
        setPlaylist.accept(null);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        byte[] body = RSS.getBytes("UTF-8");
        // The body length is sent up front, so the reply has a fixed content length.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Intent intent(String action, String filename) {
        // For example P + "Audio214471.PlaylistManager.action.EXPAND"; the filename extra may be
        // null, as for CANCEL.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        intent.putExtra(P + "PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    /** An asset, a podcast feed at the given path and a live stream, saved after expanding. */
    private Intent expand(String feedPath) {
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + feedPath;
        // The feed entry sits between an asset and a stream, so the dumps show where its episodes
        // are placed.
        arrays = new TrackArrays(app.getResources(),
                new String[] {"intro.ogg", feed, "http://127.0.0.1/live"},
                new String[] {"Intro", "Feed", "Live"},
                new String[] {"The intro", "The feed", "The live stream"},
                new String[] {"asset", "podcast", "stream"});
        Intent intent = intent("EXPAND", "playlist.json");
        for (int id = 1; id <= 4; id++) {
            // The ids 1 to 4 go with the four arrays in the order they are given to TrackArrays,
            // e.g. key P + "PlaylistManager.extra.FILES_RES_ID" gets 1.
            intent.putExtra(P + "PlaylistManager.extra." + new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[id - 1] + "_RES_ID", id);
        }
        // With this set, a successful expansion is followed by a PLAYLIST_SAVED broadcast.
        intent.putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(String filename, long maxAgeMillisecs) {
        // 86400000 ms is one day; 0 and 10 ms are used for stale checks.
        return intent("LOAD", filename).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Sends the intent and waits until the manager's worker thread has handled it. */
    private void run(Intent intent) {
        send(intent);
        idle();
    }

    private void idle() {
        // The intent service handles intents on its own looper, kept in the private field
        // mServiceLooper; idling that looper's shadow waits until the queued intents are handled.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
    }

    /** The broadcasts sent since the last call, as "ACTION STATUS". */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // The last dotted part of the action plus the STATUS extra, e.g. "PLAYLIST_NOT_LOADED
            // NOT_FOUND", or "PLAYLIST_SAVED null" when there is no status.
            sent.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(P + "PlaylistManager.extra.STATUS"));
        }
        // Clears the log so the next call reports only new broadcasts.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    private static String describe(Playlist p) {
        StringBuilder text = new StringBuilder(p.id + "|" + p.title + "|" + p.description + "|" + p.author + "|"
                + p.copyright + "|" + p.artwork + "|" + p.folder);
        for (int i = 0; i < p.size(); i++) {
            AudioItem item = p.getItem(i);
            text.append("\n").append(item.type).append(" ").append(item.uri).append(" ").append(item.title)
                    .append(" / ").append(item.description);
        }
        return text.toString();
    }

    @Test
    public void expandsTheFeedInPlaceThenSavesAndLoadsTheSamePlaylist() {
        run(expand("/feed.xml"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
        Playlist expanded = playlist.get();
        assertEquals(screen + "/playlist_test|Talks|Weekly talks|Ann|2016 Ann|http://127.0.0.1/art.png|" + screen
                + "\nASSET intro.ogg Intro / The intro"
                + "\nREMOTE http://127.0.0.1/1.mp3 One / First talk"
                + "\nREMOTE http://127.0.0.1/2.mp3 Two / null"
                + "\nSTREAM http://127.0.0.1/live Live / The live stream", describe(expanded));

        // Cleared so only the saved file can bring the playlist back.
        setPlaylist.accept(null);
        run(load("playlist.json", 86400000L));

        assertEquals(Arrays.asList("PLAYLIST_LOADED null"), broadcasts());
        assertEquals(describe(expanded), describe(playlist.get()));
    }

    @Test
    public void loadReportsAMissingStaleOrBrokenFileAndKeepsThePlaylist() throws InterruptedException, IOException {
        Playlist current = playlist.get();
        run(load("none.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());

        // The file holds only a timestamp, and the status shows it is reported as an error in
        // loading rather than as stale, even with a max age of 0.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("{\"timestamp\":1}\n".getBytes("UTF-8"));
        }
        run(load("broken.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());

        run(intent("SAVE", "playlist.json"));
        // The 20 ms sleep makes the saved file older than the 10 ms max age used next, so the load
        // reports STALE.
        Thread.sleep(20);
        run(load("playlist.json", 10));

        assertEquals(Arrays.asList("PLAYLIST_SAVED null", "PLAYLIST_NOT_LOADED STALE"), broadcasts());
        // None of the failed loads replaces the playlist object.
        assertSame(current, playlist.get());
    }

    @Test
    public void aFeedThatCannotBeReadLeavesTheOtherEntries() {
        // No handler serves /missing.xml, so the feed cannot be read; the expansion and save still
        // succeed with the feed entry dropped and the playlist fields left null.
        run(expand("/missing.xml"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), broadcasts());
        assertEquals(screen + "/playlist_test|null|null|null|null|null|" + screen
                + "\nASSET intro.ogg Intro / The intro"
                + "\nSTREAM http://127.0.0.1/live Live / The live stream", describe(playlist.get()));
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() {
        Playlist current = playlist.get();
        // The cancel is sent without idling, ahead of the expansion that follows.
        send(intent("CANCEL", null));
        run(expand("/feed.xml"));

        // The expansion is reported once as cancelled, with no expanded or saved broadcast.
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertSame(current, playlist.get());
    }

    @Test
    public void cancelWhileTheFeedIsReadDropsTheExpansion() throws InterruptedException {
        Playlist current = playlist.get();
        // Sent without idling, so the expansion runs on the manager's thread while the test goes
        // on.
        send(expand("/slow.xml"));
        // Ensures the feed read has begun before the cancel is sent.
        assertTrue(feedRequested.await(5, TimeUnit.SECONDS));
        send(intent("CANCEL", null));
        releaseFeed.countDown();
        idle();

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts());
        assertSame(current, playlist.get());
    }
}

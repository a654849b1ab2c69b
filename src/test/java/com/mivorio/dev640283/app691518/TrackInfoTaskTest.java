/*
 * Tests the background tasks that fetch track info: StreamMetadataTask reads the status page of a
 * stream's host, while LocalTrackInfoTask and RemoteTrackInfoTask read tags through
 * MediaMetadataRetriever. An HttpServer on a free loopback port answers /7.html with whatever page
 * holds. streamUri points at "/;stream.mp3" on that host, so the status fetched must come from
 * /7.html. Both listeners append each callback as one string to calls, and every test compares
 * that whole ordered list after run() has delivered the task's main-thread callback.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's thread reads it while the test thread sets it.
     */
    private volatile String page;
    private String streamUri;
    /** What the listener was told, in order. */
    private final List<String> calls = new ArrayList<>();

    private final StreamMetadataTask.ResultListener resultListener = new StreamMetadataTask.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            // Fields in page order: "12,1,30,100,9,128,Song" is recorded as "12 1 30 100 9 128
            // Song".
            calls.add(info == null ? "result null" : info.currentListeners + " " + info.streamStatus + " "
                    + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                    + info.bitrate + " " + info.getSongTitle());
        }

        @Override
        public void onError(String url, int errorType) {
            calls.add("error " + url + " " + errorType);
        }
    };

    private final InfoListener infoListener = info -> calls.add(info == null ? "info null"
            : info.title + "/" + info.artist + "/" + info.album + "/" + info.year);

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 lets the system pick a free port, read back when streamUri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the executed task's background end, then runs its UI-thread callback; cancels first when asked. */
    private void run(AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
        // get rethrows a background failure and throws TimeoutException after 10 s, so a stuck
        // task fails the test instead of hanging it.
        task.get(10, TimeUnit.SECONDS);
        if (cancel) {
            // Cancelling after the background part has ended, but before the main looper runs,
            // tests that the result delivery is dropped rather than the fetch.
            task.cancel(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoIsTheStatusLineOfTheStreamsHost() throws Exception {
        // The expected text shows &amp; decoded and the comma after "Song" kept, so only the first
        // six fields are split off and the rest is the title.
        page = "<html><head></head><BODY>12,1,30,100,9,128,Artist &amp; Band - Song, Part 1</BODY></html>";

        run(new StreamMetadataTask(resultListener).execute(streamUri), false);

        assertEquals(List.of("12 1 30 100 9 128 Artist & Band - Song, Part 1"), calls);
    }

    @Test
    public void errorsNameTheRequestedUrlAndStillShowTheItem() throws Exception {
        // Traced through the expected calls: a body without numbers gives -3, a page with no body
        // gives -1 and a non-number field gives -3, each followed by a null result.
        page = "<html><body>Welcome</body></html>";
        run(new StreamMetadataTask(resultListener).execute(streamUri), false);
        page = "<html>Welcome</html>";
        run(new StreamMetadataTask(resultListener).execute(streamUri), false);
        page = "<html><body>1,1,x,100,1,128,Song</body></html>";
        run(new StreamMetadataTask(resultListener).execute(streamUri), false);
        assertEquals(List.of("error " + streamUri + " -3", "result null", "error " + streamUri + " -1", "result null",
                "error " + streamUri + " -3", "result null"), calls);

        // An unreachable host is not kept as a bad page (-1/-3), so the screens ask again.
        calls.clear();
        // With the server stopped the request fails to connect; the code must differ from -1 and
        // -3, and a null result still follows.
        server.stop(0);
        run(new StreamMetadataTask(resultListener).execute(streamUri), false);
        assertEquals(2, calls.size());
        assertTrue(calls.get(0).startsWith("error " + streamUri + " "));
        assertTrue(!calls.get(0).endsWith(" -1") && !calls.get(0).endsWith(" -3"));
        assertEquals("result null", calls.get(1));
    }

    @Test
    public void fileInfoIsItsTagsOrNullWhenUnreadable() throws Exception {
        // An asset's descriptor is a part of the package file: here bytes 16-63 of a temporary file.
        File file = File.createTempFile("package", ".apk");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48);
        // The metadata is keyed by the asset's descriptor with offset 16 and length 48, the range
        // the asset covers.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 48);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://127.0.0.1/missing.mp3";
        // Reading the remote URL throws, which RemoteTrackInfoTask reports as a null info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new RuntimeException("no file"));

        run(new LocalTrackInfoTask(infoListener).execute(asset), false);
        run(new RemoteTrackInfoTask(infoListener).execute(remote), false);

        // The order is fixed because run() waits for each task before the next starts.
        assertEquals(List.of("Song/Artist/Album/1999", "info null"), calls);
    }

    @Test
    public void aCancelledTaskCallsNothing() throws Exception {
        // A valid page, so a delivered result would show up in calls.
        page = "<html><body>12,1,30,100,9,128,Song</body></html>";

        run(new StreamMetadataTask(resultListener).execute(streamUri), true);
        run(new RemoteTrackInfoTask(infoListener).execute("http://127.0.0.1/a.mp3"), true);

        assertEquals(List.of(), calls);
    }
}

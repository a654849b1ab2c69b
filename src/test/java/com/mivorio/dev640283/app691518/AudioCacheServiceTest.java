/*
 * Runs AudioCacheService and FileDownloader under Robolectric against a local HttpServer that
 * serves a fixed 20000-byte body. Every broadcast the two services send is recorded in order.
 * Requests go in through startService, as the screens send them. await then drains the queue of
 * started services through route, which creates or re-commands the matching ServiceController, and
 * idles the main looper until a condition holds or ten seconds pass. Assertions read the service's
 * state through its binder and through the recorded broadcasts.
 */
package com.mivorio.dev640283.app691518;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.mivorio.dev640283.app691518.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Drives AudioCacheService and FileDownloader by intent, as the screens do, against files served
 * on 127.0.0.1. The test stands in for the system: it starts each service an intent names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action and extra name the services use.
     */
    private static final String P = "com.mivorio.dev640283.app691518.";
    /**
     * setUp fills it with 7, so each body the server sends is 20000 bytes of 7.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Holds /slow.mp3 halfway through its body until a test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Counts requests for every path other than /missing.mp3 and /slow.mp3. The first test uses it
     * to show that a second download never reaches the server.
     */
    private final AtomicInteger trackRequests = new AtomicInteger();
    /**
     * Written on the server's handler thread and read on the test thread.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;
    private ServiceController<FileDownloader> downloader;
    /**
     * Each routed start command gets the next id, so every start differs as it would on a device.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();

        // Listens for the downloader's progress plus all eight cache broadcasts, so last and
        // statuses can search one list.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The service is only created here. Intents reach it later through route.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Frees a handler that is still waiting on /slow.mp3 before the server stops, so no thread
        // waits out its ten seconds.
        release.countDown();
        if (downloader != null) {
            downloader.destroy();
        }
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // A length of -1 sends the 404 with no body.
        if (path.equals("/missing.mp3")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        // .html paths get a text/html type, and every other path is served as audio/mpeg.
        exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/mpeg");
        // Declares the full length even for /slow.mp3, so the client expects 20000 bytes while
        // only 1000 have arrived.
        exchange.sendResponseHeaders(200, TRACK.length);
        OutputStream body = exchange.getResponseBody();
        if (path.equals("/slow.mp3")) {
            body.write(TRACK, 0, 1000);
            // Flushing pushes the first 1000 bytes to the client, so the downloader can report
            // progress while the handler waits.
            body.flush();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            body.write(TRACK, 1000, TRACK.length - 1000);
        } else {
            trackRequests.incrementAndGet();
            // Records the Accept header of the latest counted request.
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            body.write(TRACK);
        }
        body.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What the screens send when no cache service is bound. */
    private void send(String action, String extra, String value) {
        // Names the service class explicitly, so Robolectric queues the intent where await can
        // pick it up.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra." + extra, value));
    }

    /** The service as the screens take it from its binder. */
    private AudioCacheService bound() {
        // Reaches the service object through its binder's reference, as a bound screen does.
        return (AudioCacheService) ((ServiceBinder) cache.get().onBind(null)).serviceReference.get();
    }

    /** Starts the service each started intent names, as the system would; a self-stopped downloader is destroyed. */
    @SuppressWarnings("unchecked")
    private void route(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(FileDownloader.class.getName()) && intent.getAction() != null) {
            downloader.withIntent(intent).startCommand(0, ++startId);
            // A downloader that stopped itself is destroyed, as the system would do.
            if (shadowOf(downloader.get()).isStoppedBySelf()) {
                downloader.destroy();
            }
        } else if (name.equals(FileDownloader.class.getName())) {
            // An intent without an action creates and starts a new downloader, replacing the
            // field.
            downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, ++startId);
        } else {
            // Any other service is loaded by its class name and started once.
            Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().startCommand(0, ++startId);
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent started;
            // Drains the queue completely, since routing one intent can start another service.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                route(started);
            }
            // Delivers queued broadcasts and posted results before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Gives the server and download threads time to make progress between passes.
            Thread.sleep(5);
        }
    }

    /**
     * Returns the latest broadcast with that action, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Collects the uri's STATUS_CHANGE values in the order they were received.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private File download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        // Returns only once the service marks the uri as cached, so the file is complete.
        await(() -> bound().isCached(uri));
        return new File(bound().getLocalPath(uri));
    }

    @Test
    public void downloadLandsTheFileInTheCacheAndASecondDownloadFindsIt() throws Exception {
        String uri = url("/track.mp3");
        File file = download(uri);

        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(new File(bound().getCachePath()), file.getParentFile());
        // Shows that the download asks the server for audio.
        assertEquals("audio/*", acceptHeader);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        send("DOWNLOAD", "FROM_URI", uri);
        await(() -> last("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(Status.READY, bound().getStatus(uri));
        assertEquals(1, trackRequests.get());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedMarkOrReportsWhyNot() throws Exception {
        // The two query strings make two distinct uris on the same served path.
        String uri = url("/track.mp3?a");
        String other = url("/track.mp3?b");
        File file = download(uri);
        File otherFile = download(other);
        send("DELETE", "FROM_URI", uri);
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertFalse(bound().isCached(uri));
        // A delete clears the cached mark but leaves the status at READY.
        assertEquals(Status.READY, bound().getStatus(uri));
        assertTrue(otherFile.exists());

        otherFile.delete();
        new File(otherFile, "inside").mkdirs();
        send("DELETE", "FROM_URI", other);
        await(() -> last("AudioCache.broadcast.ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, otherFile.getPath()), last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(bound().isCached(other));
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInError() throws Exception {
        for (String uri : new String[] {url("/page.html"), url("/missing.mp3")}) {
            // Cleared for each uri, so last only finds this pass's ERROR broadcast.
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", uri);
            await(() -> bound().getStatus(uri) == Status.ERROR);
            assertEquals(uri, last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
            assertNotNull(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertFalse(bound().isCached(uri));
            // No partial file is left behind under the local path.
            assertFalse(new File(bound().getLocalPath(uri)).exists());
        }
    }

    @Test
    public void withoutExternalStorageNothingIsDownloaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        // A condition that is already true runs exactly one pass of routing and idling.
        await(() -> true);
        // A null field shows that no FileDownloader was ever created.
        assertNull(downloader);
        assertEquals(Status.NONE, bound().getStatus(url("/track.mp3")));
    }

    @Test
    public void anIndexSavedWithSaveCacheLoadsWithLoadCache() throws Exception {
        // Fills the index directly through the binder: "a" with every field set, and "b" with only
        // an error status.
        bound().setStatus("a", Status.PAUSED);
        bound().setProgress("a", 1234);
        bound().setLocalPath("a", "/music/a.mp3");
        bound().setCached("a", true);
        bound().setStatus("b", Status.ERROR);
        send("SAVE_CACHE", "FILENAME", "test_cache.dat");
        await(() -> last("AudioCache.broadcast.SAVED") != null);

        // A fresh instance can only know "a" and "b" by reading them back from the saved file.
        cache.destroy();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        await(() -> last("AudioCache.broadcast.LOADED") != null);

        CacheItem a = bound().getItem("a");
        assertEquals(Status.PAUSED, a.status);
        assertEquals(1234, a.progress);
        assertEquals("/music/a.mp3", bound().getLocalPath("a"));
        assertTrue(a.cached);
        assertEquals(Status.ERROR, bound().getStatus("b"));
        assertFalse(bound().isCached("b"));
        // "c" was never set, so the loaded index must not contain it.
        assertFalse(bound().contains("c"));
    }

    @Test
    public void aScreensFirstIndexIsSavedWhenTheServiceStops() throws Exception {
        bound().queueCacheFile("Audio214468_cache.dat");
        // Waits until the queued file has been handled before the index is changed.
        await(() -> last("AudioCache.broadcast.LOADED") != null);
        bound().setCached("a", true);
        cache.destroy();
        // The file appears only after destroy, which shows that stopping the service writes the
        // queued index.
        await(() -> app.getFileStreamPath("Audio214468_cache.dat").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // Both conditions hold once the first 1000 bytes have arrived and the server is still
        // holding the rest.
        await(() -> last("FileDownloader.broadcast.PROGRESS") != null && bound().getStatus(uri) == Status.DOWNLOADING);
        File partial = new File(bound().getLocalPath(uri));
        assertTrue(partial.exists());

        bound().cancelDownload(uri);
        await(() -> bound().getStatus(uri) == Status.CANCELLED);
        // The server finishes only after the cancel, so the partial file must be removed despite
        // the late bytes.
        release.countDown();
        await(() -> !partial.exists());
        assertFalse(bound().isCached(uri));
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }
}

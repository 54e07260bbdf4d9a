/*
 * Drives AudioCacheService and FileDownloader under Robolectric against an HttpServer on
 * 127.0.0.1. setUp redirects java.io.tmpdir into the app's cache folder and makes AsyncTask work
 * run inline. It also loads a bundled tone, serves it under four paths with different outcomes,
 * creates the service and records its local broadcasts. Each test sends a screen's intent, runs
 * the FileDownloader request that the service started, and idles the main looper. It then checks
 * the cache map entry, the stored file, the recorded broadcasts and the foreground state. tearDown
 * releases a blocked slow response, destroys the service, clears the static cache map and restores
 * tmpdir.
 */
package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache (job 10) as a screen drives it: AudioCacheService started with the screen's
 * DOWNLOAD and DELETE intents, FileDownloader fetching from a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix from which the test rebuilds the app's action and extra names, as in P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.brametix.ringtonesmotorola.";

    private Application app;
    /**
     * The original java.io.tmpdir, kept so tearDown can restore it for later tests.
     */
    private String tmpDir;
    private byte[] tone;
    private HttpServer server;
    /**
     * Each latch has one count and links the server thread serving /slow.ogg with the test thread:
     * the first is counted down after half the file is sent, and the second lets the rest go.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cache;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects every matching local broadcast in arrival order; received() searches this list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // as Android does when the app starts: temporary files go to the app's cache folder
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // AsyncTask background work runs inline on the calling thread instead of on an executor
        // thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The reference bytes: the server sends them and the tests compare the stored file against
        // them.
        InputStream in = app.getAssets().open("Audio431502/playlist_858441_417767_431502/tone_1.ogg");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            bytes.write(b);
        }
        in.close();
        tone = bytes.toByteArray();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone_1.ogg", ex -> respond(ex, 200, "audio/ogg", tone));
        // The error test expects "500" in the message for this path and "text/html" for /page.ogg.
        server.createContext("/missing.ogg", ex -> respond(ex, 500, "text/plain", "no".getBytes()));
        server.createContext("/page.ogg", ex -> respond(ex, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.ogg", ex -> {
            // half the file, then the rest once the test lets it go
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            // Announces the full length although only half is written at first, so the client
            // keeps waiting for the rest.
            ex.sendResponseHeaders(200, tone.length);
            OutputStream out = ex.getResponseBody();
            out.write(tone, 0, tone.length / 2);
            out.flush();
            slowStarted.countDown();
            try {
                slowRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ends the answer early
            }
            out.write(tone, tone.length / 2, tone.length - tone.length / 2);
            ex.close();
        });
        server.start();
        // create() runs only onCreate; each command arrives later through startCommand with its
        // own start id.
        cache = Robolectric.buildService(AudioCacheService.class).create();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        // An intent with no categories matches either way; the category lets broadcasts that carry
        // CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // after the cache service, so it hears each broadcast after the service
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so a /slow.ogg handler still waiting returns before the server and
        // the service are torn down.
        slowRelease.countDown();
        cache.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // The cache map is static per file name, so it is cleared to keep one test's entries out
        // of the next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private static void respond(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Sends the exact body length, so the client reads the whole body and then sees the end of
        // the response.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache with the intent a screen sends and returns the downloader request it starts. */
    private Intent sendDownload(String path, PendingIntent playIntent) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url(path));
        intent.putExtra(P + "extra.AUTOPLAY", playIntent != null);
        if (playIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", playIntent);
        }
        // Flags 0 and start id 1; later commands in the same test use ids 2 and 3.
        cache.withIntent(intent).startCommand(0, 1);
        // Null when the service started nothing, which the repeat request in the first test relies
        // on.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the downloader request to its end and delivers its broadcasts. */
    private void runDownloader(Intent request) {
        // Fails early if the service started something other than the downloader.
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent().destroy();
        // Delivers the broadcasts the downloader posted, first to the service's receiver and then
        // to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first recorded broadcast with the prefixed action, or null; tests that loop
     * clear the list so only the current case is found.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    private CacheItem item(String path) {
        // Reads the live service's map, keyed by the full URL including the server's port.
        return cache.get().cacheMap.getItem(url(path));
    }

    /**
     * Download and play: the file is stored, the map marks it downloaded, the progress shows in the
     * notification, the play intent is sent, the foreground ends, and the map saves and loads back.
     * A second request for the stored track starts no download and leaves the foreground alone.
     */
    @Test
    public void downloadStoresTrackAndPlaysIt() throws Exception {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The PendingIntent is what the service sends once the download ends; it shows up below as
        // the next started service with the PLAY action.
        Intent request = sendDownload("/tone_1.ogg", PendingIntent.getService(app, 7, play, 0));
        assertTrue(shadowOf(cache.get()).getLastForegroundNotification() != null);

        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onHandleIntent(request);  // the controller's handleIntent would deliver all broadcasts at once
        // up to the progress broadcast, then the notification shows it
        for (int i = 0; i < 100 && received("FileDownloader.broadcast.PROGRESS") == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Notification note = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // Progress and maximum both equal the tone's byte count, so the notification shows the
        // whole transfer.
        assertEquals(tone.length, note.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(tone.length, note.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        downloader.destroy();

        CacheItem item = item("/tone_1.ogg");
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(tone, Files.readAllBytes(new File(item.fileName).toPath()));
        assertEquals(item.fileName, received("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // A second DOWNLOAD for a stored track starts no downloader, and the ALREADY_IN_CACHE
        // broadcast answers it instead.
        assertNull(sendDownload("/tone_1.ogg", null));
        assertTrue(received("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());

        // A save, then clearing the static map, then a load makes a round trip through the
        // "audio_cache.dat" file; the loaded entry must keep the cached flag and the file name.
        cache.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME,
                "audio_cache.dat")).startCommand(0, 2);
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        cache.withIntent(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME,
                "audio_cache.dat")).startCommand(0, 3);
        Robolectric.buildIntentService(AudioCacheLoader.class, shadowOf(app).getNextStartedService())
                .create().handleIntent().destroy();
        CacheItem loaded = AudioCacheService.getCacheMap("audio_cache.dat").getItem(url("/tone_1.ogg"));
        assertTrue(loaded.cached);
        assertEquals(item.fileName, loaded.fileName);
    }

    /** Delete removes the stored file and unmarks the entry. */
    @Test
    public void deleteRemovesStoredTrack() throws Exception {
        runDownloader(sendDownload("/tone_1.ogg", null));
        File file = new File(item("/tone_1.ogg").fileName);
        assertTrue(file.exists());

        Intent intent = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url("/tone_1.ogg"));
        cache.withIntent(intent).startCommand(0, 2);
        // Runs the posted work, so the file is gone and DELETED is recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(item("/tone_1.ogg").cached);
        assertEquals(url("/tone_1.ogg"), received("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    /** A server error or an HTML page stores nothing and is reported with the downloader's message. */
    @Test
    public void failedDownloadsStoreNothingAndReportTheError() {
        // Each case pairs a path with text that the error message must contain.
        for (String[] c : new String[][] {{"/missing.ogg", "500"}, {"/page.ogg", "text/html"}}) {
            broadcasts.clear();
            runDownloader(sendDownload(c[0], null));
            CacheItem item = item(c[0]);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.cached);
            // The entry still names a file path, and no file exists at it.
            assertFalse(new File(item.fileName).exists());
            String message = received("AudioCache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
            assertTrue(message, message.contains(c[1]));
            assertTrue(shadowOf(cache.get()).isForegroundStopped());
        }
    }

    /** Cancel stops a running download: nothing is stored and the entry is marked cancelled. */
    /** A cancel that names no download, so has no extras, cancels whatever runs. */
    @Test
    public void cancelWithoutExtrasIsCancelled() {
        // A fresh downloader with nothing queued, so the cancel cannot refer to any running
        // transfer.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();

        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(received("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        // The /slow.ogg handler blocks in real time, so the downloader must run on its own worker
        // thread, not through handleIntent.
        Intent request = sendDownload("/slow.ogg", null);
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);  // runs on the downloader's worker thread
        // Waits until half the file has been sent, so the cancel lands during the transfer.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        cache.get().cancelDownload(url("/slow.ogg"));
        // The cancel request that cancelDownload made the service start is handed to the
        // downloader by hand, with start id 2.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        downloader.destroy();  // as its stopSelf makes the system do
        // Releases the rest of the response so the blocked read returns, then polls for up to 10
        // s, idling the main looper, until two broadcasts have arrived.
        slowRelease.countDown();
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        CacheItem item = item("/slow.ogg");
        assertEquals(2, broadcasts.size());  // from the cancel request and from the stopped transfer
        assertEquals(CacheItem.CacheState.CANCELLED, item.state);
        assertFalse(item.cached);
        // The partly written file has been removed, not left in the cache folder.
        assertFalse(new File(item.fileName).exists());
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }
}

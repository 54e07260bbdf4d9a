package com.brametix.ringtonesmotorola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info dialog's sources: a Shoutcast server's status page, served from a loopback server, and a track's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private volatile String userAgent;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream served beside a status page answers with its listeners, bitrate, status and song, on the UI thread. */
    @Test
    public void statusPageGivesListenersBitrateAndStatus() throws Exception {
        String streamUrl = serveStatusPage(
            "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, live</body></html>");
        Recorder recorder = fetch(streamUrl);

        ShoutcastMetadata metadata = recorder.metadata;
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getSongTitle());
        assertSame(getMainLooper().getThread(), recorder.thread);
        assertNull(recorder.errorUrl);
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
    }

    /** A page that is no status page (-3) and a refused connection (-1) both end in empty() and onError with the URL. */
    @Test
    public void badPageOrRefusedConnectionReportsTheStreamUrl() throws Exception {
        String streamUrl = serveStatusPage("<html><body>Not a SHOUTcast server</body></html>");
        Recorder recorder = fetch(streamUrl);
        assertSame(ShoutcastMetadata.empty(), recorder.metadata);
        assertEquals(streamUrl, recorder.errorUrl);
        assertEquals(-3, recorder.errorCode);

        server.stop(0);
        server = null;
        recorder = fetch(streamUrl);
        assertSame(ShoutcastMetadata.empty(), recorder.metadata);
        assertEquals(streamUrl, recorder.errorUrl);
        assertEquals(-1, recorder.errorCode);
    }

    /** A track whose tags can't be read gives a null result, not an exception, and its descriptor is closed. */
    @Test
    public void unreadableTagsGiveNull() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets()
            .openFd("Audio431502/playlist_858441_417767_431502/tone_1.ogg");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(descriptor.getFileDescriptor(),
            descriptor.getStartOffset(), descriptor.getLength()), new IllegalArgumentException("unreadable"));
        final TrackInfo[] result = {new TrackInfo()};
        final boolean[] called = {false};
        new AssetMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                result[0] = info;
                called[0] = true;
            }
        }).execute(descriptor);

        waitFor(() -> called[0]);
        assertNull(result[0]);
        assertFalse(descriptor.getFileDescriptor().valid());
    }

    /** Starts a loopback server whose /7.html is the given page; returns the URL of a stream on it. */
    private String serveStatusPage(final String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static Recorder fetch(String streamUrl) throws Exception {
        final Recorder recorder = new Recorder();
        new ShoutcastMetadataTask(recorder).execute(streamUrl);
        waitFor(() -> recorder.metadata != null);
        return recorder;
    }

    /** AsyncTask works on a real background thread; its result arrives through the paused main looper. */
    private static void waitFor(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no callback", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
    }

    private static class Recorder implements ShoutcastMetadataTask.DialogCallback {
        ShoutcastMetadata metadata;
        Thread thread;
        String errorUrl;
        int errorCode;

        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            this.metadata = metadata;
            thread = Thread.currentThread();
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    }
}

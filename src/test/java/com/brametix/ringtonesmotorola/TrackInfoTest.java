package com.brametix.ringtonesmotorola;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The track info dialog's Shoutcast status page fetch, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 closes the server at once, so nothing is left listening after the test.
            server.stop(0);
        }
    }

    /** A page that is no status page (-3) ends in empty() and onError with the URL. */
    @Test
    public void badPageReportsTheStreamUrl() throws Exception {
        String streamUrl = serveStatusPage("<html><body>Not a SHOUTcast server</body></html>");
        Recorder recorder = fetch(streamUrl);
        assertSame(ShoutcastMetadata.empty(), recorder.metadata);
        assertEquals(streamUrl, recorder.errorUrl);
        assertEquals(-3, recorder.errorCode);
    }

    /** Starts a loopback server whose /7.html is the given page; returns the URL of a stream on it. */
    private String serveStatusPage(final String page) throws Exception {
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server off
        // the network.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The length is the byte count of the UTF-8 body, not the character count of the page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Only /7.html answers on this host and port. The stream path itself is never served.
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
        // After 15 seconds without a callback the test fails with "no callback" instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("no callback", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // The sleep gives the background thread time to finish. idle() then runs whatever it
            // posted to the main looper.
            shadowOf(getMainLooper()).idle();
        }
    }

    private static class Recorder implements ShoutcastMetadataTask.DialogCallback {
        ShoutcastMetadata metadata;
        String errorUrl;
        int errorCode;

        @Override
        public void onMetadata(ShoutcastMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    }
}

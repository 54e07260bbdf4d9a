package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Track info of a live stream in Audio431507, whose stream callback is its own file
 * (TrackInfoDialogCallback); the screen's own tracks are assets, so the shared screen test never takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431507TrackInfoTest {

    private static final String P = "com.brametix.ringtonesmotorola.";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream's status page shows in the dialog: the song under the title, status, listeners and bitrate. */
    @Test
    public void streamShowsItsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Activity activity = Robolectric.buildActivity(Audio431507.class).setup().get();

        // the screen's list becomes one live stream, loaded through its playlist manager
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist saved = new Playlist.PlaylistExpander(P + "Audio431507", "Audio431507/playlist_858441_417767_431507")
            .expand(new String[] {url}, new String[] {"Radio"}, new String[] {"A stream"}, new String[] {"stream"})
            .build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio431507_playlist.json");
        Intent load = new Intent(P + "Audio431507.PlaylistManager.action.LOAD")
            .setClassName(app, Audio431507_PlaylistManager.class.getName())
            .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio431507_playlist.json");
        Robolectric.buildIntentService(Audio431507_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String nl = System.getProperty("line.separator");
        assertEquals("Radio" + nl + nl + "Band - Song",
            ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));
    }
}

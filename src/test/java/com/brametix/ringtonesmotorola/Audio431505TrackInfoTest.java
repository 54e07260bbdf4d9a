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
import android.view.View;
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
 * Track info in Audio431505 through the callback files it creates by name: the stream callback
 * (ShoutcastDialogListener) and the fallback for an asset that can't be opened
 * (TrackInfoFallbackRunnable). The screen's own tracks are readable assets, so the shared screen
 * test never takes these paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431505TrackInfoTest {

    private static final String P = "com.brametix.ringtonesmotorola.";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Makes the screen's list the one track, picks "track info" on it and returns the dialog. */
    private static Dialog trackInfoOf(String file, String type) throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Activity activity = Robolectric.buildActivity(Audio431505.class).setup().get();

        Playlist saved = new Playlist.PlaylistExpander(P + "Audio431505", "Audio431505/playlist_858441_417767_431505")
            .expand(new String[] {file}, new String[] {"Radio"}, new String[] {"About it"}, new String[] {type})
            .build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio431505_playlist.json");
        Intent load = new Intent(P + "Audio431505.PlaylistManager.action.LOAD")
            .setClassName(app, Audio431505_PlaylistManager.class.getName())
            .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio431505_playlist.json");
        Robolectric.buildIntentService(Audio431505_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void streamShowsItsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,5,100,2,128,Song A</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();

        Dialog dialog = trackInfoOf("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "stream");

        assertEquals("Radio\n\nSong A", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: 3 (2 unique)\n"));
        assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void assetThatCantBeOpenedShowsTitleAndDescription() throws Exception {
        Dialog dialog = trackInfoOf("missing.ogg", "asset");

        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("About it", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}

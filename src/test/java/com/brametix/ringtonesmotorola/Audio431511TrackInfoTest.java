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
import java.util.concurrent.atomic.AtomicInteger;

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
 * Track info of a live stream in Audio431511, whose stream callback is its own file
 * (Audio431511$16); the screen's own tracks are assets, so the shared screen test never takes it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431511TrackInfoTest {

    private static final String P = "com.brametix.ringtonesmotorola.";

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A stream whose server has no status page still shows its info, and is not asked again. */
    @Test
    public void streamWithoutStatusPageIsAskedOnce() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Activity activity = Robolectric.buildActivity(Audio431511.class).setup().get();

        // the screen's list becomes one live stream, loaded through its playlist manager
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist saved = new Playlist.PlaylistExpander(P + "Audio431511", "Audio431511/playlist_858441_417767_431511")
            .expand(new String[] {url}, new String[] {"Radio"}, new String[] {"A stream"}, new String[] {"stream"})
            .build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio431511_playlist.json");
        Intent load = new Intent(P + "Audio431511.PlaylistManager.action.LOAD")
            .setClassName(app, Audio431511_PlaylistManager.class.getName())
            .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio431511_playlist.json");
        Robolectric.buildIntentService(Audio431511_PlaylistManager.class, load).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        for (int i = 0; i < 2; i++) {
            activity.onContextItemSelected(trackInfo);
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Radio", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("A stream", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        }
        assertEquals(1, requests.get());
    }
}

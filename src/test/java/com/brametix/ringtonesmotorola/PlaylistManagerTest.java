/*
 * Runs Audio431502_PlaylistManager as an IntentService with the LOAD, SAVE, EXPAND and CANCEL
 * intents its screen sends. Results are read from two places: the broadcasts a
 * LocalBroadcastManager receiver collects in order, and the manager's static current playlist.
 * SAVE writes from that static playlist to a JSON file in the app's files, and LOAD reads the file
 * back, checking its "timestamp" against MAX_AGE_MILLISECS. So tests set the static playlist
 * before SAVE or EXPAND and clear it before LOAD. The cancel tests pass CANCEL through
 * onStartCommand before handleIntent, so it arrives while the first intent waits. The last test
 * feeds the manager a remote M3U through overridden resources and a local HTTP server.
 */
package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Drives Audio431502's PlaylistManager with the intents that screen starts it with, and listens
 * on the local broadcast bus with the screen's own filter.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the screen's name, Audio431502, while extras use the generic
     * PlaylistManager prefix in X; swapping the two prefixes breaks matching.
     */
    private static final String P = "com.brametix.ringtonesmotorola.Audio431502.PlaylistManager.";
    private static final String X = "com.brametix.ringtonesmotorola.PlaylistManager.extra.";
    /**
     * A bare file name; the tests resolve it with getFileStreamPath, the app's private files
     * folder.
     */
    private static final String FILE = "Audio431502_playlist.json";
    private static final String FOLDER = "Audio431502/playlist_858441_417767_431502";

    /**
     * Broadcasts in arrival order: received.get(0) is the oldest and last() the newest.
     */
    private final List<Intent> received = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "broadcast.PLAYLIST_LOADED");
        filter.addAction(P + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(P + "broadcast.PLAYLIST_SAVED");
        filter.addAction(P + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(P + "broadcast.ERROR");
        // Every category an intent carries must also be in the filter, so adding DEFAULT lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregistering stops this test's receiver from collecting broadcasts from later tests.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The screen's start state: the shell expandPlaylist() publishes, without tracks. */
    private Playlist.PlaylistExpander screenExpander() {
        // Without tracks, build() gives the empty shell that EXPAND fills.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.folder = FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = "com.brametix.ringtonesmotorola.Audio431502";
        return expander;
    }

    private Intent intent(String action) {
        // The explicit class lets Robolectric build the manager directly instead of resolving the
        // action.
        Intent intent = new Intent(P + "action." + action, null, app, Audio431502_PlaylistManager.class);
        intent.putExtra(X + "FILENAME", FILE);
        return intent;
    }

    private Intent load(long maxAge) {
        // The tests pass 0 or 86400000, which is 24 hours in milliseconds.
        return intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Handles one intent on a fresh service, as each startService of the screen does. */
    private void handle(Intent intent) {
        // handleIntent runs onHandleIntent on the test thread; idle() then delivers the broadcasts
        // LocalBroadcastManager posted to the main looper.
        Robolectric.buildIntentService(Audio431502_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException if nothing was received, which fails the test.
        return received.get(received.size() - 1);
    }

    /** The screen's playlist at its second track, with repeat on, an author and an album, saved. */
    private Playlist savedScreenPlaylist() {
        Playlist playlist = screenExpander().fromResources(app, R.array.Audio431502_track_files,
                R.array.Audio431502_track_titles, R.array.Audio431502_track_descriptions,
                R.array.Audio431502_track_types).build();
        // Non-default index, repeat mode, author and album let the load test show that each
        // survives the file round trip.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.author = "author";
        playlist.getItem(1).album = "album";
        // SAVE writes whatever playlist is set here.
        Audio431502_PlaylistManager.setCurrentPlaylist(playlist);
        handle(intent("SAVE"));
        // Confirms the file exists before the callers go on.
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBackWithLoadedBroadcast() {
        // A fresh app has no file yet, hence NOT_FOUND.
        handle(load(0L));
        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(X + "STATUS"));

        Playlist saved = savedScreenPlaylist();
        // Cleared so that the playlist checked afterwards can only have come from LOAD.
        Audio431502_PlaylistManager.setCurrentPlaylist(null);

        handle(load(86400000L));

        assertEquals(P + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(saved.id, last().getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio431502_PlaylistManager.getCurrentPlaylist();
        // This uses Playlist's own equals; the field checks after it cover folder, index, repeat
        // mode, author and album one by one.
        assertEquals(saved, loaded);
        assertEquals(FOLDER, loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("author", loaded.author);
        assertEquals("album", loaded.getItem(1).album);
        assertEquals(PlaylistStatus.FRESH, Audio431502_PlaylistManager.readStatus(app));
    }

    @Test
    public void fileOlderThanMaxAgeIsStale() throws Exception {
        savedScreenPlaylist();
        File file = app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Backdates the save by 25 h: 90,000,000 ms, past the 86,400,000 ms limit below, so LOAD
        // reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        handle(load(86400000L));

        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void fileThatHoldsNoPlaylistIsALoadError() throws Exception {
        // Text that is not JSON, so LOAD finds the file but cannot read a playlist from it.
        Files.write(app.getFileStreamPath(FILE).toPath(), "no playlist".getBytes("UTF-8"));

        handle(load(0L));

        assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("ERROR_LOADING", last().getStringExtra(X + "STATUS"));
    }

    @Test
    public void cancelBeforeExpandingSendsOneCancelledError() {
        // An empty shell gives EXPAND something to work on. The CANCEL, with startId 2, reaches
        // the created service before handleIntent runs EXPAND.
        Audio431502_PlaylistManager.setCurrentPlaylist(screenExpander().build());
        IntentServiceController<Audio431502_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio431502_PlaylistManager.class, intent("EXPAND")).create();
        controller.get().onStartCommand(intent("CANCEL"), 0, 2);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one broadcast: the cancelled error, with no EXPANDED before it.
        assertEquals(1, received.size());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio431502_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelTurnsAPendingLoadIntoCancelledError() {
        savedScreenPlaylist();
        Audio431502_PlaylistManager.setCurrentPlaylist(null);

        // The LOAD waits in the queue when CANCEL arrives, as onStartCommand gets it at once.
        IntentServiceController<Audio431502_PlaylistManager> controller = Robolectric.buildIntentService(
                Audio431502_PlaylistManager.class, load(0L)).create();
        controller.get().onStartCommand(intent("CANCEL"), 0, 2);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(P + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_LOADING", last().getStringExtra(X + "STATUS"));
        // Still null, because the cancelled LOAD never set a playlist.
        assertNull(Audio431502_PlaylistManager.getCurrentPlaylist());
    }

    /**
     * The shipped track arrays name assets only, so this manager's resources answer the screen's
     * four array ids with one remote playlist entry; everything else is the PM's own EXPAND path.
     */
    public static class RemoteArraysManager extends Audio431502_PlaylistManager {
        /**
         * Static because Robolectric creates the instance itself; the test sets it before building
         * the service.
         */
        static String playlistUrl;

        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // Reuses the real assets, metrics and configuration, so only getStringArray differs.
            // Each of the four arrays has one element, and titles and descriptions become
            // "Remote".
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio431502_track_files) {
                        return new String[] {playlistUrl};
                    }
                    if (id == R.array.Audio431502_track_types) {
                        return new String[] {"playlist"};
                    }
                    return new String[] {"Remote"};
                }
            };
        }
    }

    @Test
    public void expandingARemotePlaylistGivesItsTracks() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from that port; backlog 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Serves an M3U naming two tracks on the same server. The tracks themselves are never
        // served, because only their URIs are checked.
        server.createContext("/list.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = ("#EXTM3U\n" + base + "/one.ogg\n" + base + "/two.ogg\n").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // Built outside the try so the asserts after it can compare its id.
        Playlist shell = screenExpander().build();
        try {
            RemoteArraysManager.playlistUrl = base + "/list.m3u";
            Audio431502_PlaylistManager.setCurrentPlaylist(shell);
            Intent expand = intent("EXPAND");
            expand.putExtra(X + "FILES_RES_ID", R.array.Audio431502_track_files);
            expand.putExtra(X + "TITLES_RES_ID", R.array.Audio431502_track_titles);
            expand.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio431502_track_descriptions);
            expand.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio431502_track_types);
            // With this flag a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED, which is why
            // received.get(0) and last() are checked separately.
            expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);

            Robolectric.buildIntentService(RemoteArraysManager.class, expand).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // In finally so the port is released even if the service throws.
            server.stop(0);
        }

        assertEquals(P + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals(shell.id, received.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(P + "broadcast.PLAYLIST_SAVED", last().getAction());
        Playlist expanded = Audio431502_PlaylistManager.getCurrentPlaylist();
        // The two M3U lines become two tracks; index 1 is the second URL, and the folder comes
        // from the shell.
        assertEquals(2, expanded.size());
        assertEquals(base + "/two.ogg", expanded.getUri(1));
        assertEquals(FOLDER, expanded.folder);
    }
}

/*
 * Drives AudioService through onStartCommand with the same intents the screens send, using
 * Robolectric's shadow media player so that every track lasts one second. Time passes only when
 * the test moves the main looper's clock, so track completions happen exactly when the test says.
 * setUp creates the service and reads the instance back through its binder, so each test talks to
 * the object a bound screen would get. One test walks the repeat modes over a two-track playlist.
 * The other checks that PLAY for an unknown playlist fires the load PendingIntent, then plays once
 * onPlaylistLoaded is called from another thread.
 */
package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * AudioService driven by the intents the screens send, over Audio431502's playlist of two assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Common prefix of every action and extra name below; a mismatch with the service's names
     * makes it see an unknown action or a missing extra.
     */
    private static final String P = "com.brametix.ringtonesmotorola.";

    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        // every data source is a 1 s track
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();

        // bound as a screen binds in onStart
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // create() runs onCreate, so the service is ready before the test binds to it.
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // The cast relies on onBind returning a ServiceBinder whose serviceRef yields the service.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
    }

    /**
     * The same two-track playlist the Audio431502 screen builds from its resource arrays; the
     * asserts show track 0 is "Classic Rings 1" and track 1 is "Classic Rings 2".
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "com.brametix.ringtonesmotorola.Audio431502";
        expander.folder = "Audio431502/playlist_858441_417767_431502";
        return expander.fromResources(app, R.array.Audio431502_track_files, R.array.Audio431502_track_titles,
            R.array.Audio431502_track_descriptions, R.array.Audio431502_track_types).build();
    }

    /**
     * idleFor(0) runs whatever the command posted to the main looper without moving the clock, so
     * the asserts that follow see its effect.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        service.onStartCommand(intent, 0, 1);
        idleFor(0);
    }

    /**
     * Moves the paused main looper's clock by ms and runs each delayed task due in that window;
     * with 1000 ms tracks, 1100 ms is just past one completion.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A finished track, next and previous move on as the repeat mode says. */
    @Test
    public void completionFollowsRepeatMode() {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Track 1 ends after 1000 ms and ALL_TRACKS wraps it to 0; previous from 0 then wraps to
        // 1, and next from 1 wraps back to 0.
        send(service.getPlayAction(), 1);
        idleFor(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Classic Rings 1", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 restarts when it ends at 1000 ms, so after 1100 ms the position is about 100 ms,
        // well under 500.
        idleFor(1100);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.getCurrentPosition() < 500);
        // Under ONE_TRACK, previous keeps index 0 instead of wrapping to 1.
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF, next still goes from 0 to 1, but when that last track ends playback stops and
        // the index stays 1 rather than wrapping.
        send(service.getNextAction(), 0);
        assertEquals(1, playlist.getCurrentIndex());
        idleFor(1100);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    /**
     * After a download the PLAY intent names a playlist the service lacks: it fires the load
     * intent and plays the track once the manager reports the playlist from its worker thread.
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() throws Exception {
        // The fresh service from setUp has no playlist with this id, so PLAY must go through this
        // load intent first.
        Intent load = new Intent(P + "Audio431502.PlaylistManager.action.LOAD")
            .setClassName(app, "com.brametix.ringtonesmotorola.Audio431502_PlaylistManager");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "com.brametix.ringtonesmotorola.Audio431502");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        service.onStartCommand(play, 0, 1);

        // getNextStartedService returns the start the service recorded on the application. The
        // service stays stopped until a playlist arrives.
        assertEquals("com.brametix.ringtonesmotorola.Audio431502_PlaylistManager",
            shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(service.isStopped());

        final Playlist loaded = screenPlaylist();
        // onPlaylistLoaded is static and is called from a non-main thread, as the manager reports.
        // join waits for it, and idleFor(0) then drains the main looper so whatever the call
        // handed over has run.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(loaded);
            }
        });
        worker.start();
        worker.join();
        idleFor(0);

        assertTrue(service.isPlaying());
        // Identity check: the service keeps the very object it was given. Track 1 plays because
        // the PLAY intent named index 1.
        assertTrue(loaded == service.getPlaylist());
        assertEquals("Classic Rings 2", service.getNowPlayingText());
    }
}

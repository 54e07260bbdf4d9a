/*
 * Drives each audio screen through the same user jobs, with one test instance per screen name from
 * screens(). setUp creates a real AudioService and registers its binder for binding. It then
 * starts the screen from its launcher entry and idles the main looper. The helpers tap views and
 * pick options or row context menu entries. After each step, deliver() hands the service intents
 * the screen started to AudioService or SetRingtoneService, so results reach the service and the
 * screen in order. Screen resources are looked up under the screen name as a prefix. loadPlaylist
 * swaps the list through the screen's own PlaylistManager, and stream() starts loopback servers
 * that stopServers shuts after each test.
 */
package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of an audio screen, through the screen as the program joins it: started from its
 * launcher entry with the real AudioService bound, driven by taps, menus and the context menu of
 * its rows. Each screen that builds is listed in {@link #screens()}; {@code -Dscreens=Audio431502,...}
 * picks some of them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Package prefix used to build screen class names, action strings and extra keys.
     */
    private static final String P = "com.brametix.ringtonesmotorola.";

    /** Context menu groups, the same in every screen. */
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    /**
     * Each name becomes a one-element parameter array, and {0} makes it the test's display name.
     * With -Dscreens set, the value is trimmed and split on commas with optional spaces around
     * them. retainAll then keeps only listed screens, so an unknown name in the property is
     * ignored, and an empty or blank property keeps them all.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<String> screens = new ArrayList<String>(Arrays.asList(
            "Audio431502", "Audio431503", "Audio431505", "Audio431507", "Audio431509", "Audio431511", "Audio431513", "Audio431514", "Audio431516", "Audio431517", "Audio431519"));
        String picked = System.getProperty("screens");
        if (picked != null && !picked.trim().isEmpty()) {
            screens.retainAll(Arrays.asList(picked.trim().split("\\s*,\\s*")));
        }
        List<Object[]> parameters = new ArrayList<Object[]>();
        for (String screen : screens) {
            parameters.add(new Object[] {screen});
        }
        return parameters;
    }

    private final String screen;
    private Application app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private volatile String userAgent;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // every track lasts 10 s; tasks run their background part at once
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Tasks run their background part at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // row() matches rows against these titles until loadPlaylist replaces them.
        titles = app.getResources().getStringArray(arrayId("track_titles"));

        Intent bind = new Intent(app, AudioService.class);
        // The service is created once per test. Registering its binder for the AudioService
        // component means that when the screen binds, it talks to this same instance, the one the
        // assertions read.
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));

        // the screen's launcher entry, as the home screen starts it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Keeps the launcher entry whose class is this screen. Dropping the package leaves an
        // intent aimed at the class alone. If no entry matches, start stays null and the assert
        // below fails with the screen's name.
        Intent start = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(P + screen)) {
                start = new Intent(launcher).setClassName(app, info.activityInfo.name).setPackage(null);
            }
        }
        assertNotNull(screen + " has no launcher entry", start);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(P + screen);
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(cls, start).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    // Helpers

    private int arrayId(String name) {
        // Resource names are the screen name, an underscore and the given name, e.g.
        // Audio431502_track_titles. getIdentifier returns 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to their services: AudioService and SetRingtoneService. */
    private void deliver() {
        Intent intent;
        // Drains the started-service queue. Intents for other services are taken off the queue and
        // dropped. Idling after each intent lets its posted work finish, and that work may start
        // more intents, which the same loop then picks up.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row view of the track at index, as the list shows it. */
    private View row(int index) {
        // The recycler's first child is a group holding the row views. A row matches when its text
        // equals the title, and with duplicate titles the first match wins.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(titles[index])) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + titles[index]);
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void contextMenu(int index, int group) {
        // Builds the context menu the way a long-press would, then selects the first entry in the
        // group. Idling before deliver() lets the screen's posted work start its service intents
        // first.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                idle();
                deliver();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    private void playRow(int index) {
        row(index).performClick();
        deliver();
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The retriever's name for the screen's asset track at index: it sees a descriptor and an offset. */
    private DataSource asset(int index) throws IOException {
        // The asset folder is the screen name, a fixed prefix and the screen name without its
        // first five characters. For Audio431502 that suffix is 431502.
        String folder = screen + "/playlist_858441_417767_" + screen.substring(5);
        String file = app.getResources().getStringArray(arrayId("track_files"))[index];
        try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + file)) {
            // The retriever sees an asset through its descriptor. This transform turns a
            // descriptor into "asset@" plus its offset, so the key built here from the same file's
            // start offset matches the one the screen's read produces.
            DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    /**
     * Makes these tracks the screen's list, saved and loaded through its PlaylistManager; row()
     * then finds them by these titles.
     */
    private void loadPlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // Uses the same id and asset folder as the screen's own list, so the saved file stands in
        // for it.
        Playlist saved = new Playlist.PlaylistExpander(P + screen, screen + "/playlist_858441_417767_" + screen.substring(5))
            .expand(files, titles, descriptions, types).build();
        new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");

        Intent load = new Intent(P + screen + ".PlaylistManager.action.LOAD");
        load.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        @SuppressWarnings("unchecked")
        Class<? extends android.app.IntentService> manager =
            (Class<? extends android.app.IntentService>) Class.forName(P + screen + "_PlaylistManager");
        // Runs the screen's PlaylistManager IntentService directly. Idling afterwards lets what it
        // sends reach the screen.
        Robolectric.buildIntentService(manager, load.setClassName(app, manager.getName())).create().handleIntent();
        idle();
        // row() must match the new titles from here on.
        this.titles = titles;
    }

    /** A loopback stream server that counts its requests: its status page, or 404 when page is null. */
    private String stream(final String page, final AtomicInteger requests) throws IOException {
        // Port 0 picks a free port. Each request bumps the counter and records its User-Agent. A
        // null page is answered with 404 and length -1, which sends no body, so the empty write
        // adds nothing.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        servers.add(server);
        // The "/" context handles every path, so /stream reaches the handler.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Closes the track info dialog (2) with OK. Robolectric prepares a managed dialog only when it
     * creates it, so it is removed too: the next showDialog prepares it again, as Android does.
     */
    private void closeTrackInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        activity.removeDialog(2);
        idle();
    }

    /** The text of a view in the dialog shown last, which must be showing. */
    private static String dialogText(int id) {
        // getLatestDialog returns the last dialog created, which can be a closed one, hence the
        // isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // The jobs

    @Test
    public void tappedRowPlaysThatTrackWithTitleAndTimes() {
        // The media info provider makes every track 10000 ms long. Idling for 2100 ms moves the
        // clock so the current time reads 0:02, and the seek bar is expected within 500 ms of
        // 2000.
        playRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 500);

        // the notification reopens the playing screen
        Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + screen, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    /** Opened again from its launcher entry, the screen leaves the track that plays alone. */
    @Test
    public void freshStartLeavesTheTrackPlaying() {
        playRow(1);

        // Destroys the screen completely and starts a new one with the same launcher intent, as
        // the home screen would.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), controller.getIntent()).setup();
        activity = controller.get();
        idle();
        deliver();

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
    }

    @Test
    public void missingTrackLeavesItsErrorInTheTitle() throws Exception {
        // missing.ogg is not among the assets, so the player cannot open it. The service ends
        // stopped and the title shows the error string.
        loadPlaylist(new String[] {"missing.ogg"}, new String[] {"Lost"}, new String[] {"Not there"}, new String[] {"asset"});

        playRow(0);

        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_unable_to_play_track), text(R.id.track_title));
    }

    @Test
    public void pauseThenPlayResumes() {
        playRow(0);
        // After 3000 ms of play, a position of at least 3000 after play shows that playback
        // resumed rather than restarted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.play);

        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 3000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    /** The time of a paused track blinks, also with its track info open. */
    @Test
    public void pausedTimeBlinksWithTrackInfoOpen() {
        playRow(0);
        click(R.id.pause);
        contextMenu(0, TRACK_INFO);

        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 500 ms later, the paused time's visibility must have flipped from what it was.
        assertEquals(before == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        playRow(0);

        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));

        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePlayer() {
        playRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // fromUser true stands for a drag by the user to 6000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        idle();

        assertEquals(6000, service.getCurrentPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsThePlayer() {
        playRow(0);

        menu(R.id.stop);

        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatComeBackAfterRecreate() {
        // The test expects one tap on each indicator to give shuffle on and repeat single.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);

        controller.recreate();
        activity = controller.get();
        idle();
        // A fresh options menu, created and prepared after the recreation, shows the modes the
        // screen restored.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackWithNoneSaysSo() {
        // Nothing has played yet, so the screen has no current track to go to.
        menu(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTags() throws IOException {
        // The tags are registered under the key the screen's read of asset 0 will produce.
        DataSource track = asset(0);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        contextMenu(0, TRACK_INFO);

        assertEquals(titles[0], dialogText(R.id.title_text));
        assertEquals("Tone Maker", dialogText(R.id.artist_text));
        assertEquals("Tones", dialogText(R.id.album_text));
        assertEquals("2019", dialogText(R.id.year_text));
        assertEquals(app.getResources().getStringArray(arrayId("track_descriptions"))[0], dialogText(R.id.description_text));
    }

    /** An asset that can't be opened, and one whose tags can't be read, show their title and description only. */
    @Test
    public void trackInfoWithoutTagsShowsTitleAndDescription() throws Exception {
        // Reading asset 0's tags throws. The new list puts missing.ogg, which cannot be opened, on
        // row 0 and asset 0's file on row 1.
        ShadowMediaMetadataRetriever.addException(asset(0), new IllegalArgumentException("unreadable"));
        String[] descriptions = {"Not there", "No tags"};
        loadPlaylist(new String[] {"missing.ogg", app.getResources().getStringArray(arrayId("track_files"))[0]},
            new String[] {"Lost", "Untagged"}, descriptions, new String[] {"asset", "asset"});

        for (int i = 0; i < 2; i++) {
            contextMenu(i, TRACK_INFO);

            assertEquals(titles[i], dialogText(R.id.title_text));
            assertEquals(descriptions[i], dialogText(R.id.description_text));
            // Without tags, the artist line is hidden.
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.artist_text).getVisibility());
            closeTrackInfo();
        }
    }

    /** A stream shows its status page; one without a page shows title and description and is not fetched again. */
    @Test
    public void streamTrackInfoShowsItsStatusPage() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // The test expects this page to give 12 and 9 to the current listeners text, 30 peak, 100
        // max and bitrate 128. The rest, "Band - Song, live", is appended to the title after a
        // blank line.
        loadPlaylist(new String[] {stream("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>", requests),
            stream(null, requests)}, new String[] {"Radio", "Quiet radio"}, new String[] {"Live", "No page"},
            new String[] {"stream", "stream"});

        contextMenu(0, TRACK_INFO);
        assertEquals("Radio\n\nBand - Song, live", dialogText(R.id.title_text));
        // The stream page is requested with a browser-like User-Agent.
        assertTrue(userAgent, userAgent.startsWith("Mozilla/"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_peak_listeners, 30)));
        assertTrue(status, status.contains(app.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(status, status.endsWith(app.getString(R.string.metadata_bitrate, 128)));

        // Row 1 is opened twice, yet the count stays at 2, one request per stream. The stream that
        // answered 404 is not fetched again.
        for (int i = 0; i < 2; i++) {
            closeTrackInfo();
            contextMenu(1, TRACK_INFO);
            assertEquals("Quiet radio", dialogText(R.id.title_text));
            assertEquals("No page", dialogText(R.id.description_text));
        }
        assertEquals(2, requests.get());
    }

    @Test
    public void trackInfoWithNothingToReadShowsToast() {
        // the progress dialog with no track picked, as after a recreation that lost it
        activity.showDialog(3);
        idle();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenSetsTheDefault() {
        // Storage is mounted and the storage permission granted, but writing settings is denied,
        // so the screen must first ask for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);

        contextMenu(0, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The screen asks for ACTION_MANAGE_WRITE_SETTINGS with a result. The grant is switched on
        // before the result returns, as if the user allowed it, and the ringtone is then set.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        deliver();

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void notificationAndAlarmSetTheDefault() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);

        contextMenu(0, NOTIFICATION);
        contextMenu(1, ALARM);

        // each default is a media entry of the track, marked as its kind
        int[] types = {RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] kinds = {MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor cursor = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.TITLE, kinds[i]}, null, null, null)) {
                // Each default must point to a media row with the track's title and its kind flag
                // set to "1".
                assertTrue(kinds[i], cursor.moveToFirst());
                assertEquals(titles[i], cursor.getString(0));
                assertEquals(kinds[i], "1", cursor.getString(1));
            }
        }
        // The last toast comes from the alarm set from track 1.
        assertEquals(app.getString(R.string.ringtone_set, titles[1], app.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrack() {
        // Share is tried twice: from a row's context menu, and from the options menu for the track
        // that is playing.
        contextMenu(1, SHARE);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

        playRow(0);
        menu(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
    }

    @Test
    public void playlistManagerBroadcastReachesTheScreen() throws Exception {
        // a saved playlist of the screen's second track only
        String second = titles[1];
        // The saved list holds only track 1, reusing its file, description and type from the
        // screen's arrays. Once loaded, the adapter must count one row showing that title.
        loadPlaylist(new String[] {app.getResources().getStringArray(arrayId("track_files"))[1]}, new String[] {second},
            new String[] {app.getResources().getStringArray(arrayId("track_descriptions"))[1]},
            new String[] {app.getResources().getStringArray(arrayId("track_types"))[1]});

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(second, ((TextView) row(0)).getText().toString());
    }
}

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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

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

    private static final String P = "com.brametix.ringtonesmotorola.";

    /** Context menu groups, the same in every screen. */
    private static final int TRACK_INFO = 6, RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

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

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // every track lasts 10 s; tasks run their background part at once
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        titles = app.getResources().getStringArray(arrayId("track_titles"));

        Intent bind = new Intent(app, AudioService.class);
        service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));

        // the screen's launcher entry, as the home screen starts it
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent start = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.equals(P + screen)) {
                start = new Intent(launcher).setClassName(app, info.activityInfo.name).setPackage(null);
            }
        }
        assertNotNull(screen + " has no launcher entry", start);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(P + screen);
        controller = Robolectric.buildActivity(cls, start).setup();
        activity = controller.get();
        idle();
    }

    // Helpers

    private int arrayId(String name) {
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the screen started to their services: AudioService and SetRingtoneService. */
    private void deliver() {
        Intent intent;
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

    // The jobs

    @Test
    public void tappedRowPlaysThatTrackWithTitleAndTimes() {
        playRow(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));

        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 500);
    }

    @Test
    public void pauseThenPlayResumes() {
        playRow(0);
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
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);

        controller.recreate();
        activity = controller.get();
        idle();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);

        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void goToCurrentTrackWithNoneSaysSo() {
        menu(R.id.goto_current_track);

        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheTags() throws IOException {
        String folder = screen + "/playlist_858441_417767_" + screen.substring(5);
        String file = app.getResources().getStringArray(arrayId("track_files"))[0];
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd(folder + "/" + file)) {
            offset = fd.getStartOffset();
        }
        // the retriever sees the asset as a descriptor and an offset: name it by the offset
        DataSource.setFileDescriptorTransform((fd, fdOffset) -> "asset@" + fdOffset);
        DataSource track = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        contextMenu(0, TRACK_INFO);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Tone Maker", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Tones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2019", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(app.getResources().getStringArray(arrayId("track_descriptions"))[0],
            ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(false);

        contextMenu(0, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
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

        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheTrack() {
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
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + screen,
            screen + "/playlist_858441_417767_" + screen.substring(5));
        String[] files = app.getResources().getStringArray(arrayId("track_files"));
        String[] descriptions = app.getResources().getStringArray(arrayId("track_descriptions"));
        String[] types = app.getResources().getStringArray(arrayId("track_types"));
        Playlist saved = expander.expand(new String[] {files[1]}, new String[] {titles[1]},
            new String[] {descriptions[1]}, new String[] {types[1]}).build();
        new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");

        Intent load = new Intent(P + screen + ".PlaylistManager.action.LOAD");
        load.putExtra(P + "PlaylistManager.extra.FILENAME", screen + "_playlist.json");
        load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        @SuppressWarnings("unchecked")
        Class<? extends android.app.IntentService> manager =
            (Class<? extends android.app.IntentService>) Class.forName(P + screen + "_PlaylistManager");
        Robolectric.buildIntentService(manager, load.setClassName(app, manager.getName())).create().handleIntent();
        idle();

        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(1, recycler.getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1)).getText().toString());
    }
}

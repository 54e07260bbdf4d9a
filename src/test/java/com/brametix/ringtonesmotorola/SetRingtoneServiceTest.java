/*
 * Drives SetRingtoneService like a screen would: setSound puts an AudioItem, a fixed folder and a
 * RingtoneManager type into the intent, runs the service on the test thread, then idles the main
 * looper so the local broadcasts land in received. defaultSound reads a column of whatever
 * RingtoneManager now reports as the default for a type. One test seeds the static audio cache so
 * a remote URL maps to a local temp file; the other passes a missing asset and expects only an
 * ERROR broadcast.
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
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts SetRingtoneService with the intent Audio431502 sends and listens on the local broadcast
 * bus with the screen's own filter.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's extra keys and broadcast actions; for example, P + "ERROR" is
     * the action of a failed set.
     */
    private static final String P = "com.brametix.ringtonesmotorola.SetRingtoneService.";
    private static final String FOLDER = "Audio431502/playlist_858441_417767_431502";

    /**
     * Actions in the order they were delivered, so index 0 is the first broadcast the service
     * sent.
     */
    private final List<String> received = new ArrayList<String>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent.getAction());
        }
    };
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Without this the receiver stays registered and would also record broadcasts from a later
        // test that gets the same bus.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work right away on the test thread, so the intent has
        // been processed when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // The local bus posts each delivery to the main looper instead of calling receivers at
        // once, so received stays empty until idle() runs those posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A MediaStore column of the default sound of the type, null when there is none. */
    private String defaultSound(int type, String column) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // No default of this type has been set, which the failure test reads as the default being
        // left alone.
        if (uri == null) {
            return null;
        }
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            // A query that matches no row makes moveToFirst false, which also yields null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void downloadedRemoteFileIsCopiedFromTheCache() throws IOException {
        String uri = "http://127.0.0.1/bell.ogg";
        File download = File.createTempFile("bell", ".ogg");
        download.deleteOnExit();
        Files.write(download.toPath(), new byte[] {1, 2, 3});
        // Marks the URL as already downloaded to the three-byte temp file, so the service finds a
        // cached copy and has no need to reach 127.0.0.1.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.setPath(uri, download.getAbsolutePath());
        cacheMap.setFlag(uri, true);
        AudioCacheService.putCacheMap("audio_cache.dat", cacheMap);
        try {
            setSound(new AudioItem(uri, "Bell", "", AudioItem.TrackType.FILE), RingtoneManager.TYPE_NOTIFICATION);
        } finally {
            // The cache map is static, so it is cleared even when the service throws, keeping it
            // out of later tests.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }

        // The new notification default carries the item's name as its MediaStore title.
        assertEquals("Bell", defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.MediaColumns.TITLE));
        assertEquals(P + "RINGTONE_SET", received.get(0));
    }

    @Test
    public void unreadableTrackGivesErrorAndKeepsTheDefault() {
        setSound(new AudioItem("missing.ogg", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        // Exactly one broadcast was sent, so a failure sends no RINGTONE_SET alongside the ERROR.
        assertEquals(1, received.size());
        assertEquals(P + "ERROR", received.get(0));
        assertEquals("Unable to set Missing as the ringtone.", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.MediaColumns.TITLE));
    }
}

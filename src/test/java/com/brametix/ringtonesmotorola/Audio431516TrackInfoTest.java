package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio431516 unpacks the tags itself in its own tag callback; the shared screen test only reads
 * tracks whose tags can be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431516TrackInfoTest {

    /** A track whose tags can't be read still shows its title and description. */
    @Test
    public void unreadableTagsShowTitleAndDescription() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        String file = app.getResources().getStringArray(R.array.Audio431516_track_files)[0];
        long offset;
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio431516/playlist_858441_417767_431516/" + file)) {
            offset = fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, fdOffset) -> "asset@" + fdOffset);
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + offset),
            new IllegalArgumentException("unreadable"));
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Activity activity = Robolectric.buildActivity(Audio431516.class).setup().get();

        RoboMenuItem trackInfo = new RoboMenuItem(0);
        trackInfo.setGroupId(6);
        activity.onContextItemSelected(trackInfo);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getResources().getStringArray(R.array.Audio431516_track_titles)[0],
            ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(app.getResources().getStringArray(R.array.Audio431516_track_descriptions)[0],
            ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}

package com.brametix.ringtonesmotorola;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.internal.view.menu.MenuBuilder;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Screen 14 shows track info through its own callback files (Audio431514$17 and $18), which end
 * as the screen's showTrackInfo does and leave the rest of the screen alone.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio431514TrackInfoTest {

    /** Track info opened while a track is paused leaves its time blinking. */
    @Test
    public void trackInfoKeepsThePausedTimeBlinking() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, AudioService.class);
        AudioService service = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), service.onBind(bind));
        Audio431514 activity = Robolectric.buildActivity(Audio431514.class).setup().get();
        idle();

        activity.onTrackClick(0);
        deliver(app, service);
        activity.findViewById(R.id.pause).performClick();
        deliver(app, service);
        assertTrue(service.isPaused());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onContextItemSelected(menu.add(6, 0, 0, R.string.audio_context_menu_track_info));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        View time = activity.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(before == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, time.getVisibility());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(Application app, AudioService service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }
}

/*
 * On a failed lookup, removes dialog 3 and shows unable_to_get_track_info as a long toast on the
 * Audio431511 screen, without touching any track-info field.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431511_ToastTask
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;

    Audio431511_ToastTask(com.brametix.ringtonesmotorola.Audio431511 audio431511)
    {
        activity = audio431511;
    }
}

/*
 * On a failed lookup, removes dialog 3 and shows unable_to_get_track_info as a long toast on the
 * Audio431514 screen.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431514_ToastTask implements Runnable {

    final Audio431514 activity;

    Audio431514_ToastTask(Audio431514 audio431514) {
        activity = audio431514;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

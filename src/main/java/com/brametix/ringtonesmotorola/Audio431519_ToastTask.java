/*
 * Runnable for the failure path: removes dialog 3 from the Audio431519 screen and shows a long
 * toast that track info could not be fetched.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431519_ToastTask
implements Runnable {
    final Audio431519 owner;

    Audio431519_ToastTask(Audio431519 audio431519) {
        this.owner = audio431519;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

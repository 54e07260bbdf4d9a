/*
 * On a failed lookup, removes dialog 3 and shows unable_to_get_track_info as a long toast on the
 * Audio431503 screen.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431503_ToastTask implements Runnable {
    final Audio431503 owner;

    Audio431503_ToastTask(Audio431503 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * A Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431517_ToastTask implements Runnable {
    final Audio431517 audio;

    Audio431517_ToastTask(Audio431517 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
}

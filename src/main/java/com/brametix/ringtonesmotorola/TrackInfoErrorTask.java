/*
 * Closes dialog 3 on the owning Audio431507 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

    final class TrackInfoErrorTask implements Runnable {
        final Audio431507 outer;

        TrackInfoErrorTask(Audio431507 owner) {
            this.outer = owner;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

package com.brametix.ringtonesmotorola;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info couldn't be loaded.
 *
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio431513 activity;

    /**
     * Instantiate a new runnable.
     */
    TrackInfoErrorRunnable(final Audio431513 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 before the message appears; the track info dialog is not opened.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

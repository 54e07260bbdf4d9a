package com.brametix.ringtonesmotorola;

import android.widget.Toast;

/**
 * An error Runnable for Audio431505 that displays an error message.
 */
final class TrackInfoErrorRunnable implements Runnable {

    final Audio431505 outer;

    /**
     * Constructor takes only an activity to display on.
     *
     * @param outer The activity to run on.
     */
    TrackInfoErrorRunnable(Audio431505 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // There is no item, so there is no request to clear; only the pending dialog is removed.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}

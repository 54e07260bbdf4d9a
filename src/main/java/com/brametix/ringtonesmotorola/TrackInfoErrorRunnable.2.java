package com.brametix.ringtonesmotorola;

import android.widget.Toast;

/**
* Reports that the track info could not be fetched.
*/
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio431508 outer ;

    TrackInfoErrorRunnable(Audio431508 outer)
    {
        this.outer = outer ;
    }

    @Override
    public final void run()
    {
        // Remove the search dialog.
        outer.removeDialog(3) ;

        // Indicate error.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show() ;
    }
}

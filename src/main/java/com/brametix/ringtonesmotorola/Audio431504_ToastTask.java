/*
 * On a failed lookup, removes dialog 3 and shows unable_to_get_track_info as a toast on the
 * Audio431504 screen.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431504_ToastTask
  implements Runnable
{
  final Audio431504 outer;

  Audio431504_ToastTask (Audio431504 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run ()
  {
    this.outer.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info,
      1).show();
  }
}

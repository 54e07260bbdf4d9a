/*
 * On a failed lookup, removes dialog 3 and shows unable_to_get_track_info as a long toast on the
 * Audio431510 screen.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431510_ToastTask implements Runnable {
   final Audio431510 owner;
   
   Audio431510_ToastTask(Audio431510 activity) {
      super();
      this.owner = activity;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

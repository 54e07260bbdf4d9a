package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431510_ToastTask implements Runnable {
   final Audio431510 this$0;
   
   Audio431510_ToastTask(Audio431510 activity) {
      super();
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The third argument 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}

package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431519_ToastTask
implements Runnable {
    final /* synthetic */ Audio431519 this$0;

    Audio431519_ToastTask(Audio431519 audio431519) {
        this.this$0 = audio431519;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

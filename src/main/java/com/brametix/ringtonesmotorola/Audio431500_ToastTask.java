/*
 * On a failed track-info lookup, removes dialog 3 and shows unable_to_get_track_info as a long
 * toast on the Audio431500 screen.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431500_ToastTask implements Runnable
{
final Audio431500 audio;

     Audio431500_ToastTask(Audio431500 audio)
     {
          super();

          this.audio = audio;
          return;
     }

     @Override
     public final void run()
     {
          this.audio.removeDialog(3);
          Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          return;
     }
}

/*
 * Runnable for the failure path: closes the Audio431516 progress dialog and shows a long toast
 * that track info could not be fetched.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class Audio431516_ToastTask implements Runnable {
	final Audio431516 audio;
    Audio431516_ToastTask(Audio431516 player) {
    	this.audio = player;
    	
    }
    
    @Override
    public final void run() {
    	// 3: progress dialog
    	audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

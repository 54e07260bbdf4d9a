/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the owner.
 */
package com.brametix.ringtonesmotorola;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  private final Audio431509 owner;
  
  TrackInfoErrorRunnable(Audio431509 owner)
  {
    this.owner = owner;
  }

  @Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

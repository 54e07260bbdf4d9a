/*
 * Fills the owner's track-info fields from the item's title and description alone, sets artist,
 * album, year and shoutcast to empty strings, then refreshes the fields, closes dialog 3 and the
 * loading dialog, and shows dialog 2.
 */
package com.brametix.ringtonesmotorola;

final class ResetTrackInfoRunnable implements Runnable
{
  private final Audio431509 owner;
  private final AudioItem item;
  
  ResetTrackInfoRunnable(Audio431509 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
		owner.removeDialog(3);
		owner.hideLoadingDialog();
		owner.resetTrackInfoViews();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;

		owner.updateTrackInfoFields();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
  }
}

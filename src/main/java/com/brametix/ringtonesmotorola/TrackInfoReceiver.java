/*
 * Receives a track-info lookup result and copies artist, album and year into the owner, with the
 * item's own title and description, then refreshes the fields and views and shows dialog 2.
 */
package com.brametix.ringtonesmotorola;

final class TrackInfoReceiver implements TrackInfoCallback
{
  private final Audio431509 owner;
  private final AudioItem item;
  
  TrackInfoReceiver(Audio431509 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.hideLoadingDialog();
		owner.trackTitle = item.title;
		// A null trackInfo is treated as a lookup with no data: artist, album and year become
		// empty strings, so the title and description still display.
		if (trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		
		owner.trackShoutcast = "";
		owner.trackDescription = this.item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
	  owner.resetTrackInfoViews();
		owner.showDialog(2);
	}
}

/*
 * Receives the track info lookup for one item, closes the progress dialog, and fills the
 * Audio431516 track-info fields from the item and the result before parsing them and showing the
 * track info dialog.
 */
package com.brametix.ringtonesmotorola;

final class Audio431516_TrackInfoCallback implements TrackInfoCallback {
	final Audio431516 audio;
	final AudioItem item;
    Audio431516_TrackInfoCallback(Audio431516 player, AudioItem item) {
    	this.audio = player;
    	this.item = item;
    	
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// 3: progress dialog
    	audio.removeDialog(3);
    	audio.maybeShowInterstitial();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog: artist, album and year become empty strings, so
		// none keeps a value from an earlier track.
		if (null != trackInfo) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		audio.parseTrackInfo();

		audio.showingTrackInfo = true;
		audio.maybeShowBannerAdView();
		// 2: track info dialog
		audio.showDialog(2);
    }
}

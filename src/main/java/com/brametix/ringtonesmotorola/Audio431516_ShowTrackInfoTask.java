/*
 * Runnable that fills the Audio431516 track-info fields from the item alone, with artist, album,
 * year and shoutcast blank, then parses them and opens the track info dialog.
 */
package com.brametix.ringtonesmotorola;

final class Audio431516_ShowTrackInfoTask implements Runnable {
	final Audio431516 audio;
	final AudioItem item;
    Audio431516_ShowTrackInfoTask(Audio431516 player, AudioItem item) {
    	this.audio = player;
    	this.item = item;
    	
    }
    
    @Override
    public final void run() {
		// 3: progress dialog
		audio.removeDialog(3);
		audio.maybeShowInterstitial();
		audio.maybeShowBannerAdView();
		audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		// Called after every field is assigned, so none still holds a value from an earlier track
		// when it runs.
		audio.parseTrackInfo();

		audio.showingTrackInfo = true;
		// 2: track info dialog
		audio.showDialog(2);
    }
}

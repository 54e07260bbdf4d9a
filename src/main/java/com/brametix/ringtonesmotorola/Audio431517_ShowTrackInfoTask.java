/*
 * A Runnable that closes dialog 3 and opens dialog 2, filling the track info with only the item's
 * title and description and clearing artist, album, year and Shoutcast text.
 */
package com.brametix.ringtonesmotorola;

final class Audio431517_ShowTrackInfoTask implements Runnable {
    final Audio431517 audio;
    final AudioItem item;
    
    Audio431517_ShowTrackInfoTask(Audio431517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.savePlaybackState();
        // Each field is reset here so nothing left from an earlier track reaches dialog 2.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

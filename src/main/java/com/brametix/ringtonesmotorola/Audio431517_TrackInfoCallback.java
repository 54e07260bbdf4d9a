/*
 * Receives track info for one item, closes dialog 3, fills the track info fields, saves playback
 * state and opens dialog 2. It fills in artist, album and year only when info arrives and always
 * clears the Shoutcast text.
 */
package com.brametix.ringtonesmotorola;

final class Audio431517_TrackInfoCallback implements TrackInfoCallback {
    final Audio431517 audio;
    final AudioItem item;
    
    Audio431517_TrackInfoCallback(Audio431517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.stopBlinking();

        // Store the metadata and show it to the user
        audio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year left blank instead
        // of keeping values from an earlier track.
        if (trackInfo != null) {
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
        audio.refreshAdapter();
        audio.showingTrackInfo = true;
        audio.savePlaybackState();
        audio.showDialog(2);
    }
}

/*
 * Fills Audio431502's track fields from the tags a lookup returned and opens dialog 2. Dialog 3 is
 * removed and the title blink stopped first; the refresh animation starts only after the fields
 * are set and refreshed.
 */
package com.brametix.ringtonesmotorola;

final class Audio431502_TrackInfoCallback implements TrackInfoCallback {
    final Audio431502 owner;
    final AudioItem item;

    Audio431502_TrackInfoCallback(Audio431502 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.trackInfoTitle = this.item.title;
        // With a null result, artist, album and year become empty strings. Title and description
        // come from the item in both cases.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.startRefreshAnimation();
        this.owner.showDialog(2);
    }
}

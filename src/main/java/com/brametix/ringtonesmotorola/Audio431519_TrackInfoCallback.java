/*
 * Handles a track info result for one item on an Audio431519 screen: removes dialog 3, takes title
 * and description from the item and artist, album and genre from the result, then runs the access
 * methods and shows dialog 2.
 */
package com.brametix.ringtonesmotorola;

final class Audio431519_TrackInfoCallback
implements TrackInfoCallback {
    final Audio431519 owner;
    final AudioItem item;

    Audio431519_TrackInfoCallback(Audio431519 audio431519, AudioItem audioItem) {
        this.owner = audio431519;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio431519.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // With a null result the three fields become empty strings, so none keeps a value from an
        // earlier track; infoComment is blanked either way.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        Audio431519.access$5100(this.owner);
        this.owner.infoDialogOpen = true;
        // Here access$5500 runs after infoDialogOpen is set, whereas the show-info task calls it
        // before the fields are assigned.
        Audio431519.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}

/*
 * Receives a track-info lookup result for one item, clears the owner's record of the pending
 * lookup, fills the owner's track-info fields, and replaces dialog 3 with dialog 2.
 */
package com.brametix.ringtonesmotorola;

    final class TrackInfoLoadCallback implements TrackInfoCallback {
       final Audio431507 outer;
       final AudioItem item;

       TrackInfoLoadCallback(Audio431507 owner, AudioItem item) {
           this.outer = owner;
           this.item = item;
       }

        @Override
        public final void onTrackInfo(TrackInfo albumArt) {
            this.outer.removeDialog(3);
            // Clearing trackInfoTask and pendingTrackItem marks the lookup as finished on the
            // owner.
            outer.trackInfoTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = item.title;
            // A null result still opens the dialog, with artist, album and year left empty.
            if (albumArt != null) {
                outer.trackInfoArtist = albumArt.artist;
                outer.trackInfoAlbum = albumArt.album;
                outer.trackInfoYear = albumArt.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

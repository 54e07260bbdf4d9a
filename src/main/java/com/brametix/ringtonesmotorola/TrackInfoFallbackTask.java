/*
 * Closes dialog 3 and opens dialog 2 on the owner, filled only from the item's own title and
 * description.
 */
package com.brametix.ringtonesmotorola;

    final class TrackInfoFallbackTask implements Runnable {
        final Audio431507 outer;
        final AudioItem item;

        TrackInfoFallbackTask(Audio431507 owner, AudioItem item) {
            this.outer = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            outer.trackInfoTitle = item.title;
            // The artist, album, year and Shoutcast fields are blanked so that values from an
            // earlier track don't show, and the scroll position resets to the top.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            this.outer.showDialog(2);
        }
    }

package com.brametix.ringtonesmotorola;

/**
 * A track information load listener that passes track information to an
 * activity.
 */
final class TrackInfoLoadListener implements TrackInfoCallback {

    final Audio431505 outer;
    final AudioItem item;

    /**
     * Constructor for passing arguments to listener.
     *
     * @param item The item to use in loading track information from the outer
     *             activity.
     */
    TrackInfoLoadListener(Audio431505 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both never appear together.
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        outer.trackInfoItem = null;

        // The title and description always come from the item; only artist, album and year come
        // from the loaded info.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // A null result still shows the dialog, with empty fields, instead of an error.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}

package com.brametix.ringtonesmotorola;

/**
 * A fallback Runnable for Audio431505 that shows the track information dialog
 * with only the item's own title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {

    final Audio431505 outer;
    final AudioItem item;

    /**
     * Constructor that takes an activity to display on.
     *
     * @param outer The activity to run on.
     * @param item  The AudioItem to use in getting track information.
     */
    TrackInfoFallbackRunnable(Audio431505 outer,
                              AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

}

/*
 * Replaces dialog 3 with dialog 2 on the activity, showing track info built only from the item:
 * its title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.brametix.ringtonesmotorola;

/**
 * Shows the track info dialog with only the item's own title and description.
 *
 */
final class TrackInfoFallbackRunnable implements Runnable {
    final Audio431513 activity;
    final AudioItem item;

    /**
     * Instantiate a new runnable.
     */
    TrackInfoFallbackRunnable(final Audio431513 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Binding comes after every field is assigned, so the views receive the values just set.
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

/*
 * Receives looked-up track info for one item and shows it on the activity: dialog 3 is removed,
 * the activity's fields are refilled from the item and the lookup result, the views are bound, and
 * dialog 2 is shown.
 */
package com.brametix.ringtonesmotorola;

/**
 * A callback that shows the loaded track info.
 *
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio431513 activity;
    final AudioItem item;

    /**
     * Instantiate a new callback.
     */
    TrackInfoLoadCallback(final Audio431513 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year left as empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.bindTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}

package com.brametix.ringtonesmotorola;

/**
 * Fills the track info fields from the lookup result and shows dialog 2. A null result leaves
 * artist, album and year empty instead of null; the lookup is ended and dialog 3 removed first.
 */
final class Audio431514_TrackInfoCallback implements com.brametix.ringtonesmotorola.TrackInfoCallback {

    final Audio431514 activity;
    final AudioItem item;

    Audio431514_TrackInfoCallback(Audio431514 audio431514, AudioItem audioitem) {
        activity = audio431514;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.brametix.ringtonesmotorola.TrackInfo trackinfo) {
        // trackInfoTask and pendingTrack are cleared before any dialog change, ending the lookup.
        activity.trackInfoTask = null;
        activity.pendingTrack = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        if (trackinfo != null) {
            // Tags are copied as given, so a null tag stays null.
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Cleared even when a result is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

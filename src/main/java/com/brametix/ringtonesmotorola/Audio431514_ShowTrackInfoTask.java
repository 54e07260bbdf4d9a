/*
 * Opens dialog 2 with only the item's title and description after removing dialog 3. Artist,
 * album, year and shoutcast are emptied and trackInfoScrollY is reset to 0.
 */
package com.brametix.ringtonesmotorola;

final class Audio431514_ShowTrackInfoTask implements Runnable {

    final Audio431514 activity;
    final AudioItem item;

    Audio431514_ShowTrackInfoTask(Audio431514 audio431514, AudioItem audioitem) {
        activity = audio431514;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Unlike Audio431514_TrackInfoCallback, this leaves trackInfoTask and pendingTrack as they
        // are.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

package com.brametix.ringtonesmotorola;

/**
 * Fills the track-info fields from the tags the lookup read and opens dialog 2. The lookup is
 * ended and dialog 3 removed first.
 */
final class Audio431511_TrackInfoCallback
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // trackInfoTask and pendingItem are cleared first, which marks the lookup as finished
        // before the dialog opens.
        activity.trackInfoTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the title and description only.
        if (info != null)
        {
            // Tags are copied as given, so a null tag stays null.
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll restarts at 0 for each result.
        activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511_TrackInfoCallback(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

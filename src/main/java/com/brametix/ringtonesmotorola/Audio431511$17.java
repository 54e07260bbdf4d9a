package com.brametix.ringtonesmotorola;

/**
 * Fills the track-info fields from the result of the lookup and opens dialog 2. Dialog 3 is
 * removed first.
 */
final class Audio431511$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio431511.access$5300(activity);
        activity.trackTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and genre, so the user
        // can fill them in.
        if (info != null)
        {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackGenre = info.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackFileName = item.fileName;
        Audio431511.access$5100(activity);
        // The ready flag is set before access$5500 runs and before the dialog is shown.
        activity.trackInfoReady = true;
        Audio431511.access$5500(activity);
        activity.showDialog(2);
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511$17(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

package com.brametix.ringtonesmotorola;

/**
 * Fallback used when no track info is available. It opens the same dialog with only the title and
 * file name filled in.
 */
final class Audio431511$18
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio431511.access$5300(activity);
        // Unlike $17, this calls access$5500 before the fields are filled and before the ready
        // flag is set.
        Audio431511.access$5500(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackFileName = item.fileName;
        Audio431511.access$5100(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511$18(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

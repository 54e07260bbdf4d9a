package com.brametix.ringtonesmotorola;

/**
 * Fallback used when no track info is available. It opens the same dialog with only the title and
 * description filled in.
 */
final class Audio431511_ShowTrackInfoTask
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Unlike the callback, this leaves trackInfoTask and pendingItem as they are.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // trackInfoScrollY starts at 0 for each dialog opened here.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511_ShowTrackInfoTask(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

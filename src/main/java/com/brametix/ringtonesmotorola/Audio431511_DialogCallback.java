package com.brametix.ringtonesmotorola;

/**
 * Dialog callback for a metadata dialog on an AudioItem.
 */
final class Audio431511_DialogCallback implements ShoutcastMetadataTask.DialogCallback
{

    @Override
    public final void onMetadata(ShoutcastMetadata result)
    {
        // Passes the item captured at construction, with the result as given.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String value, int result)
    {
        switch (result)
        {
        default:
            return;

        // Both of these error codes (-3 no status page, -1 server not reached) mark the stream URL
        // bad, so the next request does not go online. Any other code is ignored.
        case -3: 
        case -1: 
            // A later kept code overwrites lastBad7Html.
            activity.lastBad7Html = value;
            break;
        }
    }

    /**
     * Set once in the constructor, so each callback serves one activity and one item.
     */
    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511_DialogCallback(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

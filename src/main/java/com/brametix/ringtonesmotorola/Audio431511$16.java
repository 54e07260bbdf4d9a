package com.brametix.ringtonesmotorola;

/**
 * Dialog callback for a metadata dialog on an AudioItem.
 */
final class Audio431511$16 implements MetadataDialog.DialogCallback
{

    @Override
    public final void onChoice(ShoutcastMetadata result)
    {
        Audio431511.access$3300(activity, item, result);
    }

    @Override
    public final void onDialogResult(String value, int result)
    {
        switch (result)
        {
        default:
            return;

        // Both of these button codes keep the entered text. Any other code discards it.
        case -3: 
        case -1: 
            activity.dialogText = value;
            break;
        }
    }

    final com.brametix.ringtonesmotorola.Audio431511 activity;
    final AudioItem item;

    Audio431511$16(com.brametix.ringtonesmotorola.Audio431511 audio431511, AudioItem audioitem)
    {
        activity = audio431511;
        item = audioitem;
    }
}

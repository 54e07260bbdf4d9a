package com.brametix.ringtonesmotorola;

import android.app.AlertDialog;

/**
* Receives the result of the capture dialog for a track.
*/
final class TrackInfoDialogCallback implements CaptureDialog.DialogCallback
{
    final Audio431508 outer ;
    private final AudioItem item ;

    TrackInfoDialogCallback(Audio431508 outer, AudioItem item)
    {
        this.outer = outer ;
        this.item = item ;
    }

    /**
     * Called with the captured metadata of the track.
     */
    @Override
    public final void onResult(ShoutcastMetadata metadata)
    {
        Audio431508.onMetadataCaptured(outer, item, metadata) ;
    }

    @Override
    public final void onButton(String html, int which)
    {
        switch (which)
        {
            case AlertDialog.BUTTON_NEUTRAL:
            case AlertDialog.BUTTON_POSITIVE:
                // Only neutral and positive store the HTML; other buttons leave the last stored
                // value unchanged.
                outer.lastBadHtml = html ;
                break ;
        }
    }
}

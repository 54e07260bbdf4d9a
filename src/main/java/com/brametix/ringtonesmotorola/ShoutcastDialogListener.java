package com.brametix.ringtonesmotorola;

/**
 * A listener used by the Audio431505 activity for the stream lookup of an
 * item.
 */
final class ShoutcastDialogListener implements ShoutcastMetadataTask.DialogCallback {

    final Audio431505 outer;
    final AudioItem item;

    /**
     * Constructor for passing arguments to the listener.
     *
     * @param item The item the lookup was made for.
     */
    ShoutcastDialogListener(Audio431505 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadata(ShoutcastMetadata shoutcastTrack) {
        outer.showTrackInfo(item, shoutcastTrack);
    }

    @Override
    public void onError(String badStreamUrl, int badBitrate) {
        // Only the codes -3 and -1 mark the stream URL as bad.
        if (badBitrate == -3
                || badBitrate == -1) {
            outer.lastBadUrl = badStreamUrl;
        }
    }

}

/*
 * Forwards ShoutcastMetadata to Audio431514.showTrackInfo with the stored item. onError stores its
 * string in lastBadHtml.
 */
package com.brametix.ringtonesmotorola;

final class Audio431514_DialogCallback implements ShoutcastMetadataTask.DialogCallback {

    final Audio431514 activity;
    final AudioItem item;

    Audio431514_DialogCallback(Audio431514 audio431514, AudioItem audioitem) {
        activity = audio431514;
        item = audioitem;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String filename, int status) {
        // Only status -3 or -1 stores the string; any other status leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = filename;
        }
    }
}

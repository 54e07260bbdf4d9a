/*
 * Passes Shoutcast metadata for one item to the owning Audio431507's showTrackInfo, and on some
 * errors keeps the returned HTML on the owner.
 */
package com.brametix.ringtonesmotorola;

    final class TrackInfoDialogCallback implements ShoutcastMetadataTask.DialogCallback {
        final Audio431507 outer;
        final AudioItem item;

        TrackInfoDialogCallback(Audio431507 owner, AudioItem item) {
            this.outer = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(ShoutcastMetadata metadata) {
            outer.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes are ignored.
            if (errorCode == -3 || errorCode == -1)
                this.outer.lastBadHtml = html;
        }
    }

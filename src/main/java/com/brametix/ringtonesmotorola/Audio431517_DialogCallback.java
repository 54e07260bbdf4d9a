/*
 * Handles the result of a Shoutcast metadata fetch for one item: metadata is handed to
 * showTrackInfo, while an error only stores the response text for codes -1 and -3 and ignores
 * every other code.
 */
package com.brametix.ringtonesmotorola;

final class Audio431517_DialogCallback implements ShoutcastMetadataFetcher.DialogCallback {
    final Audio431517 audio;
    final AudioItem item;
 
    Audio431517_DialogCallback(Audio431517 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String lastHtml, int responseCode) {
        // Only these two error codes keep the response text
        if (responseCode == -3 || responseCode == -1) {
            audio.lastHtml = lastHtml;
        }
    }
    
}

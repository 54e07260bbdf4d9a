/*
 * Passes a RemoteInfoTask choice to Audio431503.showTrackInfo with the stored item. An error's
 * html is kept in lastBadHtml only for codes -3 and -1; other codes are ignored.
 */
package com.brametix.ringtonesmotorola;

final class Audio431503_DialogCallback implements RemoteInfoTask.DialogListener {
    final Audio431503 owner;
    final AudioItem item;

    Audio431503_DialogCallback(Audio431503 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onChoice(ChoiceResult choice) {
        this.owner.showTrackInfo(this.item, choice);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}

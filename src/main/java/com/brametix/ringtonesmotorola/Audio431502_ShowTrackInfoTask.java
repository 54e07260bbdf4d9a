/*
 * Opens dialog 2 for an item whose tags were not read. It removes dialog 3, stops the title blink
 * and starts the refresh animation, then fills the title and description from the item and leaves
 * the other fields empty.
 */
package com.brametix.ringtonesmotorola;

final class Audio431502_ShowTrackInfoTask implements Runnable {
    final Audio431502 owner;
    final AudioItem item;

    Audio431502_ShowTrackInfoTask(Audio431502 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.startRefreshAnimation();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}

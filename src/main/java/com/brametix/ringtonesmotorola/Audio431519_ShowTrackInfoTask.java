/*
 * Runnable that resets the Audio431519 info fields from the item alone, with artist, album, genre
 * and comment blank, then calls Audio431519.access$5100, marks the info dialog open and shows
 * dialog 2.
 */
package com.brametix.ringtonesmotorola;

final class Audio431519_ShowTrackInfoTask
implements Runnable {
    final Audio431519 owner;
    final AudioItem item;

    Audio431519_ShowTrackInfoTask(Audio431519 audio431519, AudioItem audioItem) {
        this.owner = audio431519;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio431519.access$5300(this.owner);
        Audio431519.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        // Called after every field is assigned, so none still holds an earlier track's value when
        // it runs.
        Audio431519.access$5100(this.owner);
        this.owner.infoDialogOpen = true;
        this.owner.showDialog(2);
    }
}

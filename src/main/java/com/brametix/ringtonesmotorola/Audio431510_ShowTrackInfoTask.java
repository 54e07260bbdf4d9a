/*
 * Opens dialog 2 for an item whose tags were not read. It removes dialog 3, runs access$5300 then
 * access$5500, and sets trackTitle and trackDescription from the item with the other fields empty.
 * It calls access$5100 before showing.
 */
package com.brametix.ringtonesmotorola;

final class Audio431510_ShowTrackInfoTask implements Runnable {
   final Audio431510 owner;
   final AudioItem item;
   
   Audio431510_ShowTrackInfoTask(Audio431510 activity, AudioItem item) {
      super();
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Audio431510.access$5300(this.owner);
      Audio431510.access$5500(this.owner);
      this.owner.trackTitle = this.item.title;
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
      this.owner.trackYear = "";
      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      Audio431510.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}

/*
 * Fills Audio431510's track fields from a lookup result and opens dialog 2. Dialog 3 is removed
 * and access$5300 runs first. access$5100 follows the field updates, and access$5500 runs right
 * before the dialog.
 */
package com.brametix.ringtonesmotorola;

final class Audio431510_TrackInfoCallback implements TrackInfoCallback {
   final Audio431510 owner;
   final AudioItem item;
   
   Audio431510_TrackInfoCallback(Audio431510 activity, AudioItem item) {
      super();
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.owner.removeDialog(3);
      Audio431510.access$5300(this.owner);
      this.owner.trackTitle = this.item.title;
      // A null result gives empty strings for artist, album and year. Title and description are
      // always taken from the item.
      if(info != null) {
         this.owner.trackArtist = info.artist;
         this.owner.trackAlbum = info.album;
         this.owner.trackYear = info.year;
      } else {
         this.owner.trackArtist = "";
         this.owner.trackAlbum = "";
         this.owner.trackYear = "";
      }

      this.owner.trackShoutcast = "";
      this.owner.trackDescription = this.item.description;
      Audio431510.access$5100(this.owner);
      this.owner.showingTrackInfo = true;
      Audio431510.access$5500(this.owner);
      this.owner.showDialog(2);
   }
}

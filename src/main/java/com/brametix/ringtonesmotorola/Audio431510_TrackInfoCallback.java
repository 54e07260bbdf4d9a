package com.brametix.ringtonesmotorola;

final class Audio431510_TrackInfoCallback implements TrackInfoCallback {
   final Audio431510 this$0;
   final AudioItem item;
   
   Audio431510_TrackInfoCallback(Audio431510 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Closes dialog 3 before filling the fields that dialog 2 shows.
      this.this$0.removeDialog(3);
      Audio431510.access$5300(this.this$0);
      this.this$0.trackTitle = this.item.title;
      // With no track info the artist, album and year are cleared so values from an earlier track
      // are not shown.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.item.description;
      Audio431510.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio431510.access$5500(this.this$0);
      // Shown only after showingTrackInfo is set and all fields are filled.
      this.this$0.showDialog(2);
   }
}

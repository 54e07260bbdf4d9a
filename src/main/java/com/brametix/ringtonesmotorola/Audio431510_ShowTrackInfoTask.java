package com.brametix.ringtonesmotorola;

final class Audio431510_ShowTrackInfoTask implements Runnable {
   final Audio431510 this$0;
   final AudioItem item;
   
   Audio431510_ShowTrackInfoTask(Audio431510 activity, AudioItem item) {
      super();
      this.this$0 = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Same result as a null TrackInfo, but access$5500 runs before the fields are set, not
      // after.
      this.this$0.removeDialog(3);
      Audio431510.access$5300(this.this$0);
      Audio431510.access$5500(this.this$0);
      this.this$0.trackTitle = this.item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.item.description;
      Audio431510.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      // Dialog 2 opens with only the title and description taken from the item.
      this.this$0.showDialog(2);
   }
}

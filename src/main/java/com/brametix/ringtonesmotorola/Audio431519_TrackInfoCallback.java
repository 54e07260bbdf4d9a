package com.brametix.ringtonesmotorola;

final class Audio431519_TrackInfoCallback
implements TrackInfoCallback {
    final /* synthetic */ Audio431519 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio431519_TrackInfoCallback(Audio431519 audio431519, AudioItem audioItem) {
        this.this$0 = audio431519;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the results.
        this.this$0.removeDialog(3);
        Audio431519.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio431519.access$5100(this.this$0);
        this.this$0.infoDialogOpen = true;
        Audio431519.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}

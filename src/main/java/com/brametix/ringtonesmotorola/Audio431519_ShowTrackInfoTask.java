package com.brametix.ringtonesmotorola;

final class Audio431519_ShowTrackInfoTask
implements Runnable {
    final /* synthetic */ Audio431519 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio431519_ShowTrackInfoTask(Audio431519 audio431519, AudioItem audioItem) {
        this.this$0 = audio431519;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio431519.access$5300(this.this$0);
        Audio431519.access$5500(this.this$0);
        // Fallback when no track info is available: shows the item's own title and description
        // with every other field empty.
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio431519.access$5100(this.this$0);
        this.this$0.infoDialogOpen = true;
        this.this$0.showDialog(2);
    }
}

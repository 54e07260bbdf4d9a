/*
 * Opens dialog 2 for an item whose tags were not read. It removes dialog 3, resets and refreshes
 * the screen, and sets the share name and link from the item with every tag and the message empty.
 */
package com.brametix.ringtonesmotorola;

final class Audio431500_ShowTrackInfoTask implements Runnable
{
final Audio431500 audio;
final AudioItem item;

     Audio431500_ShowTrackInfoTask(Audio431500 audio, final AudioItem item)
     {
          super();

          this.audio = audio;
          this.item = item;
          return;
     }

     @Override
     public final void run()
     {
          this.audio.removeDialog(3);
          Audio431500.resetTrackState(this.audio);
          Audio431500.refreshDisplay(this.audio);
          this.audio.shareName = this.item.name;
          this.audio.shareTitle = "";
          this.audio.shareArtist = "";
          this.audio.shareAlbum = "";
          this.audio.shareMessage = "";
          this.audio.shareLink = this.item.link;
          // The share data is applied first, and the ready flag is set after it, before dialog 2
          // is shown.
          Audio431500.applyTrackData(this.audio);
          this.audio.shareDataReady = true;
          this.audio.showDialog(2);
          return;
     }
}

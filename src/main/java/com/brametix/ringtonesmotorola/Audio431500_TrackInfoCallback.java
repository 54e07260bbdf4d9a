/*
 * Receives the tags read for an item. It removes dialog 3 and resets the track state, then fills
 * the share fields, applies them and marks them ready. It refreshes the display only after that,
 * then opens dialog 2.
 */
package com.brametix.ringtonesmotorola;

final class Audio431500_TrackInfoCallback implements TrackInfoCallback
{
final Audio431500 audio;
final AudioItem item;

     Audio431500_TrackInfoCallback(Audio431500 audio, final AudioItem item)
     {
          super();

          this.audio = audio;
          this.item = item;
          return;
     }

     @Override
     public final void onTrackInfo(TrackInfo trackInfo)
     {
          this.audio.removeDialog(3);
          Audio431500.resetTrackState(this.audio);
          Audio431500 activity = this.audio;


          AudioItem audioItem = this.item;
          activity.shareName = audioItem.name;
          // A null result leaves title, artist and album as empty strings rather than null, so
          // dialog 2 still opens with the item's name and link.
          if (trackInfo != null) {
               this.audio.shareTitle = trackInfo.title;
               this.audio.shareArtist = trackInfo.artist;
               this.audio.shareAlbum = trackInfo.album;
          }
          else {
               this.audio.shareTitle = "";
               this.audio.shareArtist = "";
               this.audio.shareAlbum = "";
          }
          this.audio.shareMessage = "";
          this.audio.shareLink = audioItem.link;
          Audio431500.applyTrackData(this.audio);
          this.audio.shareDataReady = true;
          Audio431500.refreshDisplay(this.audio);
          this.audio.showDialog(2);
          return;
     }
}

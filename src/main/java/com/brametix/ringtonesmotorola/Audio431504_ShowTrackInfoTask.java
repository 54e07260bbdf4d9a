/*
 * Opens dialog 2 for a track whose tags were not read. It removes dialog 3, runs access$5300 and
 * then access$5500, and fills title and description from the track with the other fields empty. It
 * runs access$5100 before showing.
 */
package com.brametix.ringtonesmotorola;

final class Audio431504_ShowTrackInfoTask
  implements Runnable
{
  final Audio431504 outer;
  final AudioItem track;

  Audio431504_ShowTrackInfoTask (Audio431504 activity, AudioItem currentTrack)
  {
    this.outer = activity;
    this.track = currentTrack;
  }

  @Override
  public final void run ()
  {
    this.outer.removeDialog(3);
    Audio431504.access$5300(this.outer);
    Audio431504.access$5500(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Audio431504.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}

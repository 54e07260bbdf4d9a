/*
 * Fills Audio431504's track fields from a lookup result and opens dialog 2. Dialog 3 is removed
 * and access$5300 runs first. access$5100 runs after the fields are set, and access$5500 runs just
 * before the dialog.
 */
package com.brametix.ringtonesmotorola;

final class Audio431504_TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio431504 outer;
  final AudioItem track;

  Audio431504_TrackInfoCallback (Audio431504 activity, AudioItem currentTrack)
  {
    this.outer = activity;
    this.track = currentTrack;
  }

  @Override
  public final void onTrackInfo (TrackInfo result)
  {
    this.outer.removeDialog(3);
    Audio431504.access$5300(this.outer);
    this.outer.trackInfoTitle = this.track.title;
    // A null result leaves artist, album and year as empty strings, not null. Title and
    // description always come from the track.
    if (result != null)
    {
      this.outer.trackInfoArtist = result.artist;
      this.outer.trackInfoAlbum = result.album;
      this.outer.trackInfoYear = result.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.track.description;
    Audio431504.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio431504.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}

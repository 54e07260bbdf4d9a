/*
 * Hands a ShoutcastMetadata result to Audio431504.access$3300 together with the stored track.
 * onDialogButton keeps the url in lastBadUrl.
 */
package com.brametix.ringtonesmotorola;

final class Audio431504_DialogCallback
  implements DialogCallback
{
  final Audio431504 outer;
  final AudioItem track;

  Audio431504_DialogCallback (Audio431504 activity, AudioItem currentTrack)
  {
    this.outer = activity;
    this.track = currentTrack;
  }

  @Override
  public final void onResult (ShoutcastMetadata metadata)
  {
    Audio431504.access$3300(this.outer, this.track, metadata);
  }

  @Override
  public final void onDialogButton (String url, int which)
  {
    // Only which values -1 and -3 store the url; any other value leaves lastBadUrl unchanged.
    switch (which)
    {
    case -1:
    case -3:
      this.outer.lastBadUrl = url;
      break;
    }
  }
}

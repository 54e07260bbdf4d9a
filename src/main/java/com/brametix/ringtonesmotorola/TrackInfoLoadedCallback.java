/*
 * Receives fetched track info and shows the track info dialog; the title and description always
 * come from the item, while artist, album and year come from the fetched info when it is present.
 */
package com.brametix.ringtonesmotorola;

/**
* Called when the track info is fetched.
*/
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio431508 outer ;
    private final AudioItem item ;

    TrackInfoLoadedCallback(Audio431508 outer, AudioItem item)
    {
        this.outer = outer ;
        this.item = item ;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Remove the search dialog.
        outer.removeDialog(3) ;

        Audio431508.finishTrackSearch(outer) ;

        outer.trackInfoTitle = item.title ;
        if (info != null)
        {
            outer.trackInfoArtist = info.artist ;
            outer.trackInfoAlbum = info.album ;
            outer.trackInfoYear = info.year ;
        }
        else
        {
            // A null result still shows the dialog, with these three fields left blank.
            outer.trackInfoArtist = "" ;
            outer.trackInfoAlbum = "" ;
            outer.trackInfoYear = "" ;
        }
        // The Shoutcast text is cleared on both paths.
        outer.trackInfoShoutcast = "" ;
        outer.trackInfoDescription = item.description ;

        Audio431508.updateTrackInfoViews(outer) ;

        outer.showingTrackInfo = true ;

        // Unlike ShowTrackInfoRunnable, the dialog is prepared here after the views are updated.
        Audio431508.prepareTrackInfoDialog(outer) ;

        // Show the track info dialog.
        outer.showDialog(2) ;
    }
}

/*
 * Shows the track info dialog for an item using only its own title and description, ending the
 * track search and preparing the dialog before the fields are filled.
 */
package com.brametix.ringtonesmotorola;

/**
* Displays the track info dialog without fetched metadata.
*/
final class ShowTrackInfoRunnable implements Runnable
{
    final Audio431508 outer ;
    private final AudioItem item ;

    ShowTrackInfoRunnable(Audio431508 outer, AudioItem item)
    {
        this.outer = outer ;
        this.item = item ;
    }

    @Override
    public final void run()
    {
        // Remove the search dialog.
        outer.removeDialog(3) ;

        Audio431508.finishTrackSearch(outer) ;
        Audio431508.prepareTrackInfoDialog(outer) ;

        outer.trackInfoTitle = item.title ;
        // The remaining fields are blanked so values from an earlier track don't carry over into
        // this dialog.
        outer.trackInfoArtist = "" ;
        outer.trackInfoAlbum = "" ;
        outer.trackInfoYear = "" ;
        outer.trackInfoShoutcast = "" ;
        outer.trackInfoDescription = item.description ;

        // Views are refreshed only after every field is set, and showingTrackInfo is raised before
        // the dialog is shown.
        Audio431508.updateTrackInfoViews(outer) ;
        outer.showingTrackInfo = true ;

        // Show the track info dialog.
        outer.showDialog(2) ;
    }
}

/*
 * Forwards the outcome of an ImageLoadTask dialog to an Audio431516 screen: loaded metadata is
 * shown as track info for the captured item, and a button press may store the link.
 */
package com.brametix.ringtonesmotorola;

import android.content.DialogInterface;

final class Audio431516_DialogCallback implements ImageLoadTask.DialogCallback {
	final Audio431516 audio;
	final AudioItem item;
    Audio431516_DialogCallback(Audio431516 audio, AudioItem item) {
    	this.audio = audio;
    	this.item = item;
    	
    }
    
    @Override
    public final void onMetadataLoaded(ShoutcastMetadata shoutcastMetadata) {
    	audio.showTrackInfo(this.item, shoutcastMetadata);
    }
    
    @Override
    public final void onButtonClicked(String followLink, int which) {
    	// Only the neutral and positive buttons store followLink in lastHtml; other buttons leave
    	// it unchanged.
    	switch (which) {
    		case DialogInterface.BUTTON_NEUTRAL :
    		case DialogInterface.BUTTON_POSITIVE : {
    			audio.lastHtml = followLink;
    			break;
    		}
    	}
    }
}

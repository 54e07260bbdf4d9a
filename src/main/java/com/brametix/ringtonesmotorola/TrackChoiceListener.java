/*
 * Passes a track-info lookup outcome back to the owner: a chosen result goes with the captured
 * item to showTrackInfo, and error text is kept in lastBadHtml only for codes -3 and -1.
 */
package com.brametix.ringtonesmotorola;

final class TrackChoiceListener implements TrackInfoLookup.DialogListener
{
  private final Audio431509 owner;
  private final AudioItem item;
  
  TrackChoiceListener(Audio431509 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
	@Override
	public final void onResult(ChoiceResult result)
	{
		this.owner.showTrackInfo(this.item, result);	
	}

	@Override
	public final void onError(String s, int pos)
	{
		// Only these two codes keep the returned text
		if ((pos == -3) || (pos == -1))
		{
    	this.owner.lastBadHtml = s;
		}
	}
}

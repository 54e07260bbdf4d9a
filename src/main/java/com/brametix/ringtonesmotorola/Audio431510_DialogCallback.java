/*
 * Relays a RemoteInfoTask choice to Audio431510.access$3300 with the stored item. onDialogButton
 * records button text in dialogText.
 */
package com.brametix.ringtonesmotorola;

final class Audio431510_DialogCallback implements RemoteInfoTask.DialogListener {
   final Audio431510 owner;
   final AudioItem item;
   
   Audio431510_DialogCallback(Audio431510 activity, AudioItem item) {
      super();
      this.owner = activity;
      this.item = item;
   }

   @Override
   public final void onChoice(ChoiceResult result) {
      Audio431510.access$3300(this.owner, this.item, result);
   }

   @Override
   public final void onDialogButton(String text, int which) {
      // only the neutral (-3) and positive (-1) buttons keep the text
      switch(which) {
      case -3:
      case -1:
         this.owner.dialogText = text;
      // The -3 and -1 cases fall through into this empty default after the assignment, which ends
      // the switch with no further effect.
      default:
      }
   }
}

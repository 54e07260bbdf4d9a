/*
 * Routes RemoteInfoTask dialog events to an Audio431519 screen: a choice result goes with the
 * captured item to Audio431519.access$3300, and a button press may store the dialog text.
 */
package com.brametix.ringtonesmotorola;

final class Audio431519_DialogCallback
implements RemoteInfoTask.DialogListener {
    final Audio431519 owner;
    final AudioItem item;

    Audio431519_DialogCallback(Audio431519 audio431519, AudioItem audioItem) {
        this.owner = audio431519;
        this.item = audioItem;
    }

    @Override
    public final void onChoice(ChoiceResult choiceResult) {
        Audio431519.access$3300(this.owner, this.item, choiceResult);
    }

    @Override
    public final void onButton(String text, int button) {
        switch (button) {
            default: {
                break;
            }
            // -3 and -1 are DialogInterface.BUTTON_NEUTRAL and BUTTON_POSITIVE; only these store
            // the text in dialogInput.
            case -3: 
            case -1: {
                this.owner.dialogInput = text;
                break;
            }
        }
    }
}

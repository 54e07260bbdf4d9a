package com.brametix.ringtonesmotorola;

final class Audio431519_DialogCallback
implements RemoteInfoTask.DialogListener {
    final /* synthetic */ Audio431519 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio431519_DialogCallback(Audio431519 audio431519, AudioItem audioItem) {
        this.this$0 = audio431519;
        this.val$item = audioItem;
    }

    @Override
    public final void onChoice(ChoiceResult choiceResult) {
        // Forwards the choice with the item captured when this listener was made.
        Audio431519.access$3300(this.this$0, this.val$item, choiceResult);
    }

    @Override
    public final void onButton(String text, int button) {
        switch (button) {
            default: {
                break;
            }
            // Both button codes -3 and -1 keep the typed text; any other button discards it.
            case -3: 
            case -1: {
                this.this$0.dialogInput = text;
                break;
            }
        }
    }
}

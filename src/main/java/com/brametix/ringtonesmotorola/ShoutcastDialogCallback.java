package com.brametix.ringtonesmotorola;

/**
 * A callback that shows the track info of an audio item once its metadata is available.
 *
 */
final class ShoutcastDialogCallback implements ImageLoadTask.DialogCallback {
    final Audio431513 activity;
    final AudioItem item;

    ShoutcastDialogCallback(final Audio431513 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final ShoutcastMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(final String htmlString, final int errType) {
        // Only error types -3 and -1 keep the returned HTML on the activity.
        switch (errType) {
            case -3:
            case -1:
                // Overwrites any HTML kept from an earlier failure.
                activity.lastBadHtml = htmlString;
                break;
            default:
                // other error types are ignored
        }
    }
}

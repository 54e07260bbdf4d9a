package com.brametix.ringtonesmotorola;

import android.os.AsyncTask;

/**
 * A background task that fetches what the track info dialog shows. The screens
 * keep the running one in a single field, so that they can cancel it; its result
 * reaches the callback on the UI thread, and never after a cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}

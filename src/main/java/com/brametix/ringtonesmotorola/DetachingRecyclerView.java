/*
 * A RecyclerView that drops its adapter when it leaves the window, so the adapter and its views
 * are released along with the view.
 */
package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true removes and recycles the existing child views; the list stays empty until a
        // new adapter is set.
        this.swapAdapter(null, true);
    }

}

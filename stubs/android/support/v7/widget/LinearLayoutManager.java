// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: scrolls and reads
// the position of the ListView inside the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * This is dropped when called before setLayoutManager. The library keeps the position for the
     * next layout.
     */
    public void scrollToPosition(int position) {
        if (listView != null) {
            listView.setSelection(position);
        }
    }

    /** The first row shown whole, or RecyclerView.NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (listView != null) {
            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);
                if (child.getTop() >= 0 && child.getBottom() <= listView.getHeight()) {
                    return listView.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}

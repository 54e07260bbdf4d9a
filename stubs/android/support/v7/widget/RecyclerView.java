// Stand-in for the support library's android.support.v7.widget.RecyclerView: a FrameLayout that shows
// its adapter's rows through an inner ListView. A bridge adapter creates a ViewHolder for each new row
// view and binds it for every position the list shows.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    private final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Rows keep their size whatever the adapter holds; the list needs no hint. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        // A null layout throws here. The library accepts null and clears the layout manager.
        layout.listView = listView;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.bridge = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            listView.setAdapter(null);
        } else {
            adapter.bridge = new Bridge(adapter);
            listView.setAdapter(adapter.bridge);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** The list drops its row views with the old adapter, so both cases are the same here. */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        setAdapter(adapter);
    }

    /** Places the rows; LinearLayoutManager, a vertical list, is the only one. */
    public abstract static class LayoutManager {
        ListView listView;
    }

    /** A row view, made by Adapter.onCreateViewHolder and bound again for each position it shows. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            // A null itemView is kept here. The library's constructor throws
            // IllegalArgumentException.
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private Bridge bridge;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Shows the rows again, from the adapter's current data. */
        public final void notifyDataSetChanged() {
            if (bridge != null) {
                bridge.notifyDataSetChanged();
            }
        }
    }

    /** The ListView's adapter: row views come from the RecyclerView adapter's view holders. */
    private static final class Bridge extends BaseAdapter {
        private final Adapter<ViewHolder> adapter;
        private final Map<View, ViewHolder> holders = new HashMap<View, ViewHolder>();

        @SuppressWarnings("unchecked")
        Bridge(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = adapter.onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            adapter.onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}

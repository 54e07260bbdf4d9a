/*
 * Adapts a Playlist to a RecyclerView with one row per track. getItemCount and onBindViewHolder
 * both read the playlist field. setPlaylist swaps that field and then forces a full rebind. Each
 * bind sets the row's text and weight and installs fresh tap and context-menu listeners, which
 * pass the bound position to the screen's two callbacks.
 */
package com.brametix.ringtonesmotorola;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the screen's row layout (a TextView). The current
 * track is shown in bold. A tap and the context menu of a row go to the screen with the row's
 * index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives the position the row had when it was last bound.
     */
    public interface TrackClickListener {
        void onTrackClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Keeps only the row view, so the TextView is looked up on each bind; the row layout must hold
     * a TextView with id android.R.id.text1.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then returns 0, so onBindViewHolder is never called without a
     * playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Shows another playlist, or none.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the bold current track and the captured positions follow the new
        // playlist.
        notifyDataSetChanged();
    }

    /**
     * Returns the AudioItem at the index, or null.
     */
    public Object getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row root's layout params apply, and attachToRoot is false
        // because RecyclerView adds the view itself.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, final int position) {
        // Only positions below getItemCount reach here, so playlist is not null.
        AudioItem item = playlist.getItem(position);
        TextView text = (TextView) holder.itemView.findViewById(android.R.id.text1);
        // A null or empty title falls back to the description, so a track with title "" shows its
        // description.
        text.setText(item.title != null && item.title.length() > 0 ? item.title : item.description);
        // NORMAL must be set as well as BOLD: a recycled holder that last showed the current track
        // would otherwise stay bold.
        text.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        // The listeners are replaced on every bind, so a reused holder reports its new position
        // and not the one it was first bound at.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trackClickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }
}

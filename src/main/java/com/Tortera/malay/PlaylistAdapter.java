/*
 * Binds each row of a RecyclerView to the playlist track at the same position. TrackViewHolder
 * finds the two optional text views once per inflated row. onBindViewHolder fills them and marks
 * the current track. Taps and long presses are passed on by adapter position to the screen's
 * listeners. setPlaylist swaps the backing list and redraws every row.
 */
package com.Tortera.malay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in display order, one row layout per screen. A row shows the title in
 * android.R.id.text1 and the description in android.R.id.text2 (either may be absent), and is
 * activated while it is the playlist's current track. A tap goes to the click listener, a long
 * press opens the row's context menu, filled by the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackLongClickListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackLongClickListener longClickListener;
    private final int rowLayoutId;
    /**
     * Not final, so setPlaylist can swap it. A null playlist shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackLongClickListener longClickListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new list can differ in length and content.
        notifyDataSetChanged();
    }

    // The playlist's item at the same index, or null
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself. Passing the parent
        // still applies the row layout's root layout params.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Null when the position is past the list's end, and the row's texts are then cleared.
        AudioItem item = getItem(position);

        if (holder.titleView != null)
            holder.titleView.setText(item != null ? item.title : null);
        if (holder.descriptionView != null)
            holder.descriptionView.setText(item != null ? item.description : null);
        // Activation is worked out only at bind time. A change of current index shows only after
        // the screen rebinds the rows, for example with a notify call or setPlaylist.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View row) {
            super(row);
            // findViewById gives null when the row layout lacks the id, hence the null checks in
            // onBindViewHolder.
            titleView = row.findViewById(android.R.id.text1);
            descriptionView = row.findViewById(android.R.id.text2);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null)
                clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (longClickListener != null)
                longClickListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

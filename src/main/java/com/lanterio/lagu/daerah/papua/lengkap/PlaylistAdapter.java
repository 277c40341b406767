/*
 * Shows a Playlist as RecyclerView rows and passes row input on to two listeners.
 * onCreateViewHolder inflates the given row layout, RowHolder wires each row's tap and
 * context-menu events, and onBindViewHolder fills the row from the playlist. Only the current
 * index gets the playback-state icon. The playlist is the only state that changes: setPlaylist
 * swaps it and redraws every row, and a null playlist shows an empty list.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: title, description and, on the current track, an icon for
 * the playlist's playback state. A tap goes to the ItemClickListener; a long press opens the row's
 * context menu, which the ContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Layout inflated for every row; it must contain row_title, row_description and row_state,
     * which RowHolder looks up.
     */
    private final int rowLayoutRes;
    /**
     * Not final, so setPlaylist can replace it; it may be null, which getItemCount and getItem
     * treat as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    /** The item at the position, or null if it is out of range. */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // With zero items RecyclerView never calls onBindViewHolder, which is why that method
        // reads playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // An empty or null description hides the view with GONE, so the row shrinks to the title
        // instead of keeping a blank line.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.description.setText(item.description);
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // Rows are recycled, so both branches set the icon's visibility; otherwise a reused row
        // would keep the mark of a former current track.
        if (playlist.isCurrentIndex(position)) {
            holder.state.setImageResource(stateIcon(playlist.playbackState));
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Playing and Preparing share the play arrow, Paused gets the pause icon, and every other
     * state gets the stop icon.
     */
    private static int stateIcon(AudioService.PlaybackState state) {
        switch (state) {
            case Playing:
            case Preparing:
                return R.drawable.ic_play_arrow_black_24dp;
            case Paused:
                return R.drawable.ic_pause_black_24dp;
            default:
                return R.drawable.ic_stop_black_24dp;
        }
    }

    /** One row; it forwards taps and context menus with its current position. */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        /**
         * Looked up once per row, so binding does no findViewById.
         */
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time rather than at bind time, so
            // the index still matches the playlist after rows have moved.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}

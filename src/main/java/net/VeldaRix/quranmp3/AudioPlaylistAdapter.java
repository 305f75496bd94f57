/*
 * A RecyclerView adapter that binds each track of a Playlist to a row inflated from the given
 * layout, which must contain TextViews with ids R.id.title and R.id.description. setPlaylist swaps
 * the playlist and redraws every row. Each row's holder registers itself as click and context-menu
 * listener and hands its current adapter position to the listeners given at construction.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks, one row each with the track's title and description. A tap on a row
 * goes to the item-click listener and a long press opens the context menu that the context-menu
 * listener fills, both with the row's playlist index.
 */
public class AudioPlaylistAdapter extends RecyclerView.Adapter<AudioPlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int index);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Protected and not final, so subclasses may read or replace it; a null playlist shows as an
     * empty list.
     */
    protected Playlist playlist;

    public AudioPlaylistAdapter(Context context, ItemClickListener itemClickListener,
                                ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at the index, or null when there is no playlist or no such track.
     */
    public AudioItem getItem(int index) {
        // Bounds go through playlist.isValidIndex, so an index the playlist rejects gives null
        // instead of an exception.
        return playlist != null && playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable; a long press then shows the context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects the adapter's latest data and is NO_POSITION (-1) while
            // an update is pending; the value reaches the listener unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener adds the menu items; the index lets it remember which track the chosen
            // item applies to.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

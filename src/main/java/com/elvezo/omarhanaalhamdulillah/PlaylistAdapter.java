/*
 * Binds a Playlist to RecyclerView rows. Each row shows a track's title and description through
 * getItem, and the row at the playlist's current index is marked activated. Taps and context-menu
 * creation on a row go from its holder to the two listeners given at construction, as the row's
 * adapter position. The playlist can be swapped with setPlaylist; while it is null the list shows
 * no rows.
 */
package com.elvezo.omarhanaalhamdulillah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track activated. A tap reports the
 * row's position; a long press opens a context menu that the context listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextListener contextListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
                           OnItemContextListener contextListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * Replacing the playlist redraws every row, because the adapter cannot tell which tracks
     * changed; the current-track highlight is worked out again on rebind.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns null when no playlist is set; any other index goes straight to Playlist.get.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.get(index) : null;
    }

    @Override
    public int getItemCount() {
        // Gives zero rows while no playlist is set, so onBindViewHolder, which reads playlist
        // directly, is not reached then.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed so
        // the row's layout parameters are resolved against it.
        return new TrackHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Empty text when there is no item, so a recycled row keeps no text from its earlier
        // position.
        holder.title.setText(item != null ? item.title : "");
        holder.description.setText(item != null ? item.description : "");
        // activated is set on every bind, true or false, so a recycled row that showed the current
        // track loses its highlight.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition takes account of pending adapter changes; the value is passed on
            // as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs when a long press builds the menu; the constructor registered the row for this.
            contextListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}

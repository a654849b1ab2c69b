/*
 * The adapter draws its rows straight from the Playlist it holds, with no copy of the items:
 * getItemCount and getItem read the playlist on each call, and setPlaylist swaps it and redraws
 * every row. onBindViewHolder fills a recycled row from getItem, sets the title's weight from the
 * playlist's current index, and gives both listeners the position bound at that time.
 */
package com.mivorio.dev640283.app691518;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items, a row each from the row layout it is given: the title, in bold for
 * the current track, over the description. A tap on a row and its context menu are handed to the
 * screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the ids text1 and text2, or these fields are
            // null and binding a row fails.
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, and then getItemCount is 0, so no row is ever bound without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener click, ContextMenuListener menu, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(c);
        this.clickListener = click;
        this.menuListener = menu;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold title to the new current track.
        notifyDataSetChanged();
    }

    /** The item at the position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent gives the layout params, but attachToRoot is false because the RecyclerView
        // adds the row itself.
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, final int position) {
        // The playlist is non-null here, since rows are bound only for positions below
        // getItemCount, which is 0 without one.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Both weights are set explicitly, so a recycled row that was bold turns normal again.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The listeners get the position from this bind, so it stays right only while each change
        // to the list is followed by a rebind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onItemClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemContextMenu(menu, position);
            }
        });
    }
}

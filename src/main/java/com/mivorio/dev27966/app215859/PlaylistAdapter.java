/*
 * Adapts a Playlist to RecyclerView rows and turns row taps and long presses into callbacks to the
 * hosting screen. The playlist field is the only state shared by binding, item lookup and the
 * context menu; setPlaylist swaps it and rebinds every row. Each row holder resolves its adapter
 * position when the event fires and ignores rows that have none. A long press first lets the
 * screen add its own entries, then appends the playback entries for that row.
 */
package com.mivorio.dev27966.app215859;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: title, description and, on the current row, the playback
 * state. A tap goes to the ItemClickListener; a long press builds the row's context menu through
 * the ContextMenuListener and then adds the cache and playback entries (groups 11 to 19). The
 * chosen entry comes back through Activity.onContextItemSelected (group = action, id = row).
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    interface ItemClickListener {
        void onItemClick(int position);
    }

    interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so onBindViewHolder is never asked to bind against
     * a missing playlist.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is needed because the new list may differ in size, current index and
        // playback state.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The icon appears only on the current row while playback is not Stopped. For example,
        // Paused on the current row shows the pause icon, and any other non-stopped state shows
        // the play arrow.
        if (playlist.isCurrentIndex(position) && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(playlist.playbackState == AudioService.PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            // Holders are recycled, so a row that shows the icon must hide it again here.
            // INVISIBLE keeps the icon's space reserved.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /** The entries the screens handle in onContextItemSelected but never add themselves. */
    private void addPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The download, cancel and delete entries are offered only for downloadable tracks that
        // are not live streams.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause and stop apply only to the row that is currently playing.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time because the row may have moved since it was bound.
            // It is NO_POSITION while the row is being removed or before a pending layout, and
            // then the tap is dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The screen's entries are added first, so the playback entries always follow them in
            // the menu.
            menuListener.onCreateItemContextMenu(menu, position);
            addPlaybackItems(menu, position);
        }
    }
}

/*
 * Binds each track of a Playlist to a row, looking up its entry in the cache AudioCacheService
 * keeps under CACHE_FILE to pick a status label by the status's ordinal and to decide which cache
 * actions its menu offers. The current track's title is drawn bold. Each RowHolder forwards a tap
 * and a menu request to the screen's listeners with its current adapter position, then
 * addCacheActions appends the cache entries. A null playlist shows no rows; setPlaylist swaps the
 * data and redraws every row.
 */
package com.mivorio.dev665279.app990113;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks with their cache and playing status, one row each (row_title,
 * row_description and row_status of the row layout). A click plays the row; a long press opens
 * its context menu: the screen's items, then the cache actions that apply to the row (group id
 * = action, item id = position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the row's adapter position, which can be RecyclerView.NO_POSITION while the row is not
     * bound to a position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before addCacheActions, so the screen's own items come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file the radio screens switch AudioCacheService to.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final ItemClickListener itemListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Indexed by CacheStatus ordinal, so the array needs an entry for each constant, in the enum's
     * order.
     */
    private final String[] statusLabels;
    /**
     * May be null; then getItemCount is 0 and no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        statusLabels = context.getResources().getStringArray(R.array.audio_cache_status);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no per-row change known, every visible row is rebound, which also moves the bold
        // current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        CacheItem cacheItem = getCacheItem(item);
        String status = statusLabels[cacheItem.status.ordinal()];
        holder.title.setText(item != null ? item.title : null);
        // Set on every bind, so a recycled row that was bold returns to normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        // A cached track whose status label is empty shows the saved text instead; any other label
        // is shown as is.
        holder.status.setText(cacheItem.cached && status.isEmpty() ? context.getString(R.string.audio_cache_saved) : status);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        // A missing cache or a null item falls back to CacheItem.empty() instead of a lookup.
        return cache != null && item != null ? cache.getItem(item.url) : CacheItem.empty();
    }

    /**
     * Download for files not saved or loading, cancel while loading, play unless playing (group 15
     * plays the saved file), pause while playing, stop while playing or paused, and reset position
     * and delete for saved files.
     */
    void addCacheActions(ContextMenu menu, int position) {
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        // Without a playlist or an item at this position, the menu holds only the screen's items.
        if (item == null)
            return;
        CacheItem cacheItem = getCacheItem(item);
        CacheItem.CacheStatus status = cacheItem.status;
        boolean loading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        boolean playing = status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING;
        // Example: a saved, paused track gets play saved (15), stop (17), reset position (18) and
        // delete (19); a downloading one gets cancel (13) and play (14).
        if (item.isDownloadable() && !cacheItem.cached && !loading) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (loading)
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        if (!playing)
            menu.add(cacheItem.cached ? 15 : 14, position, Menu.NONE, cacheItem.cached ? R.string.audio_context_menu_play_saved : R.string.audio_context_menu_play);
        if (playing)
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        if (playing || status == CacheItem.CacheStatus.PAUSED)
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        if (cacheItem.cached) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title, description, status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reflects moves since the bind, so the listener gets the row's
            // current position.
            itemListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
            addCacheActions(menu, getAdapterPosition());
        }
    }
}

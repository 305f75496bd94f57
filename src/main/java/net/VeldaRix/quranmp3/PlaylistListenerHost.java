/*
 * Binds episode rows through AudioPlaylistAdapter, then writes a cache label into each row's
 * cache_state view. The label comes from the cache control's getStatus and isReady for the row's
 * URL, and getStateText maps them to a string id. Swapping the control with setCacheControl
 * redraws every row.
 */
package net.VeldaRix.quranmp3;

import android.content.Context;
import android.widget.TextView;

/**
 * The podcast episode list: the rows of AudioPlaylistAdapter, each also showing its episode's
 * cache state as the cache control reports it. Without a cache control the state stays blank.
 */
public class PlaylistListenerHost extends AudioPlaylistAdapter {

    /**
     * Kept to turn the string id from getStateText into text when a row is bound.
     */
    private final Context context;
    private AudioCacheControl cacheControl;

    public PlaylistListenerHost(Context context, ItemClickListener itemClickListener,
                                ContextMenuListener contextMenuListener, Playlist playlist,
                                AudioCacheControl cacheControl) {
        super(context, itemClickListener, contextMenuListener, playlist, R.layout.podcast_list_row_podcast36219);
        this.context = context;
        this.cacheControl = cacheControl;
    }

    public void setCacheControl(AudioCacheControl cacheControl) {
        this.cacheControl = cacheControl;
        // Every visible label depends on the control, so all rows are rebound, not just new ones.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The base adapter fills the row first, and the cache label is then written over the bound
        // row.
        super.onBindViewHolder(holder, position);
        TextView cacheStateView = (TextView) holder.itemView.findViewById(R.id.cache_state);
        // 0 means no label. The view is always set, to an empty string for 0, so a recycled row
        // never keeps the label of the episode it showed before. For example, DOWNLOADED with
        // isReady false gives 0 and a blank label.
        int text = 0;
        if (cacheControl != null) {
            String url = playlist.getItem(position).url;
            text = getStateText(cacheControl.getStatus(url), cacheControl.isReady(url));
        }
        cacheStateView.setText(text != 0 ? context.getString(text) : "");
    }

    /**
     * The label of a state, 0 for the states that show none. A download shows only while its file
     * is kept.
     */
    private static int getStateText(CacheItem.CacheState state, boolean kept) {
        switch (state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.status_downloading;
            case DOWNLOADED:
            case READY:
                return kept ? R.string.cache_state_downloaded : 0;
            case PLAYING:
                return R.string.cache_state_playing;
            case STREAMING:
                return R.string.cache_state_streaming;
            case PAUSED:
                return R.string.cache_state_paused;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return 0;
        }
    }
}

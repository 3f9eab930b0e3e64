package com.evbevia.etmusicplayerpro.query;

import android.content.Context;

import com.evbevia.etmusicplayerpro.providers.PlayHistoryStore;
import com.evbevia.etmusicplayerpro.providers.TopTracksStore;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

/**
 * The recently played or top tracks list; its songs come from SongLoader2.getSongs(context, getItems()).
 */
public class SmartPlaylist {
    private static final int LIMIT = 100;
    private final Context context;
    private final AppUtils.SmartPlaylistType type;

    public SmartPlaylist(Context context, AppUtils.SmartPlaylistType type) {
        this.context = context;
        this.type = type;
    }

    /**
     * Song ids, newest play first for recently played, most played first for top tracks.
     */
    public long[] getItems() {
        if (type == AppUtils.SmartPlaylistType.RecentlyPlayed) {
            return PlayHistoryStore.getInstance(context).getRecentIds(LIMIT);
        }
        return TopTracksStore.getInstance(context).getTopTrackIds(LIMIT);
    }
}

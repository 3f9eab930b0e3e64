package com.evbevia.etmusicplayerpro.listeners;

/**
 * Told by BaseActivity when the service reports a new track (metachanged) or a reload (refresh).
 */
public interface PlaybackListener {
    void onMetaChanged();

    void onRefresh();
}

/*
 * Hands a row's holder to the code that starts a manual drag.
 */
package com.evbevia.etmusicplayerpro.helpers;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}

/*
 * Lets a row change its look while dragged or swiped, then restore it.
 */
package com.evbevia.etmusicplayerpro.helpers;

public interface ItemTouchViewHolder {
    void onItemSelected();

    void onItemClear();
}

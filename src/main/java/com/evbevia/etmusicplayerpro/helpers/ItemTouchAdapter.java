/*
 * Receives the moves, swipes and drag end that ItemTouchCallback forwards.
 */
package com.evbevia.etmusicplayerpro.helpers;

public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onDragFinished();
}

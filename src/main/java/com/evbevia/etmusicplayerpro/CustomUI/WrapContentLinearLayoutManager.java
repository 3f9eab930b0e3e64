/*
 * Lays out a RecyclerView as a list like a plain LinearLayoutManager, but a layout pass that
 * throws IndexOutOfBoundsException is logged and dropped, and predictive item animations are
 * switched off.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives the adapter's data changing under a layout pass.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    public WrapContentLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // The stack trace is printed and the pass simply ends, so the exception never reaches
        // RecyclerView or the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // False keeps RecyclerView from running the extra pre-layout pass that predictive
        // animations need.
        return false;
    }
}

/*
 * Lays out a RecyclerView as a grid like a plain GridLayoutManager, but a layout pass that throws
 * IndexOutOfBoundsException is logged and dropped, and predictive item animations are switched
 * off.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A GridLayoutManager that survives the adapter's data changing under a layout pass.
 */
public class WrapContentGridLayoutManager extends GridLayoutManager {

    public WrapContentGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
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

/*
 * A LinearLayout whose own requests to bring part of it on screen are ignored and reported as not
 * handled, so no ancestor scrolls to show it.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NonScrollLayout extends LinearLayout {

    public NonScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }
}

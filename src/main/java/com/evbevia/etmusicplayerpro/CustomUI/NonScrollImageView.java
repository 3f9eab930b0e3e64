/*
 * An icon view that ignores requests made on it to bring part of it on screen; it returns false,
 * so ancestors are not scrolled for it.
 */
package com.evbevia.etmusicplayerpro.CustomUI;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NonScrollImageView extends MaterialIconView {

    public NonScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public boolean requestRectangleOnScreen(Rect rectangle, boolean immediate) {
        return false;
    }
}

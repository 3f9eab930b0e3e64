/*
 * Builds a ShapeDrawable filled with a single color, with every corner rounded by the same radius.
 */
package com.evbevia.etmusicplayerpro.view;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class ShapeUtils {

    public static ShapeDrawable createRoundedDrawable(int color, float radius){

        // RoundRectShape takes eight values, an x and a y radius for each of the four corners. A
        // null inner rectangle makes the shape solid, with no hole.
        float[] outer = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape rr = new RoundRectShape(outer, null, null);
        ShapeDrawable d = new ShapeDrawable();
        d.getPaint().setColor(color);
        d.setShape(rr);
        return d;
    }

}

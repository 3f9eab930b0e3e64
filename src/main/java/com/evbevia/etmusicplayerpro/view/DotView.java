/*
 * A RelativeLayout drawn as a solid rounded rectangle with the corner radius given at
 * construction. It starts at half opacity, which ArtistImageView later changes to animate the
 * ring.
 */
package com.evbevia.etmusicplayerpro.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

public class DotView extends RelativeLayout {

    private Context context;
    private float radius;

    public DotView(Context c, float radius){
        super(c);
        context = c;
        this.radius = radius;

        applyStyle();
    }

    public void applyStyle(){
        int background_color = Color.argb(255,0,150,136);
        // The radius must be set before applyStyle runs, which the constructor's order ensures.
        setBackground(ShapeUtils.createRoundedDrawable(background_color, radius));
        setAlpha(0.5f);
    }

}

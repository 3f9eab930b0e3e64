// Stand-in for MaterialIconView of material-icon-lib (net.steamcrafted, not served by any
// registry): an ImageView showing an icon in one colour. In XML it shows android:src; setIcon
// puts a MaterialDrawableBuilder icon in its place. Only the members the app calls.
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class MaterialIconView extends AppCompatImageView {
    private int color = 0xFFFFFFFF;

    public MaterialIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        setImageDrawable(MaterialDrawableBuilder.with(getContext()).setIcon(icon).setColor(color).build());
    }
}

// Stand-in for Indicator of MaterialScrollBar (com.turingtechnologies, not served by any
// registry): the bubble a TouchScrollBar shows beside itself while it is dragged.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Indicator extends TextView {

    public Indicator(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(0xCC000000);
        bubble.setCornerRadius(8 * density);
        setBackground(bubble);
        setTextColor(0xFFFFFFFF);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (56 * density));
        setMinHeight((int) (56 * density));
        setVisibility(GONE);
    }

    /** The text shown for the element at position of the adapter. */
    protected abstract String getTextElement(int position, RecyclerView.Adapter adapter);
}

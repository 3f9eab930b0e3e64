// Stand-in for AlphabetIndicator of MaterialScrollBar (com.turingtechnologies, not served by any
// registry): shows the letter an INameableAdapter gives for the element under the drag.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class AlphabetIndicator extends Indicator {

    public AlphabetIndicator(Context context) {
        super(context);
    }

    @Override
    protected String getTextElement(int position, RecyclerView.Adapter adapter) {
        Character c = adapter instanceof INameableAdapter ? ((INameableAdapter) adapter).getCharacterForElement(position) : null;
        return c == null ? "" : String.valueOf(Character.toUpperCase(c));
    }
}

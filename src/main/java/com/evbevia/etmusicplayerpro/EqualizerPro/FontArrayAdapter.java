/*
 * An ArrayAdapter that draws both its closed row and its drop-down rows in the cached light
 * sans-serif typeface from TypefaceProvider.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;

public class FontArrayAdapter<T> extends ArrayAdapter<T> {
    private Typeface typeface;

    public FontArrayAdapter(Context context, int resource, T[] objects) {
        // A field id of 0 makes ArrayAdapter treat the whole row layout as the TextView, so the
        // resource must be a plain TextView layout. Arrays.asList keeps the list at a fixed size,
        // so adding or removing items through the adapter throws.
        super(context, resource, 0, Arrays.asList(objects));
        typeface = TypefaceProvider.getInstance().getTypeface("sans-serif-light");
    }

    public TextView styleDropDownView(int position, View view, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, view, parent);
        textView.setTypeface(typeface);
        return textView;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return styleDropDownView(position, view, parent);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView textView = (TextView) super.getView(position, view, parent);
        textView.setTypeface(typeface);
        return textView;
    }
}

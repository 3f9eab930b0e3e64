/*
 * A seek bar built from XML attributes that adds no behaviour to AppCompatSeekBar; the equalizer
 * binding uses it for baseBoostSeekbar, virtualizerSeekbar and loudnessSeekbar.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.appcompat.widget.AppCompatSeekBar;

public class SizableSeekBar extends AppCompatSeekBar {
    private float sizeScale = 1.0f;
    private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    public SizableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}

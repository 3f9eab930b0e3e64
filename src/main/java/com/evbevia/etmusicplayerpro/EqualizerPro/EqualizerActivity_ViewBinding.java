package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;

import com.evbevia.etmusicplayerpro.R;

public class EqualizerActivity_ViewBinding implements Unbinder {
  private EqualizerActivity target;

  public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
    this.target = target;

    // Each lookup uses its resource id and the quoted field name appears in the error raised when
    // the view is missing or of the wrong type.
    target.spinner = butterknife.a.a_2.a(source, R.id.eqSpinner, "field 'spinner'", Spinner.class);
    target.eqContainer = butterknife.a.a_2.a(source, R.id.eqContainer, "field 'eqContainer'");
    target.baseBoostSeekbar = butterknife.a.a_2.a(source, R.id.bb_strength, "field 'baseBoostSeekbar'", SizableSeekBar.class);
    target.virtualizerSeekbar = butterknife.a.a_2.a(source, R.id.virtualizer_strength, "field 'virtualizerSeekbar'", SizableSeekBar.class);
    target.loudnessSeekbar = butterknife.a.a_2.a(source, R.id.seek_bar_loudness, "field 'loudnessSeekbar'", SizableSeekBar.class);
  }
}

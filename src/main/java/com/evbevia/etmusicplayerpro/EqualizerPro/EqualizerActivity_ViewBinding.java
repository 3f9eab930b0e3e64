/*
 * Binds the equalizer activity's spinner, container and three strength seek bars from a source
 * view, and later clears them. The constructor looks up each view by id through ButterKnife's
 * Utils, which throws when a required view is missing. unbind drops its target reference before
 * nulling the activity's view fields, so a second call throws IllegalStateException.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.view.View;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evbevia.etmusicplayerpro.R;

public class EqualizerActivity_ViewBinding implements Unbinder {
  private EqualizerActivity target;

  public EqualizerActivity_ViewBinding(EqualizerActivity target, View source) {
    this.target = target;

    target.spinner = Utils.findRequiredViewAsType(source, R.id.eqSpinner, "field 'spinner'", Spinner.class);
    target.eqContainer = Utils.findRequiredView(source, R.id.eqContainer, "field 'eqContainer'");
    target.baseBoostSeekbar = Utils.findRequiredViewAsType(source, R.id.bb_strength, "field 'baseBoostSeekbar'", SizableSeekBar.class);
    target.virtualizerSeekbar = Utils.findRequiredViewAsType(source, R.id.virtualizer_strength, "field 'virtualizerSeekbar'", SizableSeekBar.class);
    target.loudnessSeekbar = Utils.findRequiredViewAsType(source, R.id.seek_bar_loudness, "field 'loudnessSeekbar'", SizableSeekBar.class);
  }

  @Override
  public void unbind() {
    EqualizerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.spinner = null;
    target.eqContainer = null;
    target.baseBoostSeekbar = null;
    target.virtualizerSeekbar = null;
    target.loudnessSeekbar = null;
  }
}

/*
 * Runs the audio-effects screen: it sets the system music volume and edits equalizer band levels,
 * bass boost, virtualizer and loudness gain, all kept in default SharedPreferences under
 * "audiofx.*" and "equalizer.*" keys. Changes reach playback through
 * MusicPlayer.refreshAudioEffects, either at once or through a 500 ms delayed post. The preset
 * spinner holds built-in presets first, then user presets from the shared PlayerState list
 * (persisted through AppSettings), then one trailing Custom entry. refreshPresetList sets
 * presetCount and customPresetIndex, and every index comparison depends on those two values.
 * onCreate wires the views, and onResume registers with EqualizerManager and reloads every control
 * from preferences.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;

import java.util.Formatter;
import java.util.Locale;
import java.util.UUID;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class EqualizerActivity extends AppCompatActivity implements EqualizerManager.EqualizerClient {
    /**
     * Each row is {label view id, seek bar id} for one band. onCreate uses rows 0..bandCount-1,
     * and the band listener scans this table to turn a seek bar's view id back into its band
     * index. The six rows cap the usable band count.
     */
    static final int[][] bandTopIds = new int[][]{new int[]{R.id.EqBand0TopTextView, R.id.EqBand0SeekBar}, new int[]{R.id.EqBand1TopTextView, R.id.EqBand1SeekBar}, new int[]{R.id.EqBand2TopTextView, R.id.EqBand2SeekBar}, new int[]{R.id.EqBand3TopTextView, R.id.EqBand3SeekBar}, new int[]{R.id.EqBand4TopTextView, R.id.EqBand4SeekBar}, new int[]{R.id.EqBand5TopTextView, R.id.EqBand5SeekBar}};
    /**
     * Side labels for each band, which onCreate hides for every band it shows.
     */
    private static final int[][] bandSideTextIds = new int[][]{new int[]{R.id.EqBand0LeftTextView, R.id.EqBand0RightTextView}, new int[]{R.id.EqBand1LeftTextView, R.id.EqBand1RightTextView}, new int[]{R.id.EqBand2LeftTextView, R.id.EqBand2RightTextView}, new int[]{R.id.EqBand3LeftTextView, R.id.EqBand3RightTextView}, new int[]{R.id.EqBand4LeftTextView, R.id.EqBand4RightTextView}, new int[]{R.id.EqBand5LeftTextView, R.id.EqBand5RightTextView}};
    /**
     * Set by the spinner listener when the selection is at or past presetCount, meaning a user
     * preset or Custom. Save and delete check it.
     */
    boolean isCustomPreset = false;
    /**
     * Position of the trailing Custom spinner entry. refreshPresetList resets it to built-in count
     * plus user preset count.
     */
    int customPresetIndex = 1;
    @BindView(R.id.eqContainer)
    View eqContainer;
    MaterialIconView deletePresetButton;
    /**
     * Number of built-in presets, read from "equalizer.number_of_presets". Spinner positions below
     * it are built-in.
     */
    int presetCount;
    MaterialIconView savePresetButton;
    @BindView(R.id.eqSpinner)
    Spinner spinner;
    /**
     * Current spinner position. [0, presetCount) is built-in, [presetCount, customPresetIndex) is
     * a user preset, and customPresetIndex is Custom.
     */
    int presetIndex;
    @BindView(R.id.bb_strength)
    SizableSeekBar baseBoostSeekbar;
    @BindView(R.id.virtualizer_strength)
    SizableSeekBar virtualizerSeekbar;
    @BindView(R.id.seek_bar_loudness)
    SizableSeekBar loudnessSeekbar;
    Switch loudnessSwitch;
    ScrollView rootScroll;
    private int bandCount;
    private boolean hasEqualizer;
    private boolean hasBassBoost;
    private boolean hasVirtualizer;
    private boolean loudnessEnabled;
    /**
     * Last gain the user dragged to. It is written to preferences only when the touch is released.
     */
    int loudnessGain = 0;
    /**
     * Only the first bandCount slots are filled in onCreate. bandCount must not exceed 6, the size
     * of this array and of the id tables.
     */
    private final VerticalSeekBar[] bandSeekBars = new VerticalSeekBar[6];
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * The formatter writes into textBuilder, and formatString clears and reuses both on each call.
     */
    private Formatter formatter = new Formatter(this.textBuilder, Locale.getDefault());
    /**
     * Forces refreshPresetList to rebuild the adapter when a rename leaves the entry count
     * unchanged.
     */
    boolean presetsChanged = false;
    Unbinder unbinder;
    FontArrayAdapter presetAdapter;
    SharedPreferences prefs;
    MaterialIconView goBackButton;
    private String[] presetNames;
    private SizableSeekBar volumeSeekBar;
    private LinearLayout loudnessLayout;

    /**
     * Empties the shared builder before formatting so earlier output doesn't leak in. For example,
     * "%.0f " with 62.0 returns "62 " in the default locale.
     */
    private String formatString(String format, Object... args) {
        this.textBuilder.setLength(0);
        this.formatter.format(format, args);
        return this.textBuilder.toString();
    }

    /**
     * Closes the screen with the same slide-down transition that onBackPressed uses.
     */
    private void onBackClicked(View view) {
        finish();
        overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
    }

    /**
     * Persists the toggle. Turning it on restores the seek bar from the saved target gain, then
     * effects are refreshed after the delay.
     */
    private void onLoudnessToggled(CompoundButton compoundButton, boolean isChecked) {
        this.loudnessEnabled = isChecked;
        this.prefs.edit().putBoolean("audiofx.enhancer.enable", isChecked).apply();
        if (this.loudnessEnabled) {
            this.loudnessSeekbar.setProgress(this.prefs.getInt("audiofx.enhancer.value.targetGain", 0));
        }
        saveSettingsDelayed();
    }

    /**
     * idx -1 appends peq as a new user preset, and any other idx replaces the entry at that
     * position. The replace path sets presetsChanged so that refreshPresetList rebuilds the
     * adapter even though the count is unchanged. The whole list is then persisted through
     * AppSettings. Following the library's input(hint, prefill, allowEmpty, callback) order, the
     * current name is the hint, the field starts empty and empty input is refused.
     */
    private void showPresetDialog(final EqualizerPreset peq, final int idx) {
        this.presetsChanged = false;
        String title = "Create New Preset";
        if (idx >= 0) {
            title = "Update Preset";
        }
        new MaterialDialog.Builder(this).positiveText(this.getString(R.string.create)).negativeText(this.getString(R.string.confirm_cancel)).title(title).input(peq.getName(), "", false, new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog dialog, CharSequence input) {
                String newName = input.toString();
                peq.setName(newName);
                if (idx == -1) {
                    PlayerState.getInstance().equalizerPresets.add(peq);
                } else {
                    EqualizerActivity.this.presetsChanged = true;
                    PlayerState.getInstance().equalizerPresets.set(idx, peq);
                }
                AppSettings.getInstance(EqualizerActivity.this).setCustomPreset(PlayerState.getInstance().equalizerPresets);
                EqualizerActivity.this.refreshPresetList();
            }
        }).build().show();
    }

    /**
     * Loads the image asynchronously and hands a successful bitmap to the blur task. On failure it
     * starts over with PlayerState's default art URI.
     */
    private void loadBackground(String uri) {
        ImageLoader.getInstance().loadImage(uri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradient_mainbackground).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                EqualizerActivity.this.applyBlurredBackground(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                EqualizerActivity.this.loadBackground(PlayerState.getInstance().defaultArtUri);
            }
        });
    }

    /**
     * With a user preset selected, it opens the update dialog with that preset's name and the
     * working levels in "audiofx.eq.bandlevels.custom.saved". With Custom selected, it opens the
     * create dialog with the Custom levels. Built-in presets do nothing. Example: 10 built-in
     * presets and 2 user presets give customPresetIndex 12; presetIndex 11 gives pi 1, the second
     * user preset.
     */
    private void onSavePresetClicked(View view) {
        if (this.isCustomPreset && this.presetIndex >= this.presetCount && this.presetIndex < this.customPresetIndex) {
            int pi = this.presetIndex - this.presetCount;
            if (pi >= 0 && pi < PlayerState.getInstance().equalizerPresets.size()) {
                showPresetDialog(new EqualizerPreset(PlayerState.getInstance().equalizerPresets.get(pi).getName(), this.prefs.getString("audiofx.eq.bandlevels.custom.saved", this.buildZeroBandLevels(this.bandCount))), pi);
            }
        } else if (this.isCustomPreset && this.presetIndex == this.customPresetIndex) {
            showPresetDialog(new EqualizerPreset("New Preset", this.prefs.getString("audiofx.eq.bandlevels.custom", this.buildZeroBandLevels(this.bandCount))), -1);
        }
    }

    /**
     * Only user presets can be deleted. After removal the list is persisted, the selection falls
     * back to position 0, and the list is rebuilt; the count changed, so the adapter is replaced
     * and position 0 is selected.
     */
    private void onDeletePresetClicked(View view) {
        if (this.isCustomPreset && this.presetIndex >= this.presetCount && this.presetIndex < this.customPresetIndex) {
            int pi = this.presetIndex - this.presetCount;
            if (pi >= 0 && pi < PlayerState.getInstance().equalizerPresets.size()) {
                PlayerState.getInstance().equalizerPresets.remove(pi);
                AppSettings.getInstance(this).setCustomPreset(PlayerState.getInstance().equalizerPresets);
                this.presetIndex = 0;
                refreshPresetList();
            }
        }
    }

    /**
     * Positions the band seek bars from one of three sources: the Custom levels, the built-in
     * "equalizer.preset.N" string, or a user preset's levels. Each stored level becomes position
     * level/100 + rangeMax/100. For example, "-300" with range -1500..1500 gives -3 + 15 = 12.
     * With a symmetric range this is the inverse of the band listener's rangeMin + progress*100.
     */
    private void applySavedBandLevels() {
        float[] levels;
        String[] strLevels;
        int i;
        float lvlFloat;
        // The Custom branch loops bandCount times, so its stored string must hold at least
        // bandCount entries.
        if (this.presetIndex == this.customPresetIndex) {
            strLevels = this.prefs.getString("audiofx.eq.bandlevels.custom", this.buildZeroBandLevels(this.bandCount)).split(";");
            levels = new float[this.bandCount];
            for (i = 0; i < levels.length; i++) {
                lvlFloat = levels[i] = Float.parseFloat(strLevels[i]) / 100.0F;
                this.bandSeekBars[i].setProgress((int)(lvlFloat + (float) this.getBandLevelRange()[1] / 100.0F));
            }
        } else if (this.presetIndex < this.presetCount) {
            // The built-in branch loops over every stored entry, so a built-in string must not
            // hold more than 6 entries or more than the number of bound seek bars.
            strLevels = this.prefs.getString("equalizer.preset." + this.presetIndex, this.buildZeroBandLevels(this.bandCount)).split(";");
            levels = new float[strLevels.length];
            for (i = 0; i < strLevels.length; i++) {
                lvlFloat = levels[i] = Float.parseFloat(strLevels[i]) / 100.0F;
                this.bandSeekBars[i].setProgress((int)(lvlFloat + (float) this.getBandLevelRange()[1] / 100.0F));
            }
        } else {
            // For a user preset, its levels are first copied into the ".custom.saved" working key.
            // Band edits (through setBandLevel) and the update dialog then act on that copy, not
            // on the stored preset.
            String custPreset = PlayerState.getInstance().equalizerPresets.get(this.presetIndex - this.presetCount).bandLevels;
            this.prefs.edit().putString("audiofx.eq.bandlevels.custom.saved", custPreset).apply();
            strLevels = custPreset.split(";");
            levels = new float[strLevels.length];
            for (i = 0; i < strLevels.length; i++) {
                lvlFloat = levels[i] = Float.parseFloat(strLevels[i]) / 100.0F;
                this.bandSeekBars[i].setProgress((int)(lvlFloat + (float) this.getBandLevelRange()[1] / 100.0F));
            }
        }
    }

    /**
     * Parses the ';'-separated "equalizer.center_freqs" into ints. The fallback has bandCount
     * zeros, so bandCount must be set before this is called.
     */
    private int[] getCenterFrequencies() {
        String[] strFreqs = this.prefs.getString("equalizer.center_freqs", this.buildZeroBandLevels(this.bandCount)).split(";");
        int[] freqs = new int[strFreqs.length];
        for (int f = 0; f < strFreqs.length; ++f) {
            freqs[f] = Integer.valueOf(strFreqs[f]);
        }
        return freqs;
    }

    /**
     * Returns at least 1 when no error occurs, including when there is no AudioManager (0 is
     * raised to 1), and -1 on any throwable. onCreate skips configuring the volume bar on -1.
     */
    private int getMaxVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        int maxVol = 0;
        try {
            if (audioManager != null) {
                maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            }
            if (maxVol < 1) {
                maxVol = 1;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return -1;
        }
        return maxVol;
    }

    /**
     * Returns 0 when the AudioManager service is unavailable.
     */
    private int getCurrentVolume() {
        int curVol = 0;
        AudioManager audioManager = (AudioManager) this.getSystemService("audio");
        if (audioManager != null) {
            curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return curVol;
    }

    /**
     * Custom edits its own key, and any lower position uses the ".custom.saved" working copy. The
     * band listener only calls this when the selection is at or past presetCount, so in practice
     * the copy belongs to the selected user preset. The stored string must have at least bandCount
     * entries.
     */
    void setBandLevel(int band, int level) {
        String bandLevels = "audiofx.eq.bandlevels.custom";
        if (this.presetIndex < this.customPresetIndex) {
            bandLevels = "audiofx.eq.bandlevels.custom.saved";
        }
        String[] strLevels = this.prefs.getString(bandLevels, this.buildZeroBandLevels(this.bandCount)).split(";");
        // Example: "0;0;0;0;0" with band 2 and level -300 becomes "0;0;-300;0;0".
        strLevels[band] = String.valueOf(level);
        StringBuilder sb = new StringBuilder();
        for (int bi = 0; bi < this.bandCount; ++bi) {
            sb.append(strLevels[bi]).append(";");
        }
        sb.deleteCharAt(sb.length() - 1);
        // Written to both the active key read by the effect refresh and the working key, so the
        // edit is applied now and survives a later reload.
        this.prefs.edit().putString("audiofx.eq.bandlevels", sb.toString()).apply();
        this.prefs.edit().putString(bandLevels, sb.toString()).apply();
        saveSettingsDelayed();
    }

    /**
     * Blurring runs in BlurBackgroundTask's background thread, and only the finished drawable
     * touches the view.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurBackgroundTask().execute(bitmap);
    }

    /**
     * Persists the index, resolves that preset's level string from the same three sources as
     * applySavedBandLevels, makes it the active "audiofx.eq.bandlevels", reloads the controls and
     * schedules a refresh.
     */
    void selectPreset(int presetIndex) {
        this.presetIndex = presetIndex;
        this.prefs.edit().putString("audiofx.eq.preset", String.valueOf(presetIndex)).apply();
        String savedLevels;
        if (presetIndex == this.customPresetIndex) {
            savedLevels = this.prefs.getString("audiofx.eq.bandlevels.custom", this.buildZeroBandLevels(this.bandCount));
        } else if (presetIndex < this.presetCount) {
            savedLevels = this.prefs.getString("equalizer.preset." + presetIndex, this.buildZeroBandLevels(this.bandCount));
        } else {
            savedLevels = PlayerState.getInstance().equalizerPresets.get(presetIndex - this.presetCount).getBandLevels();
        }
        this.prefs.edit().putString("audiofx.eq.bandlevels", savedLevels).apply();
        this.refreshSettings();
        this.saveSettingsDelayed();
    }

    /**
     * First steps the music stream one notch toward the target (raise when progress >= current,
     * otherwise lower), then sets the exact index. Flags 0 show no system volume UI. Errors from
     * either call are swallowed.
     */
    public void setSystemVolume(int progress) {
        AudioManager audManager = (AudioManager) this.getSystemService("audio");
        int currentVolume = this.getCurrentVolume();
        if (audManager != null) {
            try {
                audManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, progress >= currentVolume ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
            } catch (Throwable t) {
            }
        }
        if (audManager != null) {
            try {
                audManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Example: 3 gives "0;0;0". bandCount must be at least 1, because with 0 the builder is empty
     * and deleteCharAt(-1) throws.
     */
    public String buildZeroBandLevels(int bandCount) {
        StringBuilder sb = new StringBuilder();
        for (int b = 0; b < bandCount; ++b) {
            sb.append("0;");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }

    /**
     * Reloads every control from preferences. Bass and virtualizer strengths are stored as strings
     * and parsed here. The stored preset index defaults to Custom and is applied to the spinner
     * only when it lies inside the adapter.
     */
    void refreshSettings() {
        this.refreshPresetList();
        if (this.hasEqualizer) {
            this.applySavedBandLevels();
        }
        if (this.hasBassBoost) {
            this.baseBoostSeekbar.setProgress(Integer.valueOf(this.prefs.getString("audiofx.bass.strength", "0")));
        }
        if (this.hasVirtualizer) {
            this.virtualizerSeekbar.setProgress(Integer.valueOf(this.prefs.getString("audiofx.virtualizer.strength", "0")));
        }
        if (this.hasEqualizer) {
            // If no preset was stored, the default is the "Custom" entry.
            String defaultPreset = String.valueOf(this.customPresetIndex);
            this.presetIndex = Integer.valueOf(this.prefs.getString("audiofx.eq.preset", defaultPreset));
            if (this.presetAdapter != null && this.presetAdapter.getCount() > this.presetIndex) {
                this.spinner.setSelection(this.presetIndex);
            }
        }
    }

    /**
     * Captures the current band positions as the Custom levels and marks Custom as the stored
     * preset. Each position turns back into a level as (rangeMin/100 + progress) * 100, written as
     * a float string. For example, progress 12 with rangeMin -1500 gives (-15 + 12) * 100 =
     * "-300.0", which Float.parseFloat reads back later.
     */
    void copyPresetToCustom() {
        Log.d("EqualizerFragment", "equalizerCopyToCustom()");
        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < this.bandCount; ++ii) {
            float val = this.getBandLevelRange()[0] / 100 + this.bandSeekBars[ii].getProgress();
            sb.append(val * 100.0F).append(";");
        }
        sb.deleteCharAt(sb.length() - 1);
        this.prefs.edit().putString("audiofx.eq.bandlevels.custom", sb.toString()).apply();
        this.prefs.edit().putString("audiofx.eq.preset", String.valueOf(this.customPresetIndex)).apply();
    }

    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
    }

    /**
     * ButterKnife binding must run before the spinner, eqContainer or the bound seek bars are
     * touched, and prefs must be set before any preference read. Both happen partway through, so
     * views used earlier are found by id.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_equalizer);
        // User presets must be in PlayerState before refreshPresetList counts them.
        PlayerState.getInstance().equalizerPresets = AppSettings.getInstance(this).getCustomPreset();
        this.loudnessLayout = (LinearLayout) this.findViewById(R.id.layout_loudness);
        // The loudness row is only shown while effects are enabled in AppSettings.
        if (!AppSettings.getInstance(this).isEqualizer()) {
            this.loudnessLayout.setVisibility(View.GONE);
        }
        this.volumeSeekBar = (SizableSeekBar) this.findViewById(R.id.seek_bar_volume);
        if (this.volumeSeekBar != null && this.getMaxVolume() != -1) {
            this.volumeSeekBar.setMax(this.getMaxVolume());
            this.volumeSeekBar.setProgress(this.getCurrentVolume());
        }
        // Every progress change, from the user or from code, sets the system music volume.
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerActivity.this.setSystemVolume(progress);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Detect which of the equalizer, bass boost and virtualizer effects the device offers.
        try {
            // Each descriptor whose type matches one of the three UUIDs sets the matching flag. If
            // the audio-effect classes are missing, all three flags stay false and those controls
            // are never set up.
            AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
            if (effects != null && effects.length != 0) {
                for (AudioEffect.Descriptor effect : effects) {
                    if (effect.type.equals(UUID.fromString("47382d60-ddd8-11db-bf3a-0002a5d5c51b"))) {
                        this.hasEqualizer = true;
                    } else if (effect.type.equals(UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b"))) {
                        this.hasBassBoost = true;
                    } else if (effect.type.equals(UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b"))) {
                        this.hasVirtualizer = true;
                    }
                }
            }
        } catch (NoClassDefFoundError ignored) {
        }
        this.rootScroll = (ScrollView) this.findViewById(R.id.root_layout);
        // Uses the cached default art drawable when present, otherwise loads and blurs it.
        if (PlayerState.getInstance().defaultArt != null) {
            this.rootScroll.setBackground(PlayerState.getInstance().defaultArt);
        } else {
            this.loadBackground(PlayerState.getInstance().defaultArtUri);
        }
        this.deletePresetButton = (MaterialIconView) this.findViewById(R.id.btnDeletePreset);
        this.deletePresetButton.setOnClickListener((View v) -> EqualizerActivity.this.onDeletePresetClicked(v));
        // Both preset buttons start dark gray, and the spinner listener turns them white when they
        // apply.
        this.deletePresetButton.setColor(Color.DKGRAY);
        this.savePresetButton = (MaterialIconView) this.findViewById(R.id.btnSavePreset);
        this.savePresetButton.setOnClickListener((View v) -> EqualizerActivity.this.onSavePresetClicked(v));
        this.savePresetButton.setColor(Color.DKGRAY);
        this.goBackButton = (MaterialIconView) this.findViewById(R.id.btnGoBack);
        this.goBackButton.setOnClickListener((View v) -> EqualizerActivity.this.onBackClicked(v));
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.unbinder = ButterKnife.bind(this, this.findViewById(android.R.id.content).getRootView());
        Switch eqEnabled = (Switch) this.findViewById(R.id.mySwitch);
        eqEnabled.setChecked(AppSettings.getInstance(this).isEqualizer());
        // Turning effects off also unchecks the loudness switch, whose listener persists that
        // loudness is off, and hides the loudness row. Only the enable path schedules a delayed
        // refresh.
        eqEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MusicPlayer.setEffectsEnabled(isChecked);
                if (isChecked) {
                    MusicPlayer.setEffectsEnabled(isChecked);
                }
                AppSettings.getInstance(EqualizerActivity.this).setEqualizer(isChecked);
                if (!isChecked) {
                    if (EqualizerActivity.this.loudnessSwitch != null) {
                        EqualizerActivity.this.loudnessSwitch.setChecked(false);
                    }
                    if (EqualizerActivity.this.loudnessLayout != null) {
                        EqualizerActivity.this.loudnessLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (EqualizerActivity.this.loudnessLayout != null) {
                        EqualizerActivity.this.loudnessLayout.setVisibility(View.VISIBLE);
                    }
                    EqualizerActivity.this.saveSettingsDelayed();
                }
            }
        });
        this.loudnessEnabled = this.prefs.getBoolean("audiofx.enhancer.enable", false);
        this.loudnessSwitch = (Switch) findViewById(R.id.switch_loudness);
        this.loudnessSwitch.setChecked(this.prefs.getBoolean("audiofx.enhancer.enable", false));
        this.loudnessSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> EqualizerActivity.this.onLoudnessToggled(buttonView, isChecked));
        // Gain range is 0..10000. Drags change the field only while loudness is enabled, and the
        // value is saved and applied when the touch is released.
        this.loudnessSeekbar.setMax(10000);
        this.loudnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && EqualizerActivity.this.loudnessEnabled) {
                    EqualizerActivity.this.loudnessGain = progress;
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (EqualizerActivity.this.loudnessEnabled) {
                    EqualizerActivity.this.prefs.edit().putInt("audiofx.enhancer.value.targetGain", EqualizerActivity.this.loudnessGain).apply();
                    MusicPlayer.refreshAudioEffects();
                }
            }
        });
        if (this.loudnessEnabled) {
            this.loudnessSeekbar.setProgress(this.prefs.getInt("audiofx.enhancer.value.targetGain", 0));
        }
        this.saveSettingsDelayed();
        new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        // Built-in presets gray out both buttons, user presets enable both, and Custom enables
        // only save, since Custom can't be deleted.
        this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                EqualizerActivity.this.presetIndex = position;
                EqualizerActivity.this.selectPreset(position);
                if (position >= EqualizerActivity.this.presetCount) {
                    EqualizerActivity.this.isCustomPreset = true;
                    if (position < EqualizerActivity.this.customPresetIndex) {
                        EqualizerActivity.this.deletePresetButton.setColor(Color.WHITE);
                        EqualizerActivity.this.savePresetButton.setColor(Color.WHITE);
                        return;
                    }
                    EqualizerActivity.this.savePresetButton.setColor(Color.WHITE);
                    EqualizerActivity.this.deletePresetButton.setColor(Color.DKGRAY);
                } else {
                    EqualizerActivity.this.isCustomPreset = false;
                    EqualizerActivity.this.deletePresetButton.setColor(Color.DKGRAY);
                    EqualizerActivity.this.savePresetButton.setColor(Color.DKGRAY);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // presetIndex still holds its initial value here. onResume's refreshSettings later
        // restores the stored selection.
        refreshPresetList();
        if (this.presetAdapter != null && this.presetAdapter.getCount() > this.presetIndex) {
            this.spinner.setSelection(this.presetIndex);
        }
        // Five bands are assumed when the count was never stored.
        this.bandCount = Integer.parseInt(this.prefs.getString("equalizer.number_of_bands", "5"));
        int[] centerFreqs = this.getCenterFrequencies();
        int[] levelRange = this.getBandLevelRange();
        for (int i = 0; i < this.bandCount; ++i) {
            String unit = "";
            // The stored frequency is integer-divided by 1000 before the unit check. For example,
            // 62500 gives 62 and "62 Hz", and 14000000 gives 14000, then 14 with "k", shown as "14
            // kHz".
            float centerFreq = (float)(centerFreqs[i] / 1000);
            if (centerFreq >= 1000.0F) {
                unit = "k";
                centerFreq /= 1000.0F;
            }
            this.eqContainer.findViewById(bandTopIds[i][0]).setVisibility(View.VISIBLE);
            this.eqContainer.findViewById(bandSideTextIds[i][0]).setVisibility(View.GONE);
            this.eqContainer.findViewById(bandTopIds[i][1]).setVisibility(View.VISIBLE);
            this.eqContainer.findViewById(bandSideTextIds[i][1]).setVisibility(View.GONE);
            ((TextView)this.eqContainer.findViewById(bandTopIds[i][0])).setText(formatString("%.0f ", centerFreq) + unit + "Hz");
            this.bandSeekBars[i] = (VerticalSeekBar)this.eqContainer.findViewById(bandTopIds[i][1]);
            // One step per 100 units of level. With the default range -1500..1500 the max is 15 -
            // (-15) = 30.
            this.bandSeekBars[i].setMax(levelRange[1] / 100 - levelRange[0] / 100);
            this.bandSeekBars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // A user drag on a built-in preset first copies all positions to Custom, then
                // selects Custom in the spinner, whose listener makes those levels active. With a
                // user preset or Custom selected, the position becomes rangeMin + progress*100
                // (progress 12 and -1500 give -300) and is stored through setBandLevel.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int trackIdx = 0;
                        int idx = seekBar.getId();
                        for (int ii = 0; ii < bandTopIds.length; ++ii) {
                            if (bandTopIds[ii][1] == idx) {
                                trackIdx = ii;
                            }
                        }
                        if (EqualizerActivity.this.presetIndex < EqualizerActivity.this.presetCount) {
                            EqualizerActivity.this.copyPresetToCustom();
                            if (EqualizerActivity.this.presetAdapter != null && EqualizerActivity.this.presetAdapter.getCount() > EqualizerActivity.this.customPresetIndex) {
                                EqualizerActivity.this.spinner.setSelection(EqualizerActivity.this.customPresetIndex);
                            }
                        } else {
                            int level = EqualizerActivity.this.getBandLevelRange()[0] + progress * 100;
                            EqualizerActivity.this.setBandLevel(trackIdx, level);
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Effects are applied once per drag, on release.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    MusicPlayer.refreshAudioEffects();
                }
            });
        }
        // Strength runs 0..1000 and is stored as a string. Dragging turns the effect on. A touch
        // that starts at 0 turns it on, and one that ends at 0 turns it off, so zero strength
        // leaves the effect disabled.
        if (this.hasBassBoost) {
            this.baseBoostSeekbar.setMax(1000);
            this.baseBoostSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.bass.enable", true).apply();
                        EqualizerActivity.this.prefs.edit().putString("audiofx.bass.strength", String.valueOf(progress)).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (seekBar.getProgress() == 0) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.bass.enable", true).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (seekBar.getProgress() == 0) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.bass.enable", false).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }
            });
        }
        // Same enable and strength handling as bass boost, using the virtualizer keys.
        if (this.hasVirtualizer) {
            this.virtualizerSeekbar.setMax(1000);
            this.virtualizerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.virtualizer.enable", true).apply();
                        EqualizerActivity.this.prefs.edit().putString("audiofx.virtualizer.strength", String.valueOf(progress)).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (seekBar.getProgress() == 0) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.virtualizer.enable", true).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (seekBar.getProgress() == 0) {
                        EqualizerActivity.this.prefs.edit().putBoolean("audiofx.virtualizer.enable", false).apply();
                        MusicPlayer.refreshAudioEffects();
                    }

                }
            });
        }
    }

    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Unregisters before pausing so EqualizerManager no longer calls back into this screen while
     * it is paused.
     */
    public void onPause() {
        EqualizerManager.getInstance().unregister(this);
        super.onPause();
    }

    /**
     * Registers with EqualizerManager, then reloads the controls in case settings changed while
     * the screen was paused.
     */
    public void onResume() {
        super.onResume();
        EqualizerManager.getInstance().register(this);
        this.refreshSettings();
    }

    /**
     * Each call posts its own 500 ms runnable on a new Handler bound to the calling thread's
     * looper. Nothing is cancelled, so calls that come close together each cause a refresh.
     */
    void saveSettingsDelayed() {
        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                MusicPlayer.refreshAudioEffects();
            }
        }, 500L);
    }

    /**
     * Parses "min;max" from preferences, or returns {-1500, 1500} when unset or empty. Callers use
     * index 0 as the minimum and index 1 as the maximum, and preferences are read again on every
     * call.
     */
    int[] getBandLevelRange() {
        String range = this.prefs.getString("equalizer.band_level_range", null);
        if (range != null && !range.isEmpty()) {
            String[] strLevels = range.split(";");
            int[] result = new int[strLevels.length];
            for (int i = 0; i < strLevels.length; ++i) {
                result[i] = Integer.valueOf(strLevels[i]);
            }
            return result;
        } else {
            return new int[]{-1500, 1500};
        }
    }

    /**
     * Builds the spinner labels from the '|'-separated built-in names, then the user preset names,
     * then Custom last. For example, 3 built-in and 2 user presets give 6 labels, with Custom at
     * 5. With no presets, the empty stored string splits to one "" entry at 0, which Custom then
     * overwrites. The stored names must not exceed the array length. The adapter is replaced, and
     * presetIndex reselected, only when its size differs or presetsChanged is set.
     */
    public void refreshPresetList() {
        int numberOfPresets = Integer.parseInt(this.prefs.getString("equalizer.number_of_presets", "0"));
        this.presetCount = numberOfPresets;
        if (PlayerState.getInstance().equalizerPresets.size() > 0) {
            numberOfPresets += PlayerState.getInstance().equalizerPresets.size();
        }
        this.presetNames = new String[numberOfPresets + 1];
        String[] storedNames = this.prefs.getString("equalizer.preset_names", "").split("\\|");
        for (short i = 0; i < storedNames.length; ++i) {
            this.presetNames[i] = storedNames[i];
        }
        if (PlayerState.getInstance().equalizerPresets.size() > 0) {
            for (int i = this.presetCount; i < numberOfPresets; ++i) {
                this.presetNames[i] = PlayerState.getInstance().equalizerPresets.get(i - this.presetCount).name;
            }
        }
        this.presetNames[numberOfPresets] = this.getString(R.string.custom);
        this.customPresetIndex = numberOfPresets;
        if ((this.presetAdapter == null || this.presetAdapter.getCount() != this.presetNames.length) || this.presetsChanged) {
            this.presetsChanged = false;
            this.presetAdapter = new FontArrayAdapter<>(this, R.layout.spinner_item, this.presetNames);
            this.presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.spinner.setAdapter(this.presetAdapter);
            this.spinner.setSelection(this.presetIndex);
        }

    }

    /**
     * Blurs a bitmap with radius 6 off the UI thread and sets it as the scroll view's background.
     * A failed blur yields null, and the current background stays.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {
        private BlurBackgroundTask() {
        }

        @Override
        protected Drawable doInBackground(Bitmap[] params) {
            return this.decodeBlurred(params);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            this.applyBackground(result);
        }

        protected void applyBackground(Drawable result) {
            if (result != null) {
                EqualizerActivity.this.rootScroll.setBackground(result);
            }

        }

        protected Drawable decodeBlurred(Bitmap... params) {
            Drawable dw = null;

            try {
                dw = BitmapUtils.blurBitmap(params[0], EqualizerActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return dw;
        }
    }
}

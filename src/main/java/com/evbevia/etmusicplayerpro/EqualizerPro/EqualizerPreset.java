package com.evbevia.etmusicplayerpro.EqualizerPro;

/**
 * A user equalizer preset: a name and its band levels in millibels, separated by ';'.
 */
public class EqualizerPreset {
    public String name;
    public String bandLevels;

    public EqualizerPreset(String name, String bandLevels) {
        this.name = name;
        this.bandLevels = bandLevels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBandLevels() {
        return bandLevels;
    }
}

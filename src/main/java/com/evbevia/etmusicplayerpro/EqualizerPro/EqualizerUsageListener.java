/*
 * Callbacks that are told when equalizer use starts and when it stops.
 */
package com.evbevia.etmusicplayerpro.EqualizerPro;

public interface EqualizerUsageListener {
    void onActive();
    void onInactive();
}

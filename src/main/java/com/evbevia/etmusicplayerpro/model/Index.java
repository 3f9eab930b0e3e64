/*
 * Wraps a single int; BackgroundAdapter uses only how many of these it holds.
 */
package com.evbevia.etmusicplayerpro.model;

public class Index {
    int index;

    public Index(int index) {
        this.index = index;
    }
}

/*
 * Pairs a display text with a value and a checked flag that starts true, so new items begin
 * ticked.
 */
package com.evbevia.etmusicplayerpro.model;

public class CheckableItem {
    public boolean checked = true;

    public String text;

    public String value;

    public CheckableItem()
    {
    }

    public CheckableItem(String text, String value) {
        this.text = text;
        this.value = value;
    }
}

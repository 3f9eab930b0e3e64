/*
 * Holds a key string and a value string in public fields; the empty constructor leaves both null.
 */
package com.evbevia.etmusicplayerpro.model;

public class KeyValue {

    public String key;
    public String value;

    public KeyValue()
    {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

}

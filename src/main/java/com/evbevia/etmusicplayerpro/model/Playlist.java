/*
 * Immutable pair of a playlist's numeric id and its name, both fixed when it is built.
 */
package com.evbevia.etmusicplayerpro.model;

public class Playlist {
    private final long id;
    private final String name;

    public Playlist(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }
}

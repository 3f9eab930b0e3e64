/*
 * Names a folder by display name and path and tallies its songs; PlayerState.addFolder creates one
 * item per new path and increments it for each further song.
 */
package com.evbevia.etmusicplayerpro.model;

public class FolderItem {
    /**
     * Starts at one because the item is created for its first song.
     */
    private int count = 1;
    public boolean selected = false;
    private boolean active = false;

    private String name;
    private String path;

    public FolderItem(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public int getCount() {
        return this.count;
    }

    public void increment() {
        this.count = 1 + this.count;
    }
}

/*
 * Describes a media row by id, title and list position, plus a public selected flag and a private
 * active flag. Defaults of -1 and an empty title mark an entry whose setters have not run yet.
 */
package com.evbevia.etmusicplayerpro.model;

public class MediaEntry {
    public boolean selected = false;
    private boolean active = false;

    private long id = -1L;
    private String title = "";
    private int position = -1;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public int getPosition() {
        return this.position;
    }
}

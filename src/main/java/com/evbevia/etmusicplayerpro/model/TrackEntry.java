/*
 * Describes one track in an ordered list by id, title, path, a long duration, a list position and
 * an order value, plus a public selected flag and a private playing flag.
 */
package com.evbevia.etmusicplayerpro.model;

public class TrackEntry {
    public boolean selected = false;
    /**
     * The initializer value 0 never survives, because both constructors set position.
     */
    private int position = 0;
    private boolean playing = false;

    private long id;
    private String title;
    private String path;
    private long duration;
    private int order;

    public TrackEntry() {
        this.id = -1L;
        this.title = "";
        this.path = "";
        this.duration = -1L;
        this.position = -1;
        this.order = -1;
    }

    /**
     * Position and order are both int and sit side by side, so callers must keep their argument
     * order.
     */
    public TrackEntry(long id, String title, String path, long duration, int position, int order) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.duration = duration;
        this.position = position;
        this.order = order;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPlaying() {
        return this.playing;
    }

    public String getPath() {
        return this.path;
    }

    public long getId() {
        return this.id;
    }

    public int getPosition() {
        return this.position;
    }

    public String getTitle() {
        return this.title;
    }
}

/*
 * Describes one queued track by id, title, duration and position, with a public selected flag and
 * a private playing flag.
 */
package com.evbevia.etmusicplayerpro.model;

public class QueueEntry {
    public boolean selected = false;
    private boolean playing = false;

    private long id;
    private String title;
    private int position;
    private int duration;

    /**
     * The number fields become -1 and the title empty, marking an entry that has not been filled.
     */
    public QueueEntry() {
        this.id = -1L;
        this.title = "";
        this.position = -1;
        this.duration = -1;
    }

    /**
     * Duration comes before position in the arguments; both are int, so swapped arguments still
     * compile.
     */
    public QueueEntry(long id, String title, int duration, int position) {
        this.id = id;
        this.title = title;
        this.position = position;
        this.duration = duration;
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

    public int getDuration() {
        return this.duration;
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

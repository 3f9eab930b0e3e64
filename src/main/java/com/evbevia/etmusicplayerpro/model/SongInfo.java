/*
 * Carries one song's library data: ids, title, artist, path, duration in milliseconds and track
 * number, plus album, composer, folder and uri from the longer constructors. Each constructor
 * takes the fields of the one before it and adds more, and any field a constructor does not take
 * stays null, including in the empty constructor. Equality and hashing use only the id, so the
 * flags and all text are ignored when songs are compared or placed in hash sets.
 */
package com.evbevia.etmusicplayerpro.model;

public class SongInfo {

    public boolean selected = false;
    private boolean active = false;

    private long id;
    private long albumId;
    private long artistId;
    private String title;
    private String artist;
    private String path;
    private int durationMs;
    private int trackNumber;
    private String album;
    private String composer;
    private String folder;
    private String uri;
    /**
     * Uses -1 for ids, duration and track number, and empty strings for title, artist and
     * path, to mark an unfilled song.
     */
    public SongInfo()
    {
        this.id = -1L;
        this.albumId = -1L;
        this.artistId = -1L;
        this.title = "";
        this.artist = "";
        this.path = "";
        this.durationMs = -1;
        this.trackNumber = -1;
    }

    public SongInfo(long id, long albumId, long artistId, String title, String artist, String path, int durationMs, int trackNumber) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.durationMs = durationMs;
        this.trackNumber = trackNumber;
    }

    /**
     * Leaves uri null; only the twelve-argument constructor sets it.
     */
    public SongInfo(long id, long albumId, long artistId, String title, String artist, String path, int durationMs, int trackNumber, String album, String composer, String folder) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.durationMs = durationMs;
        this.trackNumber = trackNumber;
        this.album = album;
        this.composer = composer;
        this.folder = folder;
    }

    public SongInfo(long id, long albumId, long artistId, String title, String artist, String path, int durationMs, int trackNumber, String album, String composer, String folder, String uri)
    {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artist = artist;
        this.path = path;
        this.durationMs = durationMs;
        this.trackNumber = trackNumber;
        this.album = album;
        this.composer = composer;
        this.folder = folder;
        this.uri = uri;
    }

    /**
     * Folder is the only text field with a setter, so it can be filled in after construction.
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return this.active;
    }

    public long getAlbumId() {
        return this.albumId;
    }

    public String getPath() {
        return this.path;
    }

    public long getArtistId() {
        return this.artistId;
    }

    public String getArtist() {
        return this.artist;
    }

    public int getDurationSeconds() {
        // Integer division drops the remainder: 215999 ms gives 215 seconds, and the unfilled
        // value -1 gives 0.
        return this.durationMs / 1000;
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getComposer() {
        return this.composer;
    }

    public String getFolder() {
        return this.folder;
    }
    public String getUri(){return  this.uri;}

    @Override
    public boolean equals(Object o) {
        // Two songs with the same id are equal even if their titles differ, and every unfilled
        // song with id -1 equals every other.
        return o instanceof SongInfo && ((SongInfo) o).id == id;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, which keeps the two consistent for HashSet and
        // HashMap.
        return Long.hashCode(id);
    }
}

/*
 * Holds app-wide player and library state in one shared object whose public fields other classes
 * read and write directly. The constructor sets defaults: empty lists, shuffle and repeat off, the
 * first background drawable as default art, and a fixed tab order. Song lookups work two ways:
 * getSongById fills the trackItems cache on first use and then searches it, while findSongById
 * queries the loader every time. addFolder tallies songs per folder path, and invalidateLists
 * raises the change flags and replaces the session id list.
 */
package com.evbevia.etmusicplayerpro.state;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerPreset;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.model.CountedItem;
import com.evbevia.etmusicplayerpro.model.CountedRecord;
import com.evbevia.etmusicplayerpro.model.FolderItem;
import com.evbevia.etmusicplayerpro.model.KeyValue;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.tabs.TabItem;

import java.util.ArrayList;
import java.util.List;

public class PlayerState {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * sees the same object.
     */
    private static PlayerState instance = new PlayerState();

    public List<String> queueNames;
    public List<TabItem> tabs;
    public Drawable defaultArt;
    public long sessionId;
    public long genreId;
    public long playlistId;
    public long artistId;
    public long lastAudioId;
    public long sessionStart;
    public long sessionTime;
    public long notificationTime;

    public boolean shuffleEnabled;
    public boolean repeatEnabled;
    public boolean showPlaceholders;
    public boolean flagH;
    public boolean selectionMode;
    public boolean flagL;
    public boolean songsChanged;
    public boolean albumsChanged;
    public boolean artistsChanged;
    public boolean genresChanged;
    public boolean playlistsChanged;
    public boolean foldersChanged;
    public boolean songsReadyForAlbums;
    public boolean songsReadyForArtists;
    public boolean shuffleDefault;
    public boolean repeatDefault;
    public boolean listEditedByHand;
    public boolean flagR2;
    public boolean albumSongsChanged;
    public boolean libraryChanged;
    public boolean libraryLoading;
    public boolean refreshRequested;
    public boolean refreshFragments;
    public boolean pendingCoverRefresh;
    public boolean pagerInitialized;
    public boolean ignorePageChange;
    public boolean suppressAutoScroll;
    public boolean playlistCreated;
    public long currentSongId;

    public int queueIndex;
    public int sessionCount;
    public int songsTab;
    public int albumsTab;
    public int artistsTab;
    public int genresTab;
    public int playlistsTab;
    public int foldersTab;
    public int themeIndex;
    public int playlistType;

    public String sessionTitle;
    public String sessionFolder;
    public String sessionArtist;
    public String playlistName;
    public String genreName;
    public String folderName;
    public String defaultArtUri;

    public ArrayList<KeyValue> sessionKeyValues;

    public PendingIntent notificationIntent;

    public ArrayList<CountedItem> sessionItems;

    public ArrayList<CountedRecord> sessionSongs;

    public ArrayList<Long> sessionIds;

    public ArrayList<FolderItem> folderItems;

    /**
     * Cache of all songs for getSongById, empty until the first lookup.
     */
    public ArrayList<SongInfo> trackItems;

    public Intent launchIntent;

    public Bitmap artBitmap;

    public Bitmap artBitmapSmall;

    public ArrayList<EqualizerPreset> equalizerPresets;

    private PlayerState()
    {
        this.equalizerPresets = new ArrayList<>();
        this.shuffleEnabled = false;
        this.launchIntent = new Intent();
        this.repeatEnabled = false;
        // Points at the same drawable as background choice 1.
        this.defaultArtUri = "drawable://" + com.evbevia.etmusicplayerpro.R.drawable.bg1;
        this.showPlaceholders = false;
        this.flagH = false;
        this.selectionMode = false;
        this.queueNames = new ArrayList<>();
        this.queueIndex = 0;
        this.flagL = false;
        this.songsChanged = false;
        this.albumsChanged = false;
        this.artistsChanged = false;
        this.genresChanged = false;
        this.playlistsChanged = false;
        this.foldersChanged = false;
        this.songsReadyForAlbums = false;
        this.songsReadyForArtists = false;
        this.sessionItems = new ArrayList<>();
        this.sessionSongs = new ArrayList<>();
        this.sessionIds = new ArrayList<>();
        // These defaults start on, unlike shuffleEnabled and repeatEnabled, which start off.
        this.shuffleDefault = true;
        this.repeatDefault = true;
        this.sessionKeyValues = new ArrayList<>();
        // The default tab slots, where playlistsTab (3) comes before genresTab (4).
        this.songsTab = 0;
        this.albumsTab = 1;
        this.artistsTab = 2;
        this.genresTab = 4;
        this.playlistsTab = 3;
        this.foldersTab = 5;
        this.listEditedByHand = false;
        this.flagR2 = false;
        this.sessionTime = 0L;
        this.lastAudioId = 0L;
        this.defaultArt = null;
        this.artBitmap = null;
        this.artBitmapSmall = null;
        this.sessionCount = 0;
        this.sessionStart = 0L;
        this.themeIndex = 0;
        this.folderItems = new ArrayList<>();
        this.trackItems = new ArrayList<>();
        this.albumSongsChanged = false;
    }

    public static PlayerState getInstance() {
        return instance;
    }

    // Loads the song list on first use, then looks the song up by id.
    public SongInfo getSongById(long id, Context context) {
        int i;
        // A null or empty cache counts as unloaded, so when the loader finds no songs each later
        // call loads again.
        if ((this.trackItems == null) || (this.trackItems.size() <= 0)) {
            // The result replaces the cache, and later calls reuse it until trackItems is emptied
            // or replaced.
            this.trackItems = SongLoader2.getAllSongs(context);
            for (i = 0; i < this.trackItems.size(); i++)
                if (this.trackItems.get(i).getId() == id)
                    return this.trackItems.get(i);
        }
        else
            for (i = 0; i < this.trackItems.size(); i++)
                if (this.trackItems.get(i).getId() == id)
                    return this.trackItems.get(i);
        // Null means no song has that id, so callers must check for it.
        return null;
    }

    public SongInfo findSongById(Activity activity, long id) {
        // Reads the full song list on every call and leaves the trackItems cache untouched.
        ArrayList<SongInfo> songs = SongLoader2.getAllSongs(activity);
        if (songs != null)
            for (int i = 0; i < songs.size(); i++)
                if (songs.get(i).getId() == id)
                    return songs.get(i);
        return null;
    }

    // Counts another song in an already known folder, or adds the folder.
    public void addFolder(String name, String path) {
        // The loop does not stop at a match, but this method adds a folder only when no entry has
        // that path. For example, addFolder("Music", "/a") called twice leaves one item for "/a"
        // with count 2. "/a" and "/a/" count as separate folders because paths are compared
        // exactly.
        int found = 0;
        for (int i = 0; i < this.folderItems.size(); i++) {
            if (this.folderItems.get(i).getPath().equals(path)) {
                this.folderItems.get(i).increment();
                found = 1;
            }
        }
        if (found == 0)
            this.folderItems.add(new FolderItem(name, path));
    }

    public void invalidateLists() {
        // A new list is assigned rather than the old one cleared, so anyone still holding the old
        // list keeps its contents.
        this.sessionIds = new ArrayList<>();
        // Nothing in this class sets these flags back to false.
        this.songsChanged = true;
        this.albumsChanged = true;
        this.artistsChanged = true;
        this.genresChanged = true;
        this.playlistsChanged = true;
        this.foldersChanged = true;
        this.libraryChanged = true;
        this.albumSongsChanged = true;
        this.refreshFragments = true;
    }
}

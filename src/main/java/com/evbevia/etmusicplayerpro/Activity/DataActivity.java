/*
 * Runs the main library screen: a six-page pager of song, album, artist, playlist, genre and
 * folder lists, a bottom now-playing bar, a navigation drawer and a sleep-timer dialog. Start-up
 * goes from onCreate through an optional storage-permission check to initMainUi, which builds the
 * bar, the background, the floating button, the pages and the timer dialog in that order. A
 * refreshRunnable tick every 100 ms keeps the bar's text, art and play icon in step with
 * MusicPlayer. The same tick reloads the visible page when the shared appState marks its data
 * changed. Multi-selection spans pages: counts, ids and songs are merged from the fragments and
 * handed to MusicPlayer or AppUtils after a short delay. Fragments are always reached by fixed
 * adapter index, so each lookup depends on the order setupPagerAdapter adds them.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.fragments.AlbumScrollFragment;
import com.evbevia.etmusicplayerpro.fragments.ArtistFragment;
import com.evbevia.etmusicplayerpro.fragments.FolderFragment;
import com.evbevia.etmusicplayerpro.fragments.GenreFragment;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.fragments.SectionsPagerAdapter;
import com.evbevia.etmusicplayerpro.fragments.SongFragment;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.view.ArtistImageView;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.ArtPageTransformer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Also serves as the navigation drawer's item listener; onCreate registers it with the drawer's
 * NavigationView.
 */
public class DataActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    MaterialIconView btnSkipPrevious;
    MaterialIconView btnSkipNext;
    /**
     * Page indices that match the order setupPagerAdapter adds fragments, with playlists at 3 and
     * genres at 4; the switch statements below use the same numbers as literals.
     */
    final int tabSongs = 0;
    final int tabAlbums = 1;
    final int tabArtists = 2;
    final int tabGenres = 4;
    final int tabPlaylist = 3;
    final int tabFolder = 5;
    Toolbar toolbar;
    PlayPauseDrawable playPauseDrawable;
    /**
     * Index of the visible page, set by onPageSelected and onMenuOptionClicked. It picks which
     * page refreshCurrentTab and refreshTabContent reload, which options menu is inflated, which
     * setting a sort item writes, and whether palette colours reach the bottom bar.
     */
    int currentTab;

    private boolean indicatorShown;
    private AppSettings settings;

    private ViewPager viewPager;
    /**
     * True until the first onResume pass ends, so that pass does not reload a background that
     * initMainUi has just set.
     */
    boolean firstResume;
    /**
     * Set in onCreate when the activity hands off to SplashActivity; onResume then skips all its
     * work because no views were built.
     */
    boolean restarting;
    final PermissionCallback permissionCallback;
    /**
     * Last play state seen by syncPlayPauseIcon; starts false.
     */
    private boolean wasPlaying;


    /**
     * Loading indicator created by addArtistImageView; syncPlayState starts and stops it.
     */
    public ArtistImageView artistImageView;
    /**
     * Audio id last shown in the bottom bar; -1 makes the first tick with a real track fill the
     * bar and load its art.
     */
    long lastSongId;
    public Runnable refreshRunnable;
    boolean updatePending;
    /**
     * Songs gathered by collectSelectedSongs and read later by the delayed playlist and share
     * runnables.
     */
    ArrayList<SongInfo> selectedSongs;
    /**
     * Most recent album art, written by LoadAlbumArtTask on its background thread and drawn in
     * onPostExecute.
     */
    Bitmap albumArt;
    int viewMode;
    public Runnable timerRunnable;
    /**
     * Seconds left on the sleep timer as computed by the last timerRunnable tick.
     */
    long remainingSeconds;
    FloatingActionButton fab;

    /**
     * Loads the playing album's art for the bottom-bar thumbnail; refreshRunnable starts one each
     * time the track changes. The String parameter and result carry no data.
     */
    private class LoadAlbumArtTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {

            // get album art url
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            // The decode runs off the main thread. albumArt is a field, so a failed decode keeps
            // whatever art the field already held, and artBitmap is used only while it is null.
            long artworkId = MusicPlayer.getCurrentAlbumId();

            // Album art rows are addressed by appending the album id to the album-art content URI,
            // so album id 42 gives that base URI followed by /42.
            Uri uri = ContentUris.withAppendedId(artworkUri, artworkId);

            // An id of zero or below skips the lookup, leaving albumArt as it was.
            if (artworkId > 0) {
                // getPathFromUri returns null when the provider has no file path for the album,
                // and then no decode is tried.
                String path = getPathFromUri(uri);
                if(path != null){
                    // Decodes a downsampled copy, passing the screen density and 250 to
                    // BitmapLoader as sizing inputs.
                    albumArt = BitmapLoader.decodeSampledBitmap(path, getDensity(),250);
                }
                if(albumArt == null){
                    albumArt = appState.artBitmap;
                }
            }

            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so it may touch the thumbnail; nothing is drawn while no
            // art has been obtained.
            if(albumArt != null)
                crossfadeArt(DataActivity.this, thumbnail, albumArt);
        }
    }

    /**
     * The runnables, callbacks and pager adapter are created here, before any view exists; the
     * adapter starts empty and setupTabs fills it.
     */
    public DataActivity() {
        this.playPauseDrawable = new PlayPauseDrawable();
        this.currentTab = 0;
        this.indicatorShown = false;
        this.firstResume = true;
        this.restarting = false;
        // Receives the outcome of the runtime storage request made in checkStoragePermission.
        this.permissionCallback = new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // With no current track (id -1), MusicPlayer.playOrPause and refresh are called
                // before the UI is built; a track that is already loaded is left alone.
                if (MusicPlayer.getCurrentAudioId() == -1L) {
                    MusicPlayer.playOrPause();
                    MusicPlayer.refresh();
                }
                initMainUi();
            }

            @Override
            public void onPermissionDenied() {
                // Denial closes the activity, so initMainUi never runs.
                finish();
            }
        };
        this.wasPlaying = false;
        this.lastSongId = -1L;
        // Main-thread tick that reposts itself every 100 ms on btnPlayPause until onStop removes
        // it. Each pass updates the loading indicator, reloads the visible page if its data
        // changed, refreshes title, artist and art when the audio id changes, then syncs the play
        // icon.
        this.refreshRunnable = new Runnable() {
            @Override
            public void run() {
                syncPlayState();
                refreshCurrentTab();
                // Comparing with lastSongId rebuilds title, artist and art once per track change,
                // not on every tick; id -1, meaning nothing loaded, keeps the old text.
                if (lastSongId != MusicPlayer.getCurrentAudioId() && MusicPlayer.getCurrentAudioId() != -1L) {
                    // When appState.showPlaceholders is set, the section labels for songs and
                    // artists replace the real track and artist names.
                    if (!appState.showPlaceholders) {
                        titleText.setText(MusicPlayer.getTrackName());
                        artistText.setText(MusicPlayer.getArtistName());
                    } else {
                        titleText.setText(getString(R.string.songs));
                        artistText.setText(getString(R.string.artists));
                    }
                    // Recorded before the art task starts, so the next tick does not launch a
                    // second task for the same track.
                    lastSongId = MusicPlayer.getCurrentAudioId();
                    new LoadAlbumArtTask().execute("");
                }
                syncPlayPauseIcon();
                // Scheduling the next tick at the end keeps one pending tick per chain, spaced 100
                // ms from the end of this pass.
                btnPlayPause.postDelayed(refreshRunnable, 100L);
            }
        };
        this.updatePending = false;
        this.selectedSongs = new ArrayList<SongInfo>();
        this.viewMode = 1;
        this.pagerAdapter = new SectionsPagerAdapter(this.getSupportFragmentManager());
        // Sleep-timer countdown, reposted every 100 ms on btnStart while appState.sessionCount is
        // 1. It does nothing before setupSleepTimer has built the dialog.
        this.timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (sleepTimerDialog != null) {
                    if (appState.sessionCount == 1) {
                        // sessionStart holds the timer length in ms and notificationTime the
                        // moment it began, so the result is length minus elapsed. Example: a
                        // 600000 ms timer started 90000 ms ago gives (600000 - 90000) / 1000 = 510
                        // s.
                        remainingSeconds = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000L;
                        // Division truncates toward zero, so the value only turns negative once
                        // the end is passed by a full second; the timer is then marked idle, the
                        // dialog reset and the chain ended.
                        if (remainingSeconds < 0L) {
                            appState.sessionCount = 0;
                            showTimerIdle();
                            if (timerRunnable != null) {
                                btnStart.removeCallbacks(timerRunnable);
                            }
                            return;
                        }
                        // The minutes field doubles as the countdown display while the timer runs.
                        minutesInput.setText(AppUtils.formatDuration(DataActivity.this, remainingSeconds));
                        btnStart.postDelayed(timerRunnable, 100L);
                        return;
                    } else {
                        // A tick that finds no running timer resets the dialog and does not
                        // repost, which ends the chain.
                        showTimerIdle();
                        if (timerRunnable != null) {
                            btnStart.removeCallbacks(timerRunnable);
                        }
                    }
                }
            }
        };
        this.remainingSeconds = 0L;
    }

    /**
     * With the permission already held, initMainUi runs at once; otherwise PermissionHelper asks
     * and permissionCallback either builds the UI or finishes later.
     */
    private void checkStoragePermission() {
        if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            initMainUi();
        } else {
            PermissionHelper.askForPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
        }
    }

    /**
     * rootLayout receives the blurred background; bottomBar is the now-playing bar tinted from
     * album art.
     */
    LinearLayout rootLayout;
    LinearLayout bottomBar;

    /**
     * Mirrors appState.libraryLoading into the loading indicator on each tick. When loading begins
     * it also resets the artist list or refreshes the albums if that page is showing; the
     * getCount() > 4 test keeps the fixed-index casts from running before the pages are added.
     */
    private void syncPlayState() {
        if (appState.libraryLoading) {
            // indicatorShown makes start and stop happen once per change in the loading state,
            // not on every tick.
            if (!this.indicatorShown) {
                this.indicatorShown = true;
                if (this.currentTab == 2 && this.pagerAdapter.getCount() > 4) {
                    ((ArtistFragment) this.pagerAdapter.getItem(2)).resetArtists();
                }
                if (this.currentTab == 1 && this.pagerAdapter.getCount() > 4) {
                    ((AlbumScrollFragment) this.pagerAdapter.getItem(1)).refreshAlbums();
                }
                this.artistImageView.start();
            }
        } else if (this.indicatorShown) {
            this.indicatorShown = false;
            this.artistImageView.stop();
        }
    }

    TextView titleText;
    TextView artistText;

    ImageButton btnPlayPause;
    ImageView thumbnail;

    /**
     * Binds the bottom now-playing bar and its controls, starts the refresh tick and shows any art
     * already cached. Taps on the controls reach MusicPlayer 200 ms after the touch.
     */
    private void setupMainViews() {
        this.thumbnail = (ImageView) this.findViewById(R.id.imgViewMainThumbbar);
        this.bottomBar = (LinearLayout) this.findViewById(R.id.bottom_bar);
        this.bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Opening the now-playing screen waits 200 ms after the tap.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BitmapLoader.openNowPlaying(DataActivity.this);
                    }
                }, 200L);
            }
        });

        this.titleText = (TextView) this.findViewById(R.id.txt_binding_playing_song_title_main);
        this.artistText = (TextView) this.findViewById(R.id.txt_binding_author_main);
        this.btnPlayPause = (ImageButton) this.findViewById(R.id.btnPlayPause);


        btnPlayPause.setImageDrawable(playPauseDrawable);

        // Sets the icon from the current state right away instead of waiting for the first tick;
        // syncPlayPauseIcon follows later changes.
        if (MusicPlayer.isPlaying()){
            playPauseDrawable.animateToPause(false);
        }else {
            playPauseDrawable.animateToPlay(false);
        }

        this.btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                playPauseDrawable.animateToPause(true);
                playPauseDrawable.animateToPlay(true);
                // The toggle itself runs 200 ms after the tap; syncPlayPauseIcon then sets the
                // icon from the state MusicPlayer reports.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.playOrPause();
                    }
                }, 200L);
            }
        });
        // Drops a tick left pending on this view by an earlier call, before a new one is posted at
        // the end of this method.
        if (this.refreshRunnable != null) {
            this.btnPlayPause.removeCallbacks(this.refreshRunnable);
        }

        this.btnSkipPrevious = (MaterialIconView) this.findViewById(R.id.btn_skip_pre);
        this.btnSkipPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.previous(DataActivity.this, true);
                    }
                }, 200L);
            }
        });

        this.btnSkipNext = (MaterialIconView) this.findViewById(R.id.btn_skip_next);
        this.btnSkipNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.next();
                    }
                }, 200L);
            }
        });

        // First tick after 50 ms; each tick then reposts itself every 100 ms.
        btnPlayPause.postDelayed(refreshRunnable, 50L);

        // Shows art already cached in appState, so the thumbnail is not blank until the first
        // track change.
        this.loadBottomArt();
    }

    /**
     * Loads appState.defaultArtUri through the shared ImageLoader when no blurred background
     * exists, either from initMainUi or from onResume after the cached one was cleared.
     * gradientbg1 is set as the fail image, and the failure callback itself does nothing.
     */
    private void loadBackgroundImage() {
        ImageLoader.getInstance().loadImage(appState.defaultArtUri,
                new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(),

                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                        // On load, the image is blurred into the background and kept as
                        // artBitmap. The bottom bar takes a palette colour only on tab 1. One
                        // swatch is tried, and the other is used only if the first is null.
                        applyArtwork(loadedImage);
                        // Cached so loadBottomArt and LoadAlbumArtTask can fall back to it.
                        appState.artBitmap = loadedImage;
                        new androidx.palette.graphics.Palette.Builder(loadedImage).generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(androidx.palette.graphics.Palette palette) {
                                final androidx.palette.graphics.Palette.Swatch darkSwatch = palette.getDarkVibrantSwatch();
                                if (darkSwatch != null) {
                                    if (currentTab == 1)
                                        bottomBar.setBackgroundColor(darkSwatch.getRgb());
                                } else {
                                    final androidx.palette.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                                    if (swatch != null) {
                                        if (currentTab == 1)
                                            bottomBar.setBackgroundColor(swatch.getRgb());
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                });

    }

    /**
     * Builds the toolbar title for multi-selection. With one kind of item selected it is the
     * count, the kind's label and the selected label; with two or more kinds it uses short tags in
     * folder, artist, album, genre, song order, so 2 folders and 3 songs give "2F,3Tr," then a
     * space and the selected label. Returns an empty string while fewer than five pages exist or
     * nothing is selected.
     */
    private String buildSelectionText() {
        int selectedCount = 0;
        String menuTitle = "";

        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

            int songCount = 0;
            int albumCount = 0;
            int artistCount = 0;
            int genreCount = 0;
            int folderCount = 0;

            folderCount = folderFragment.folderAdapter.countSelected();
            // selectedCount counts kinds that have at least one item, not items; it chooses
            // between the long single-kind title and the short mixed one.
            if (folderCount > 0) {
                selectedCount++;
            }

            artistCount = artistFragment.countSelected();
            if (artistCount > 0) {
                selectedCount++;
            }

            albumCount = albumFragment.adapter.getSelectedCount();
            if (albumCount > 0) {
                selectedCount++;
            }

            genreCount = genreFragment.genreAdapter.getSelectedCount();
            if (genreCount > 0) {
                selectedCount++;
            }

            songCount = songFragment.adapter.getSelectedCount();
            if (songCount > 0) {
                selectedCount++;
            }

            // Exactly one count is positive here, so only one of these assignments takes effect.
            if (selectedCount == 1) {
                if (songCount > 0) {
                    menuTitle = songCount + " " + getString(R.string.songs) + " " + getString(R.string.selected);
                }
                if (albumCount > 0) {
                    menuTitle = albumCount + " " + getString(R.string.albums) + " " + getString(R.string.selected);
                }
                if (artistCount > 0) {
                    menuTitle = artistCount + " " + getString(R.string.artists) + " " + getString(R.string.selected);
                }
                if (genreCount > 0) {
                    menuTitle = genreCount + " " + getString(R.string.genres) + " " + getString(R.string.selected);
                }
                if (folderCount > 0) {
                    menuTitle = folderCount + " " + getString(R.string.folder) + " " + getString(R.string.selected);
                }
            }

            if (selectedCount >= 2) {
                if (folderCount > 0) {
                    menuTitle += folderCount + "F,";
                }
                if (artistCount > 0) {
                    menuTitle += artistCount + "Ar,";
                }
                if (albumCount > 0) {
                    menuTitle += albumCount + "Al,";
                }
                if (genreCount > 0) {
                    menuTitle += genreCount + "G,";
                }
                if (songCount > 0) {
                    menuTitle += songCount + "Tr,";
                }
                menuTitle += " " + getString(R.string.selected);
            }
        }

        return menuTitle;
    }

    /**
     * Restores the app title; used each time selection mode ends.
     */
    private void setDefaultTitle() {
        if (getSupportActionBar() != null) {
            setToolbarTitle(getString(R.string.app_title));
        }
    }

    /**
     * Leaves multi-selection: restores the toolbar scroll flags, clears appState.selectionMode,
     * resets the title and empties the selection on the five selectable pages; the playlist page
     * at index 3 is not touched. Does nothing before the pages exist.
     */
    private void exitSelectionMode() {
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

            // Flag 4 restores the scroll flags used outside selection; onPlaybackUpdate passes 0
            // while items are selected.
            this.setAppBarFlags(4);
            appState.selectionMode = false;
            this.setDefaultTitle();

            songFragment.clearSelection();
            albumFragment.clearSelection();
            artistFragment.clearSelection();
            genreFragment.clearSelection();
            folderFragment.clearSelection();
        }
    }

    /**
     * Gathers the audio ids selected on each selectable page into one array for the play, queue
     * and delete actions. The result follows HashSet order, not page or selection order, and is an
     * empty array rather than null when the pages are missing or nothing is selected.
     */
    private long[] collectSelectedIds() {
        long[] selectedIds = new long[0];

        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

            ArrayList<Long> longArray = new ArrayList<Long>();

            long[] selectedSongIds = songFragment.adapter.getSelectedSongIds();
            for (int i = 0; i < selectedSongIds.length; i++) {
                longArray.add(selectedSongIds[i]);
            }

            long[] selectedAlbums = albumFragment.adapter.getSelectedSongIds();
            for (int i = 0; i < selectedAlbums.length; i++) {
                longArray.add(selectedAlbums[i]);
            }

            long[] selectedArtists = artistFragment.getSelectedSongIds();
            for (int i = 0; i < selectedArtists.length; i++) {
                longArray.add(selectedArtists[i]);
            }

            long[] selectedGenres = genreFragment.genreAdapter.getSelectedSongIds();
            for (int i = 0; i < selectedGenres.length; i++) {
                longArray.add(selectedGenres[i]);
            }

            long[] selectedFolders = folderFragment.folderAdapter.getSelectedSongIds();
            for (int i = 0; i < selectedFolders.length; i++) {
                longArray.add(selectedFolders[i]);
            }

            // A set drops the ids selected in more than one tab.
            Set<Long> longSet = new HashSet<Long>();
            longSet.addAll(longArray);
            longArray.clear();
            longArray.addAll(longSet);

            // Unboxed into a primitive array, the form the MusicPlayer and AppUtils calls take.
            selectedIds = new long[longArray.size()];
            for (int i = 0; i < longArray.size(); i++)
                selectedIds[i] = longArray.get(i);

        }

        return selectedIds;
    }

    /**
     * Same merge as collectSelectedIds but for SongInfo objects, used by add-to-playlist and
     * share. Returns null, not an empty list, while fewer than five pages exist.
     */
    private ArrayList<SongInfo> collectSelectedSongs() {
        ArrayList<SongInfo> selectedSongsList = null;

        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

            ArrayList<SongInfo> tempList = new ArrayList<SongInfo>();
            selectedSongsList = new ArrayList<SongInfo>();

            tempList = songFragment.adapter.getSelectedSongs();
            for (SongInfo song : tempList) {
                selectedSongsList.add(song);
            }

            tempList = albumFragment.adapter.getSelectedSongs();
            for (SongInfo song : tempList) {
                selectedSongsList.add(song);
            }

            tempList = artistFragment.getSelectedSongs();
            for (SongInfo song : tempList) {
                selectedSongsList.add(song);
            }

            tempList = folderFragment.folderAdapter.getSelectedSongs();
            for (SongInfo song : tempList) {
                selectedSongsList.add(song);
            }

            tempList = genreFragment.genreAdapter.getSelectedSongs();
            for (SongInfo song : tempList) {
                selectedSongsList.add(song);
            }

            // Removes songs picked on more than one page, as far as SongInfo's equals and hashCode
            // treat them as equal; the order afterwards is HashSet order.
            Set<SongInfo> songSet = new HashSet<SongInfo>();
            songSet.addAll(selectedSongsList);
            selectedSongsList.clear();
            selectedSongsList.addAll(songSet);
        }

        return selectedSongsList;
    }

    /**
     * Plays the merged selection from its first item after 200 ms. The runnable reads the queue
     * field when it runs, so another selection action within the delay changes what this one
     * plays.
     */
    private void playSelected() {
        queue = collectSelectedIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null)
                    MusicPlayer.playAll(DataActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
            }
        }, 200L);
    }

    /**
     * Passes the merged selection to MusicPlayer.playNext after 200 ms.
     */
    private void playNextSelected() {
        queue = collectSelectedIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.playNext(DataActivity.this, queue, -1, AppUtils.PlaySource.NA);
                }
            }
        }, 200L);
    }

    /**
     * Passes the merged selection to MusicPlayer.addToQueue after 200 ms, with the same -1 and
     * PlaySource.NA arguments as the other selection actions.
     */
    private void queueSelected() {
        queue = collectSelectedIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.addToQueue(DataActivity.this, queue, -1, AppUtils.PlaySource.NA);
                }
            }
        }, 200L);
    }

    /**
     * Opens the add-to-playlist dialog for the selected songs after 200 ms; an empty selection
     * shows nothing.
     */
    private void addSelectedToPlaylist() {
        selectedSongs = collectSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {
                    AddToPlaylistDialog dialog = AddToPlaylistDialog.forSongs(selectedSongs);
                    dialog.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 200L);

    }

    /**
     * Shares the selected songs through AppUtils after 200 ms when at least one is selected.
     */
    private void shareSelected() {
        selectedSongs = collectSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0)
                    AppUtils.shareSongs(DataActivity.this, selectedSongs);
            }
        }, 200L);

    }

    /**
     * Sends the merged ids to AppUtils.confirmDeleteSong2 with the songs label; this action waits
     * 50 ms rather than 200.
     */
    private void deleteSelected() {
        queue = collectSelectedIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    AppUtils.confirmDeleteSong2(DataActivity.this, getString(R.string.songs), queue);
                }
            }
        }, 50L);

    }

    /**
     * Display density factor, for example 2.0 on a screen with twice the baseline pixel density;
     * passed to the bitmap decoder.
     */
    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Fades the thumbnail to appState.artBitmap and, only while the album page shows, tints the
     * bottom bar from that bitmap's palette. Does nothing until some art has been cached.
     */
    private void loadBottomArt() {
        if (appState.artBitmap != null) {
            crossfadeArt(DataActivity.this, thumbnail, appState.artBitmap);
            new androidx.palette.graphics.Palette.Builder(appState.artBitmap).generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(androidx.palette.graphics.Palette palette) {
                    final androidx.palette.graphics.Palette.Swatch darkSwatch = palette.getDarkVibrantSwatch();
                    if (darkSwatch != null) {
                        if (currentTab == 1)
                            bottomBar.setBackgroundColor(darkSwatch.getRgb());
                    } else {
                        final androidx.palette.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                        if (swatch != null) {
                            if (currentTab == 1)
                                bottomBar.setBackgroundColor(swatch.getRgb());
                        }
                    }
                }
            });

        }
    }

    /**
     * Called on each tick and on each page change. It reloads only the visible page, and only when
     * appState marks that page's data changed; the flag is cleared before the reload, so one
     * change gives one reload, and flags of hidden pages stay set until their page is shown.
     */
    private void refreshCurrentTab() {
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);
            switch (this.currentTab) {
                case 0: {

                    if (appState.songsChanged) {
                        // The song page also empties the shared song and folder caches, so
                        // reloadSongs starts from empty lists.
                        appState.sessionSongs.clear();
                        appState.folderItems.clear();
                        appState.songsChanged = false;
                        songFragment.reloadSongs();
                    }
                    return;
                }
                case 1: {

                    if (appState.albumsChanged) {
                        appState.albumsChanged = false;
                        albumFragment.reloadAlbums();
                    }
                    return;
                }
                case 2: {
                    if (appState.artistsChanged) {
                        appState.artistsChanged = false;
                        artistFragment.refreshArtists();
                    }
                    return;
                }
                case 4: {
                    if (appState.genresChanged) {
                        appState.genresChanged = false;
                        genreFragment.reloadGenres();
                    }
                    return;
                }
                case 3: {

                    if (appState.playlistsChanged) {
                        appState.playlistsChanged = false;
                        ((PlaylistFragment) this.pagerAdapter.getItem(3)).reloadPlaylists();
                    }
                    return;
                }
                case 5: {
                    if (appState.foldersChanged) {
                        appState.foldersChanged = false;
                        folderFragment.reloadFolders();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Views of the sleep-timer dialog, bound in setupSleepTimer and later used by timerRunnable,
     * onResume and the show methods.
     */
    EditText minutesInput;
    Button btnClose;
    Button btnStart;
    AlertDialog sleepTimerDialog;
    TextView minuteLabel;
    TextView sleepHintLabel;
    /**
     * Builds, but does not show, the sleep-timer dialog; the drawer's sleep-timer item shows it.
     * Before wiring the buttons it restores a timer saved in AppSettings that still has time left,
     * so a countdown started earlier is picked up again.
     */
    private void setupSleepTimer() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        final View mView = getLayoutInflater().inflate(R.layout.content_alarm, null);

        minutesInput = (EditText) mView.findViewById(R.id.editText_minute);
        btnClose = (Button) mView.findViewById(R.id.btnClose);
        btnStart = (Button) mView.findViewById(R.id.btnStart);
        minuteLabel = (TextView) mView.findViewById(R.id.textView1);
        sleepHintLabel = (TextView) mView.findViewById(R.id.textView2);

        // Resume a saved timer that has not run out yet
        if (settings.getAlarmSetting() > 0 && settings.getAlarmStartSetting() > 0) {

            long mAlarmSetting = settings.getAlarmSetting();
            long alarmStartSetting = settings.getAlarmStartSetting();

            // Time passed since the timer was started
            long milis = System.currentTimeMillis();
            milis -= alarmStartSetting;

            // Example: a 1800000 ms timer saved 1200000 ms ago leaves (1800000 - 1200000) / 1000 =
            // 600 s, so it is restored; an expired timer is skipped and the state stays as it was.
            long seconds = (mAlarmSetting - milis) / 1000;
            if (seconds > 0) {
                // The same fields timerRunnable reads: length in sessionStart, start time in
                // notificationTime, and sessionCount 1 as the running flag.
                appState.sessionStart = mAlarmSetting;
                appState.notificationTime = alarmStartSetting;
                appState.sessionCount = 1;

            }

        }

        if (appState.sessionCount == 0) {
            btnStart.setText(getString(R.string.start));
        }
        // A running timer switches the dialog to its running look and restarts the countdown tick,
        // removing any pending tick first.
        if (appState.sessionCount == 1) {
            showTimerRunning();


            if (timerRunnable != null) {
                btnStart.removeCallbacks(timerRunnable);
            }
            btnStart.postDelayed(timerRunnable, 100L);
        }


        btnStart.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // sessionCount 0 means idle, so the button starts a timer; any other value makes
                // it a stop button.
                if (appState.sessionCount == 0) {
                    // Empty input does nothing. Text that is not a number or is too long for a
                    // long shows a toast and leaves minutes at 0, and zero or negative minutes
                    // start nothing.
                    if (!minutesInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(minutesInput.getText().toString());
                        } catch (NumberFormatException e) {
                            Toast.makeText(DataActivity.this, getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
                        }
                        if (minutes > 0) {
                            // Minutes to ms, e.g. 5 gives 5 * 1000 * 60 = 300000.
                            appState.sessionStart = minutes * 1000 * 60;
                            appState.sessionCount = 1;
                            startSleepTimer(appState.sessionStart);
                            if (timerRunnable != null) {
                                btnStart.removeCallbacks(timerRunnable);
                            }

                            btnStart.postDelayed(timerRunnable, 100L);
                            // The dialog closes as soon as the timer starts.
                            sleepTimerDialog.cancel();
                            showTimerRunning();
                        }
                    }
                } else {
                    // Stop path: marks the timer idle, cancels the MusicPlayer sleep timer through
                    // stopPlayback, resets the dialog and ends the countdown tick.
                    appState.sessionCount = 0;
                    stopPlayback(DataActivity.this);
                    showTimerIdle();
                    if (timerRunnable != null) {
                        btnStart.removeCallbacks(timerRunnable);
                    }
                }
            }
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sleepTimerDialog.cancel();
            }
        });

        mBuilder.setView(mView);
        sleepTimerDialog = mBuilder.create();
    }

    /**
     * Running look: the button reads stop, both hint labels are hidden and the minutes field is
     * locked because the countdown writes into it.
     */
    private void showTimerRunning() {

        btnStart.setText(getString(R.string.stop));
        minuteLabel.setVisibility(View.GONE);
        sleepHintLabel.setVisibility(View.GONE);
        minutesInput.setEnabled(false);
    }

    /**
     * Idle look: the button reads start, the field is reset to "00" and unlocked, and both labels
     * come back.
     */
    private void showTimerIdle() {
        btnStart.setText(getString(R.string.start));
        minutesInput.setText("00");
        minuteLabel.setVisibility(View.VISIBLE);
        sleepHintLabel.setVisibility(View.VISIBLE);
        minutesInput.setEnabled(true);
    }

    /**
     * Takes any Activity as the caller; the no-animation flag skips the transition into search.
     */
    public static void openSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchLibraryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Rebuilds the toolbar menu each time it is prepared. In selection mode it picks the
     * multi-column variant when folders are selected and the plain selection menu otherwise;
     * outside it the sort menu matches the song, album or artist page, and the other pages keep
     * data_menu. The selection branch needs more than five pages, meaning all six have been added.
     */
    private void updateOptionsMenu(Menu menu) {

        // Cleared first because inflating appends items, and this runs on every menu invalidation.
        menu.clear();

        //inflate the menu XML resource
        MenuInflater inflater = getMenuInflater();

        int menuResId = R.menu.data_menu;
        if (appState.selectionMode && this.pagerAdapter.getCount() > 5) {
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            if (folderFragment != null && folderFragment.folderAdapter != null) {
                if (folderFragment.folderAdapter.countSelected() > 0) {
                    menuResId = R.menu.data_menu_custom_multicolumn;
                } else {
                    menuResId = R.menu.data_menu_custom;
                }
            } else {
                menuResId = R.menu.data_menu_custom;
            }
        } else {
            switch (currentTab) {
                case 0: {
                    menuResId = R.menu.option_sort_song;
                    break;
                }
                case 1: {
                    menuResId = R.menu.option_album_sort;
                    break;
                }
                case 2: {
                    menuResId = R.menu.option_artist_sort;
                    break;
                }
            }
        }

        inflater.inflate(menuResId, menu);
    }

    SectionsPagerAdapter pagerAdapter;

    /**
     * Adds the six pages in the fixed order that each getItem index here relies on: songs 0,
     * albums 1, artists 2, playlists 3, genres 4, folders 5.
     */
    private void setupPagerAdapter(ViewPager mPager) {
        pagerAdapter.addFragment(new SongFragment(), getString(R.string.songs));
        pagerAdapter.addFragment(new AlbumScrollFragment(), getString(R.string.albums));
        pagerAdapter.addFragment(new ArtistFragment(), getString(R.string.artists));
        pagerAdapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
        pagerAdapter.addFragment(new GenreFragment(), getString(R.string.genres));
        pagerAdapter.addFragment(new FolderFragment(), getString(R.string.folder));
        mPager.setAdapter(pagerAdapter);
        // The true argument makes the pager draw pages in reverse order while ArtPageTransformer
        // animates them.
        mPager.setPageTransformer(true, new ArtPageTransformer());
    }

    /**
     * Gives the floating button a white 40 dp shuffle icon built with the material icon library.
     */
    private void setupFab(FloatingActionButton button) {
        button.setImageDrawable(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.with(this)
                .setIcon(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))
                .setSizeDp(40)
                .build());
    }

    /**
     * Maps 0 to scroll flags 0, so the toolbar does not scroll away, and 4 to scroll flags 5; any
     * other value leaves the flags unchanged.
     */
    private void setAppBarFlags(int flag) {
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (flag == 0) {
            params.setScrollFlags(0);
        }
        if (flag == 4) {
            params.setScrollFlags(5);
        }
    }

    /**
     * Builds the main screen once storage access is settled. The loading indicator is added first
     * because the refresh tick started in setupMainViews uses it, and setupTabs runs last to build
     * the pages and the sleep-timer dialog.
     */
    private void initMainUi() {
        addArtistImageView();

        this.setupMainViews();

        this.rootLayout = (LinearLayout) this.findViewById(R.id.root_layout);
        // A blurred background cached in appState is reused as is; only without one is the image
        // loaded and blurred again. Unlike loadBottomArt, this palette tint applies whichever page
        // is showing.
        if (appState.defaultArt != null) {
            this.rootLayout.setBackground(appState.defaultArt);
            if (appState.artBitmap != null) {
                new androidx.palette.graphics.Palette.Builder(appState.artBitmap).generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(androidx.palette.graphics.Palette palette) {
                        final androidx.palette.graphics.Palette.Swatch darkSwatch = palette.getDarkVibrantSwatch();
                        if (darkSwatch != null) {
                            bottomBar.setBackgroundColor(darkSwatch.getRgb());
                        } else {
                            final androidx.palette.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                            if (swatch != null) {
                                bottomBar.setBackgroundColor(swatch.getRgb());
                            }
                        }
                    }
                });
            }
        } else {
            this.loadBackgroundImage();
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        setupFab(fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode, or with no pages, the button plays the selection; otherwise
                // it plays every id of the song page from its first entry. Either way
                // MusicPlayer.play is called and the now-playing screen opens 200 ms later, except
                // that an empty song list does nothing.
                if (appState.selectionMode || pagerAdapter.getCount() <= 0) {
                    playSelected();
                    MusicPlayer.play();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BitmapLoader.openNowPlaying(DataActivity.this);
                        }
                    }, 200);
                } else {
                    SongFragment songFragment = (SongFragment) pagerAdapter.getItem(0);
                    long[] ids = null;
                    if (songFragment.adapter != null) {
                        ids = songFragment.adapter.getSongIds();
                    }
                    if (ids != null && ids.length > 0) {
                        MusicPlayer.playAll(DataActivity.this, ids, 0, -1, AppUtils.PlaySource.NA, false);
                        MusicPlayer.play();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BitmapLoader.openNowPlaying(DataActivity.this);
                            }
                        }, 200);
                    }
                }
            }
        });

        setupTabs();
    }

    /**
     * Looks up the file path column for a content URI. Returns null when the query throws a SQLite
     * or state error, when no cursor comes back or when there is no row, and closes the cursor
     * before returning a path or null.
     */
    public String getPathFromUri(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);
        } catch (SQLiteException | IllegalStateException e) {
            e.printStackTrace();
        }
        if(cursor == null ){ return null; }
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String path = null;

        if( cursor.moveToFirst() && cursor.getCount() >= 1 ) {
            path = cursor.getString(column_index);
        }
        cursor.close();
        return path;
    }
    /**
     * Passes the length in ms to MusicPlayer.setSleepTimer, e.g. 300000 for five minutes.
     */
    public void startSleepTimer(long miliseconds) {
        MusicPlayer.setSleepTimer(miliseconds);
    }

    /**
     * Cancels the MusicPlayer sleep timer; called from the dialog's stop path.
     */
    public void stopPlayback(Context context) {
        MusicPlayer.cancelSleepTimer();
    }

    /**
     * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades back in, so
     * the image changes while it is not visible.
     */
    public void crossfadeArt(Context context, final ImageView view, final Bitmap newArtwork) {
        Animation anim_out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation anim_in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        anim_out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                view.setImageBitmap(newArtwork);
                anim_in.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(anim_in);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(anim_out);
    }

    /**
     * Blurs the artwork off the main thread; ArtworkDrawableTask then sets the result as the
     * screen background.
     */
    public void applyArtwork(Bitmap artwork) {

        new ArtworkDrawableTask().execute(artwork);

    }

    /**
     * Does nothing when no support action bar is set.
     */
    public void setToolbarTitle(String text) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(text);
        }
    }

    /**
     * Each drawer action except the follow link runs after a 200 ms delay, while the drawer closes
     * right away. Returning false leaves the tapped item unmarked as selected.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_equalizer: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.openEqualizer(DataActivity.this);
                    }
                }, 200L);
                break;
            }
            case R.id.nav_sleep_timer: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog exists only once setupTabs has run; before that the tap does
                        // nothing.
                        if(sleepTimerDialog != null)
                            sleepTimerDialog.show();
                    }
                }, 200L);
                break;
            }
            case R.id.nav_setting: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(DataActivity.this, NewSettingActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                    }
                }, 200L);
                break;
            }
            case R.id.nav_about: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(DataActivity.this, AboutActivity.class));
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                    }
                }, 200L);
                break;
            }
            case R.id.nav_share_app: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Sends a plain-text share made of a recommendation string and the app's
                        // store listing address built from the package name; any failure is
                        // ignored.
                        try {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
                            String sAux = getString(R.string.recomment_this_app);

                            sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
                            i.putExtra(Intent.EXTRA_TEXT, sAux);
                            startActivity(Intent.createChooser(i, "choose one"));
                        } catch (Exception e) {
                        }
                    }
                }, 200L);
                break;
            }
            case R.id.nav_follow: {
                // Opens an external page at once, without the delay; the flags open it in its own
                // task, kept out of history, and a missing handler is only logged.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.developer/"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.nav_rate_app: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Tries the store app's URI scheme first and falls back to the web listing
                        // when nothing handles it.
                        Uri uri = Uri.parse("market://details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                    }
                }, 200L);
                break;
            }
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);

        return false;
    }

    /**
     * The up arrow first ends selection mode if it is on; only outside selection does it close the
     * screen with the slide-out transition.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_out_left);
        } else {
            exitSelectionMode();
        }
        return true;
    }

    /**
     * Shows the up arrow that onSupportNavigateUp handles.
     */
    public void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Syncs the toolbar with the selection total: zero selected items end selection mode and
     * restore the title and scroll flags, while any selection pins the toolbar and shows
     * buildSelectionText. It never sets selectionMode to true itself.
     */
    @Override
    public void onPlaybackUpdate() {
        if (this.getSelectionCount() == 0) {
            this.setAppBarFlags(4);
            appState.selectionMode = false;
            setDefaultTitle();
        } else {
            this.setAppBarFlags(0);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(buildSelectionText());
            }
        }
    }

    /**
     * Back leaves selection mode first; only without it does the normal back handling run.
     */
    @Override
    public void onBackPressed() {
        if (!appState.selectionMode) {
            super.onBackPressed();
        } else {
            exitSelectionMode();
        }
    }

    /**
     * A non-null saved state means the system recreated the activity. Instead of rebuilding here,
     * it sends the user through SplashActivity in a fresh task and finishes, setting restarting so
     * onResume skips its work.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            //let the splash screen handle this
            restarting = true;
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        } else {
            setContentView(R.layout.activity_data);

            toolbar = findViewById(R.id.toolbar);
            // The toolbar becomes the support action bar before setDefaultTitle and
            // setupActionBar, which both go through getSupportActionBar.
            setSupportActionBar(toolbar);
            ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
            setDefaultTitle();
            setupActionBar();
            //get user preferences
            settings = AppSettings.getInstance(this);

            // settings is assigned first because initMainUi reaches setupSleepTimer, which reads
            // the saved alarm. Below Marshmallow, as AppUtils reports it, no runtime check is
            // made.
            if (AppUtils.isAtLeastMarshmallow()) {
                checkStoragePermission();
            } else {
                initMainUi();
            }
        }
    }

    /**
     * Picks the first menu by page; onPrepareOptionsMenu later rebuilds it, including the
     * selection-mode variants.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the menu XML resource
        MenuInflater inflater = getMenuInflater();

        int menuResId = R.menu.data_menu;
        switch (currentTab) {
            case 0: {
                menuResId = R.menu.option_sort_song;
                break;
            }
            case 1: {
                menuResId = R.menu.option_album_sort;
                break;
            }
            case 2: {
                menuResId = R.menu.option_artist_sort;
                break;
            }
        }

        inflater.inflate(menuResId, menu);

        //return true so that the menu is displayed in the Toolbar
        return true;
    }

    /**
     * Click handler that swaps a new list fragment into fragment_container, sets the toolbar title
     * and records currentTab with the pager's numbering. The loading indicator is stopped first
     * and the sleep-timer dialog is closed at the end.
     */
    public void onMenuOptionClicked(View view) {
        if (artistImageView != null)
            artistImageView.stop();
        switch (view.getId()) {
            case R.id.action_tracks: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new SongFragment()).commit();
                setToolbarTitle(getString(R.string.songs));
                currentTab = 0;
                break;
            }
            case R.id.action_album: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new AlbumScrollFragment()).commit();
                setToolbarTitle(getString(R.string.albums));
                currentTab = 1;
                break;
            }
            case R.id.action_artist: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new ArtistFragment()).commit();
                setToolbarTitle(getString(R.string.artists));
                currentTab = 2;
                break;
            }
            case R.id.action_genres: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new GenreFragment()).commit();
                setToolbarTitle(getString(R.string.genres));
                currentTab = 4;
                break;
            }
            case R.id.action_playlist: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new PlaylistFragment()).commit();
                setToolbarTitle(getString(R.string.playlist));
                currentTab = 3;
                break;
            }
            case R.id.action_folder: {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FolderFragment()).commit();
                setToolbarTitle(getString(R.string.folder));
                currentTab = 5;
                break;
            }
        }
        sleepTimerDialog.cancel();
    }

    /**
     * Sort items store a MediaStore ordering in AppSettings for the current page and reload it
     * through refreshTabContent; selection items start the delayed selection actions. Every item
     * is also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            // Search opens only when storage access is held or AppUtils reports a version below
            // Marshmallow; otherwise the tap is ignored.
            case R.id.action_search: {
                if (!AppUtils.isAtLeastMarshmallow()
                        || PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                    openSearch(this);
                }
                break;
            }
            // A to Z stores the MediaStore default order; Z to A stores the same with " DESC"
            // appended, e.g. Albums.DEFAULT_SORT_ORDER + " DESC" on page 1.
            case R.id.menu_sort_by_az: {
                if (currentTab == 0)
                    settings.setSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
                if (currentTab == 1)
                    settings.setAlbumSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
                if (currentTab == 2)
                    settings.setArtistSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
                refreshTabContent();
                break;
            }
            case R.id.menu_sort_by_za: {
                if (currentTab == 0)
                    settings.setSongSortOrder(MediaStore.Audio.Media.DEFAULT_SORT_ORDER + " DESC");
                if (currentTab == 1)
                    settings.setAlbumSortOrder(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER + " DESC");
                if (currentTab == 2)
                    settings.setArtistSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER + " DESC");
                refreshTabContent();
                break;
            }
            // Sorting by album changes only the song order, whichever page is showing.
            case R.id.menu_sort_by_album: {
                settings.setSongSortOrder(MediaStore.Audio.Media.ALBUM);
                refreshTabContent();
                break;
            }
            case R.id.menu_sort_by_artist: {
                if (currentTab == 0)
                    settings.setSongSortOrder(MediaStore.Audio.Media.ARTIST);
                if (currentTab == 1)
                    settings.setAlbumSortOrder(MediaStore.Audio.Albums.ARTIST);
                refreshTabContent();
                break;
            }
            // Counts sort largest first: NUMBER_OF_SONGS on the album page, NUMBER_OF_TRACKS on
            // the artist page.
            case R.id.menu_sort_by_number_of_songs: {
                if (currentTab == 1)
                    settings.setAlbumSortOrder(MediaStore.Audio.Albums.NUMBER_OF_SONGS + " DESC");
                if (currentTab == 2)
                    settings.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_TRACKS + " DESC");
                refreshTabContent();
                break;
            }
            case R.id.menu_sort_by_number_of_albums: {
                settings.setArtistSortOrder(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS + " DESC");
                refreshTabContent();
                break;
            }
            case R.id.action_equalizer: {
                AppUtils.openEqualizer(this);
                break;
            }
            case R.id.action_settings: {
                intent = new Intent(this, NewSettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                break;
            }
            case R.id.action_about: {
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                break;
            }
            case R.id.action_bg: {
                intent = new Intent(this, NewSettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                break;
            }
            case R.id.action_song_play: {
                playSelected();
                break;
            }
            case R.id.action_song_play_next: {
                playNextSelected();
                break;
            }
            case R.id.action_song_addto_queue: {
                queueSelected();
                break;
            }
            case R.id.action_song_addto_playlist: {
                addSelectedToPlaylist();
                break;
            }
            case R.id.action_share: {
                shareSelected();
                break;
            }
            case R.id.action_song_delete: {
                deleteSelected();
                break;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returning true keeps the menu shown after updateOptionsMenu has replaced its items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateOptionsMenu(menu);
        return true;
    }

    /**
     * Forwards permission results to PermissionHelper, which made the request in
     * checkStoragePermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Adds the loading indicator, centred and fully transparent, to the relative layout, sized
     * from 25 dp. Example: at density 2.0, 25 * 2.0 + 0.5 = 50.5, cast to 50 px, where the +0.5
     * rounds to nearest instead of truncating. Its layout box is twice the view's size field on
     * each side.
     */
    public void addArtistImageView() {

        // 25dp converted to pixels
        final float scale = getResources().getDisplayMetrics().density;

        int size = (int) (25 * scale + 0.5f);

        artistImageView = new ArtistImageView(this, size);
        artistImageView.setAlpha(0f);
        artistImageView.setId(R.id.inbox);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (artistImageView.size * 2f), (int) (artistImageView.size * 2f));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        artistImageView.setLayoutParams(layoutParams);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        relativeLayout.addView(artistImageView);

    }

    /**
     * Restarts the ticks that onStop removed and brings the timer dialog back in line with
     * appState, unless the activity is handing off to the splash screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!restarting) {
            if (btnPlayPause != null) {
                if (refreshRunnable != null) {
                    btnPlayPause.removeCallbacks(refreshRunnable);
                }
                btnPlayPause.postDelayed(refreshRunnable, 100L);
            }

            // btnStart stays null until setupSleepTimer has run, so resumes before that skip the
            // dialog update.
            if (btnStart != null && appState != null) {
                if (appState.sessionCount == 1) {
                    btnStart.postDelayed(timerRunnable, 100L);
                    showTimerRunning();
                }
                if (appState.sessionCount == 0) {
                    showTimerIdle();
                }
            }

            //was the background recycled previously?
            if (appState.defaultArt == null && !firstResume) {
                //recreate it
                loadBackgroundImage();
            }

            // Cleared after the first pass so later resumes can rebuild a missing background.
            firstResume = false;
        }
    }

    /**
     * Reloads the visible page without checking appState's change flags; used after a sort order
     * changes. Song and album reloads also rewrite the bar's title and artist, the artist reload
     * only the artist.
     */
    public void refreshTabContent() {
        SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
        AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
        ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
        FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
        GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

        switch (currentTab) {
            case 0: {
                appState.sessionSongs.clear();
                appState.folderItems.clear();
                songFragment.reloadSongs();
                titleText.setText(MusicPlayer.getTrackName());
                artistText.setText(MusicPlayer.getArtistName());
                break;
            }
            case 1: {
                albumFragment.reloadAlbums();
                titleText.setText(MusicPlayer.getTrackName());
                artistText.setText(MusicPlayer.getArtistName());
                break;
            }
            case 2: {
                artistFragment.refreshArtists();
                artistText.setText(MusicPlayer.getArtistName());
                break;
            }
            case 4: {
                genreFragment.reloadGenres();
                break;
            }
            case 3: {
                ((PlaylistFragment) this.pagerAdapter.getItem(3)).reloadPlaylists();
                break;
            }
            case 5: {
                folderFragment.reloadFolders();
                break;
            }
        }
    }

    /**
     * Removes both repeating ticks so nothing polls MusicPlayer or the timer while the screen is
     * hidden; onResume posts them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshRunnable != null && btnPlayPause != null) {
            btnPlayPause.removeCallbacks(refreshRunnable);
        }
        if (timerRunnable != null && btnStart != null) {
            btnStart.removeCallbacks(timerRunnable);
        }
    }



    /**
     * Animates the icon only when the play state differs from wasPlaying, so the 100 ms tick does
     * not restart the drawable while the state is steady.
     */
    public void syncPlayPauseIcon() {
        // Check to see if the state has changed
        if (wasPlaying != MusicPlayer.isPlaying()) {
            wasPlaying = MusicPlayer.isPlaying();
            if (wasPlaying) {
                playPauseDrawable.animateToPause(false);
            } else {
                playPauseDrawable.animateToPlay(false);
            }
        }
    }

    /**
     * Total selected items over the five selectable pages, e.g. 2 songs and 1 album give 3; a song
     * chosen on two pages counts twice here, unlike in collectSelectedIds. Returns 0 when the
     * pages are missing or any checked fragment or adapter is null.
     */
    public int getSelectionCount() {
        int totalSelected = 0;
        if (this.pagerAdapter.getCount() > 4) {
            SongFragment songFragment = (SongFragment) this.pagerAdapter.getItem(0);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) this.pagerAdapter.getItem(1);
            ArtistFragment artistFragment = (ArtistFragment) this.pagerAdapter.getItem(2);
            FolderFragment folderFragment = (FolderFragment) this.pagerAdapter.getItem(5);
            GenreFragment genreFragment = (GenreFragment) this.pagerAdapter.getItem(4);

            if (songFragment != null && songFragment.adapter != null
                    && albumFragment != null && albumFragment.adapter != null
                    && artistFragment != null && genreFragment != null && genreFragment.genreAdapter != null
                    && folderFragment != null && folderFragment.folderAdapter != null) {
                totalSelected += songFragment.adapter.getSelectedCount();
                totalSelected += albumFragment.adapter.getSelectedCount();
                totalSelected += artistFragment.countSelected();
                totalSelected += genreFragment.genreAdapter.getSelectedCount();
                totalSelected += folderFragment.folderAdapter.countSelected();
            }
        }
        return totalSelected;
    }

    /**
     * Builds the pager and tab strip, links page changes to currentTab, posts a refresh tick and
     * finally builds the sleep-timer dialog.
     */
    public void setupTabs(){
        this.viewPager = (ViewPager) this.findViewById(R.id.main_viewPager);
        if (viewPager != null) {
            setupPagerAdapter(viewPager);
            // An offscreen limit equal to the page count keeps every page's fragment retained
            // instead of destroying those away from the current one.
            this.viewPager.setOffscreenPageLimit(this.viewPager.getAdapter().getCount());
        }

        final SmartTabLayout tabLayout = (SmartTabLayout) this.findViewById(R.id.viewpagertab);

                tabLayout.setViewPager(this.viewPager);
                tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        super.onPageSelected(position);
                        tabLayout.getTabAt(position);
                        // Recording the page before refreshCurrentTab lets a page whose data
                        // changed while hidden reload as soon as it is shown.
                        currentTab = position;
                        viewPager.setCurrentItem(currentTab);
                        refreshCurrentTab();
                    }
                });

        // Drops a tick pending on the tab strip before posting a new one there.
        if (this.refreshRunnable != null) {
            tabLayout.removeCallbacks(refreshRunnable);
        }
        tabLayout.postDelayed(refreshRunnable, 100L);

        setupSleepTimer();
    }

    /**
     * Blurs a bitmap off the main thread and applies it as the root background on the main thread.
     * An exception while blurring leaves the result null, and a null result changes nothing.
     */
    private class ArtworkDrawableTask extends AsyncTask<Bitmap, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Drawable blurredDrawable = null;
            try {
                blurredDrawable = BitmapUtils.blurBitmap(params[0], DataActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return blurredDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            applyDrawable(result);
        }

        private void applyDrawable(Drawable d) {
            if (d != null) {
                // Only the first blurred image is cached in appState.defaultArt; later ones change
                // this screen's background without replacing the cached copy.
                if (appState.defaultArt == null) {
                    appState.defaultArt = d;
                }
                rootLayout.setBackground(d);
            }
        }
    }

}

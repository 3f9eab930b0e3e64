/*
 * Main library screen of the music player. It builds a tabbed pager of song, album, artist,
 * playlist, genre and folder fragments, a bottom now-playing bar, a navigation drawer and a
 * sleep-timer dialog. onCreate sets up the toolbar and drawer. Once storage permission is held,
 * initMainView binds the bar, builds the tabs in the order stored in settings, and starts
 * progressUpdater. That 100 ms self-reposting loop copies MusicPlayer state into the bar and
 * reloads the visible tab when its change flag is set in the shared appState. Selections made
 * across the five selectable tabs are merged and deduplicated for the play, queue, playlist, share
 * and delete menu actions, and both loops stop in onStop and are reposted in onResume.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.cache.image.loader.ImageCacheManager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.ArtPageTransformer;
import com.evbevia.etmusicplayerpro.fragments.AlbumScrollFragment;
import com.evbevia.etmusicplayerpro.fragments.ArtistFragment;
import com.evbevia.etmusicplayerpro.fragments.FolderFragment;
import com.evbevia.etmusicplayerpro.fragments.GenreFragment;
import com.evbevia.etmusicplayerpro.fragments.PlaylistFragment;
import com.evbevia.etmusicplayerpro.fragments.SectionsPagerAdapter;
import com.evbevia.etmusicplayerpro.fragments.SongFragment;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.tabs.TabItem;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.view.ArtistImageView;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.stepstone.apprating.AppRatingDialog;
import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, RatingDialogListener {

    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    ImageView headerImage;

    public ArtistImageView visualizer;
    LinearLayout bottomBar;
    AlertDialog sleepTimerDialog;
    EditText minuteInput;
    Button closeButton;
    Button startButton;
    TextView minuteLabel;
    TextView sleepHintLabel;
    ImageView thumbBarImage;
    TextView titleText;
    TextView artistText;
    ImageButton playPauseButton;
    MaterialIconView skipPreviousButton;
    MaterialIconView skipNextButton;
    LinearLayout rootLayout;
    FloatingActionButton shuffleFab;
    /**
     * Default tab positions, used until tabs exist. addTab overwrites each one with the slot its
     * tab gets, so every cast through pagerAdapter.getItem depends on setupTabs having run first.
     */
    int songsPosition = 0;
    int albumsPosition = 1;
    int artistsPosition = 2;
    int genresPosition = 4;
    int playlistsPosition = 3;
    int foldersPosition = 5;
    /**
     * One drawable shared by the play/pause button. bindViews sets its first state, the click
     * handler animates it before the real toggle, and syncPlayPauseIcon follows later player
     * changes.
     */
    PlayPauseDrawable playPauseIcon = new PlayPauseDrawable();
    /**
     * Index of the page the tab listener in setupTabs last set. refreshCurrentTab, both menu
     * builders and the sort actions act only on this tab.
     */
    int currentTab = 0;
    boolean firstResume = true;
    /**
     * Checked and reset by onResume, which then opens the equalizer or the settings screen once.
     */
    boolean pendingEqualizer = false;
    boolean pendingSettings = false;
    private ViewPager viewPager;
    /**
     * True while the library-loading phase has started the visualizer. syncPlayback uses it so
     * that start and stop run once per transition, not on every 100 ms tick.
     */
    private boolean timerRunning = false;
    final PermissionCallback permissionCallback = new PermissionCallback() {
        // On a grant it checks both storage permissions again, because requestStoragePermissions
        // asks only for read access first.
        @Override
        public void onPermissionGranted() {
            if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A current song id of -1 means no song is loaded, so it toggles playback and
                // refreshes the library before the views are built.
                if (MusicPlayer.getCurrentAudioId() == -1) {
                    MusicPlayer.playOrPause();
                    MusicPlayer.refresh();
                }

                initMainView();
            } else if (!PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                PermissionHelper.askForPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, permissionCallback);
            }
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };
    private AppSettings prefs;
    /**
     * Last isPlaying value applied to the icon, compared on every tick by syncPlayPauseIcon.
     */
    private boolean playingState = false;
    /**
     * -1 means no song has been shown yet, so the first valid id from MusicPlayer triggers a title
     * update and an artwork load.
     */
    long lastSongId = -1;
    public Runnable progressUpdater = new Runnable() {
        // Runs on the main thread through playPauseButton. The order is loading state, then tab
        // refresh, then title and artwork only when the song id changed and is not -1; a player
        // reporting -1 leaves the bar's last text in place.
        @Override
        public void run() {
            syncPlayback();
            refreshCurrentTab();
            if (lastSongId != MusicPlayer.getCurrentAudioId() &&
                    MusicPlayer.getCurrentAudioId() != -1) {
                // When showPlaceholders is set, the bar shows the generic songs and artists labels
                // instead of the track's metadata.
                if (!appState.showPlaceholders) {
                    titleText.setText(MusicPlayer.getTrackName());
                    artistText.setText(MusicPlayer.getArtistName());
                } else {
                    titleText.setText(getString(R.string.songs));
                    artistText.setText(getString(R.string.artists));
                }

                lastSongId = MusicPlayer.getCurrentAudioId();
                // Album art is decoded off the main thread in ArtworkLoadTask; doInBackground
                // ignores the string argument.
                new ArtworkLoadTask().execute("");
            }

            syncPlayPauseIcon();
            // Reposts itself, so the loop lasts until removeCallbacks on this button, which onStop
            // and bindViews do.
            playPauseButton.postDelayed(progressUpdater, 100);
        }
    };


    boolean backArrowShown = false;
    /**
     * Snapshot taken by addSelectionToPlaylist and shareSelection. Their delayed runnables read
     * this field when they run.
     */
    ArrayList<SongInfo> selectedSongs = new ArrayList<SongInfo>();
    int lastTab = albumsPosition;
    /**
     * Filled by addTab. The code casts getItem results by the position fields, so each position
     * must hold the fragment type its field is named for.
     */
    SectionsPagerAdapter pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

    public Runnable sleepTimerTicker = new Runnable() {
        // Refreshes the countdown in the dialog every 100 ms while sessionCount is 1. Remaining
        // seconds are (sessionStart minus time since notificationTime) / 1000; for example, a
        // 600000 ms timer started 90000 ms ago shows 510. When the value goes negative, or
        // sessionCount is no longer 1, the dialog is reset and reposting stops.
        @Override
        public void run() {
            // Does nothing until setupSleepTimerDialog has built the dialog whose views this
            // writes to.
            if (sleepTimerDialog != null) {
                if (appState.sessionCount == 1) {
                    sleepRemainingSeconds = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000;
                    if (sleepRemainingSeconds >= 0) {
                        minuteInput.setText(AppUtils.formatDuration(MainActivity.this, sleepRemainingSeconds));
                        startButton.postDelayed(sleepTimerTicker, 100);
                    } else {
                        appState.sessionCount = 0;
                        showTimerStopped();
                        if (sleepTimerTicker != null) {
                            startButton.removeCallbacks(sleepTimerTicker);
                        }
                    }
                } else {
                    showTimerStopped();
                    if (sleepTimerTicker != null) {
                        startButton.removeCallbacks(sleepTimerTicker);
                    }
                }
            }
        }
    };
    long sleepRemainingSeconds = 0;
    private int launchCount;


    /**
     * Builds everything that needs storage access; it is called from onCreate or from
     * permissionCallback. The visualizer must exist before bindViews starts the updater, which
     * calls visualizer.start and stop, and setupTabs runs before the view-intent and launch-count
     * steps.
     */
    private void initMainView() {
        setupVisualizer();
        bindViews();
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // The shared default art replaces the layout background only when one has been set.
        if (appState.defaultArt != null) {
            rootLayout.setBackground(appState.defaultArt);
        }
        shuffleFab = (FloatingActionButton) findViewById(R.id.fab);
        setupShuffleButton(shuffleFab);

        shuffleFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selection active, the shuffle button plays every id the songs tab
                // currently lists, starting at index 0; the count check makes sure that tab exists
                // before the cast.
                if (!appState.selectionMode && pagerAdapter.getCount() > songsPosition) {
                    SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
                    long[] queue = null;
                    if (songFragment.adapter != null)
                        queue = songFragment.adapter.getSongIds();
                    // A missing adapter or an empty list returns before the player is touched, so
                    // no now-playing screen opens.
                    if (queue == null || queue.length <= 0) {
                        return;
                    }
                    MusicPlayer.playAll(MainActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                    MusicPlayer.play();
                    // The now-playing screen opens 200 ms after playback is requested.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            openNowPlaying();
                        }
                    }, 200);
                } else {
                    // In selection mode the button plays the merged selection instead.
                    // playSelection hands the queue to the player only after its own 200 ms delay,
                    // while MusicPlayer.play() here runs at once.
                    playSelection();
                    MusicPlayer.play();
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openNowPlaying();
                        }
                    }, 200);
                }
            }
        });
        setupTabs();
        // When opened with a VIEW intent, this runs after 550 ms: it enables shuffle, stores the
        // intent, resets the session, uses a file URI's path, or any other URI whole, as the data
        // source and shows it as the title. An intent without data only resets the session.
        if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appState.shuffleEnabled = true;
                    appState.launchIntent = getIntent();
                    MusicPlayer.resetQueue();
                    if (getIntent().getData() != null) {

                        Uri data = getIntent().getData();
                        String file = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
                        sharedTitle = file;
                        MusicPlayer.openFile(file);
                        MusicPlayer.play();


                        titleText.setText(file);
                    }
                }
            }, 550);
        }
        // The rating dialog appears only when the stored count is exactly 4 before the increment.
        // Every launch adds one, so once the counter passes 4 the dialog is not shown again.
        launchCount = prefs.getLaughCount();
        if (launchCount == 4) {
            showRatingDialog();
        }

        prefs.setLaughCount(launchCount + 1);

    }

    /**
     * A now-playing style setting of 0 picks the classical screen, and any other value picks the
     * square-image screen; both slide up over this one.
     */
    private void openNowPlaying() {
        Intent intent;
        if (AppSettings.getInstance(MainActivity.this).getClassicalNowPlayingStyle() == 0) {
            intent = new Intent(MainActivity.this, NowPlayingActivityClassicalStyle.class);
        } else {
            intent = new Intent(MainActivity.this, NowPlayingSquareImageStyle.class);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_up,
                R.anim.slide_stay_xy);
    }

    /**
     * Called on Marshmallow and later from onCreate. If both permissions are already held, the
     * views are built at once; otherwise only read access is requested here and permissionCallback
     * handles the rest.
     */
    private void requestStoragePermissions() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                && PermissionHelper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            initMainView();
        } else {
            PermissionHelper.askForPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, permissionCallback);
        }
    }

    /**
     * Edge detection on appState.libraryLoading. On the first tick that sees loading, it notifies
     * the artist or album tab if that tab is visible and starts the visualizer. On the first tick
     * after loading ends, it stops the visualizer.
     */
    private void syncPlayback() {

        if (appState.libraryLoading) {
            if (!timerRunning) {
                timerRunning = true;
                if (currentTab == artistsPosition && pagerAdapter.getCount() > genresPosition) {
                    ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
                    artistFragment.resetArtists();
                }

                if (currentTab == albumsPosition && pagerAdapter.getCount() > genresPosition) {
                    AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
                    albumFragment.refreshAlbums();
                }

                visualizer.start();
            }
        } else {

            if (timerRunning) {
                timerRunning = false;
                visualizer.stop();

            }
        }
    }

    /**
     * Finds the bottom-bar views and wires their listeners. Each control acts 200 ms after the
     * tap, and the method ends by starting progressUpdater 50 ms later.
     */
    private void bindViews() {
        thumbBarImage = (ImageView) findViewById(R.id.imgViewMainThumbbar);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openNowPlaying();
                    }
                }, 200);

            }
        });
        titleText = (TextView) findViewById(R.id.txt_binding_playing_song_title_main);
        artistText = (TextView) findViewById(R.id.txt_binding_author_main);
        playPauseButton = (ImageButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseIcon);
        // The initial icon state follows isPlaying at bind time; later changes go through
        // syncPlayPauseIcon.
        if (MusicPlayer.isPlaying()) {
            playPauseIcon.animateToPause(false);
        } else {
            playPauseIcon.animateToPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The icon animates immediately, and the real toggle follows 200 ms later.
                playPauseIcon.animateToPlay(true);
                playPauseIcon.animateToPause(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.playOrPause();
                    }
                }, 200);

            }
        });
        // Removing first keeps at most one pending copy of the loop queued on this button.
        if (progressUpdater != null) {
            playPauseButton.removeCallbacks(progressUpdater);
        }
        skipPreviousButton = (MaterialIconView) findViewById(R.id.btn_skip_pre);
        skipPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.previous(MainActivity.this, true);
                    }
                }, 200);

            }
        });
        skipNextButton = (MaterialIconView) findViewById(R.id.btn_skip_next);
        skipNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.next();
                    }
                }, 200);

            }
        });
        playPauseButton.postDelayed(progressUpdater, 50);
    }

    /**
     * Builds the toolbar subtitle from per-tab selection counts. It returns an empty string when
     * fewer than six tabs exist or nothing is selected; filters counts how many tabs have any
     * selection.
     */
    private String getSelectionSummary() {
        String summary = "";
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);
            int filters = 0;
            int folderCount = folderFragment.folderAdapter.countSelected();
            if (folderCount > 0) {
                filters++;
            }


            int artistCount = artistFragment.countSelected();
            if (artistCount > 0) {
                filters++;
            }
            int albumCount = albumFragment.adapter.getSelectedCount();
            if (albumCount > 0) {
                filters++;
            }
            int genresCount = genreFragment.genreAdapter.getSelectedCount();
            if (genresCount > 0) {
                filters++;
            }
            int songCount = songFragment.adapter.getSelectedCount();
            if (songCount > 0) {
                filters++;
            }
            // A selection in only one tab gives the long form: count, tab label, then the selected
            // label. For example, 3 songs give "3 " + songs label + " " + selected label. Only one
            // branch can match because filters is 1.
            if (filters == 1) {
                if (songCount > 0) {
                    summary = String.valueOf(songCount) + " " + getString(R.string.songs) + " " + getString(R.string.selected);
                }
                if (albumCount > 0) {
                    summary = String.valueOf(albumCount) + " " + getString(R.string.albums) + " " + getString(R.string.selected);
                }
                if (artistCount > 0) {
                    summary = String.valueOf(artistCount) + " " + getString(R.string.artists) + " " + getString(R.string.selected);
                }
                if (genresCount > 0) {
                    summary = String.valueOf(genresCount) + " " + getString(R.string.genres) + " " + getString(R.string.selected);
                }
                if (folderCount > 0) {
                    summary = String.valueOf(folderCount) + " " + getString(R.string.folder) + " " + getString(R.string.selected);
                }
            }
            // Two or more tabs use a short code per tab in fixed folder, artist, album, genre,
            // song order. For example, 2 folders and 3 songs give "2F,3Tr," then a space and the
            // selected label.
            if (filters >= 2) {
                if (folderCount > 0) {
                    summary = summary + String.valueOf(folderCount) + "F,";
                }
                if (artistCount > 0) {
                    summary = summary + String.valueOf(artistCount) + "Ar,";
                }
                if (albumCount > 0) {
                    summary = summary + String.valueOf(albumCount) + "Al,";
                }
                if (genresCount > 0) {
                    summary = summary + String.valueOf(genresCount) + "G,";
                }
                if (songCount > 0) {
                    summary = summary + String.valueOf(songCount) + "Tr,";
                }
                summary = summary + " " + getString(R.string.selected);
            }
        }
        return summary;
    }

    /**
     * Puts the app title in the subtitle slot, and only when an action bar is set.
     */
    private void showAppTitle() {
        if (getSupportActionBar() != null) {
            setSubtitle(getString(R.string.app_title));
        }


    }

    /**
     * Leaves selection mode: it lets the toolbar scroll again, restores the subtitle and drawer
     * icon, and tells all five selectable tabs to clear. With fewer than six tabs nothing changes,
     * including selectionMode.
     */
    private void clearSelection() {
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);
            setToolbarScrollFlags(4);
            appState.selectionMode = false;
            showAppTitle();
            setBackArrow(appState.selectionMode);
            songFragment.clearSelection();
            albumFragment.clearSelection();
            artistFragment.clearSelection();
            genreFragment.clearSelection();
            folderFragment.clearSelection();
        }
    }

    /**
     * Joins the selected ids from the songs, albums, artists, genres and folders tabs, then
     * removes duplicates through a HashSet. For example, {5,7} from songs and {7,9} from folders
     * give three ids. After the HashSet round trip the order follows hash iteration, not selection
     * order. Returns an empty array when fewer than six tabs exist.
     */
    private long[] getSelectedSongIds() {
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);

            List<Long> tempList = new ArrayList<Long>();
            long[] songIds = songFragment.adapter.getSelectedSongIds();
            for (int i = 0; i < songIds.length; i++) {
                tempList.add(songIds[i]);
            }
            long[] albumIds = albumFragment.adapter.getSelectedSongIds();
            for (int i = 0; i < albumIds.length; i++) {
                tempList.add(albumIds[i]);
            }
            long[] artistIds = artistFragment.getSelectedSongIds();
            for (int i = 0; i < artistIds.length; i++) {
                tempList.add(artistIds[i]);
            }
            long[] genreIds = genreFragment.genreAdapter.getSelectedSongIds();
            for (int i = 0; i < genreIds.length; i++) {
                tempList.add(genreIds[i]);
            }
            long[] playlistIds = folderFragment.folderAdapter.getSelectedSongIds();
            for (int i = 0; i < playlistIds.length; i++) {
                tempList.add(playlistIds[i]);
            }
            Set<Long> hashSet = new HashSet<Long>();
            hashSet.addAll(tempList);
            tempList.clear();
            tempList.addAll(hashSet);
            long[] queue = new long[tempList.size()];
            for (int i = 0; i < tempList.size(); i++) {
                queue[i] = tempList.get(i).longValue();
            }
            return queue;
        }
        return new long[]{};
    }

    /**
     * The same merge for SongInfo objects, with duplicates judged by SongInfo's equals and
     * hashCode and order likewise lost. Returns null, not an empty list, when fewer than six tabs
     * exist.
     */
    private ArrayList<SongInfo> getSelectedSongs() {
        ArrayList<SongInfo> selectedSongs = new ArrayList<SongInfo>();
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);

            for (SongInfo song : songFragment.adapter.getSelectedSongs()) {
                selectedSongs.add(song);
            }
            for (SongInfo song : albumFragment.adapter.getSelectedSongs()) {
                selectedSongs.add(song);
            }
            for (SongInfo song : artistFragment.getSelectedSongs()) {
                selectedSongs.add(song);
            }
            for (SongInfo song : folderFragment.folderAdapter.getSelectedSongs()) {
                selectedSongs.add(song);
            }
            for (SongInfo song : genreFragment.genreAdapter.getSelectedSongs()) {
                selectedSongs.add(song);
            }
            Set<SongInfo> hashSet = new HashSet<SongInfo>();
            hashSet.addAll(selectedSongs);
            selectedSongs.clear();
            selectedSongs.addAll(hashSet);
            return selectedSongs;
        }
        return null;
    }

    /**
     * The ids go into the inherited queue field now. The runnable reads that field 200 ms later,
     * replaces the play queue with it starting at index 0, and then clears the selection.
     */
    private void playSelection() {
        queue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.playAll(MainActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Same capture-then-delay pattern, but hands the ids to playNext instead of replacing the
     * queue.
     */
    private void playSelectionNext() {
        queue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.playNext(MainActivity.this, queue, -1, AppUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Same pattern, appending the ids to the current queue through addToQueue.
     */
    private void addSelectionToQueue() {
        queue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.addToQueue(MainActivity.this, queue, -1, AppUtils.PlaySource.NA);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * After 200 ms, opens the add-to-playlist dialog for the merged songs if any are selected.
     * Unlike the other actions, it leaves selection mode on.
     */
    private void addSelectionToPlaylist() {
        selectedSongs = getSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {
                    AddToPlaylistDialog.forSongs(selectedSongs).show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 200);
    }

    /**
     * After 200 ms, shares the merged songs through AppUtils.shareSongs and then leaves selection
     * mode.
     */
    private void shareSelection() {
        selectedSongs = getSelectedSongs();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {
                    AppUtils.shareSongs(MainActivity.this, selectedSongs);
                    clearSelection();
                }
            }
        }, 200);

    }

    /**
     * Hands the ids to confirmDeleteSong2 after 50 ms. The selection is not cleared here.
     */
    private void deleteSelection() {
        queue = getSelectedSongIds();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null)
                    AppUtils.confirmDeleteSong2(MainActivity.this, getString(R.string.songs), queue);
            }
        }, 50);
    }

    /**
     * Truncates the display density to an int, so 2.75 becomes 2 and 1.5 becomes 1. It is used
     * only as an album-art loading argument.
     */
    private int getDensity() {
        return (int) getResources().getDisplayMetrics().density;
    }

    /**
     * Runs on every updater tick and on each tab change. Only the current tab is reloaded, and
     * only when its appState flag is set. The flag is cleared before the reload, so one change
     * causes one reload, while flags for other tabs wait until those tabs are shown.
     */
    private void refreshCurrentTab() {
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);
            if (currentTab == songsPosition && appState.songsChanged) {
                // The song reload first clears the cached session song and folder lists, so they
                // are rebuilt from scratch.
                appState.sessionSongs.clear();
                appState.folderItems.clear();
                appState.songsChanged = false;
                songFragment.reloadSongs();
                // Artwork is reloaded as well when the album flag is also pending.
                if (appState.albumsChanged) {
                    new ArtworkLoadTask().execute("");
                }
                titleText.setText(MusicPlayer.getTrackName());
                artistText.setText(MusicPlayer.getArtistName());
            }
            // The album case mirrors the song case, reloading artwork only when the song flag is
            // also set.
            if (currentTab == albumsPosition && appState.albumsChanged) {
                appState.albumsChanged = false;
                albumFragment.reloadAlbums();
                if (appState.songsChanged) {
                    new ArtworkLoadTask().execute("");
                }
                titleText.setText(MusicPlayer.getTrackName());
                artistText.setText(MusicPlayer.getArtistName());
            }

            if (currentTab == artistsPosition && appState.artistsChanged) {
                appState.artistsChanged = false;
                artistFragment.refreshArtists();
                artistText.setText(MusicPlayer.getArtistName());
            }
            if (currentTab == genresPosition && appState.genresChanged) {
                appState.genresChanged = false;
                genreFragment.reloadGenres();
            }
            if (currentTab == playlistsPosition && appState.playlistsChanged) {
                appState.playlistsChanged = false;
                PlaylistFragment playlistFragment = (PlaylistFragment) pagerAdapter.getItem(playlistsPosition);
                playlistFragment.reloadPlaylists();
            }
            if (currentTab == foldersPosition && appState.foldersChanged) {
                appState.foldersChanged = false;
                folderFragment.reloadFolders();
            }
        }
    }

    private void addTabsInSavedOrder() {
        // Reads the tab-order setting as a six-digit decimal number and adds one tab per digit,
        // most significant first. The digit value picks the tab, and its place picks slot 0 to 5.
        // For example, 213456 puts albums in slot 0, songs in 1, artists in 2, playlists in 3,
        // genres in 4 and folders in 5. Digits 0, 7, 8 and 9 add no tab.
        int digits = AppSettings.getInstance(this).getTrackTagIndex();
        int d6 = digits / 100000;
        addTab(d6, 0);
        digits = digits - d6 * 100000;
        int d5 = digits / 10000;
        addTab(d5, 1);
        digits = digits - d5 * 10000;
        int d4 = digits / 1000;
        addTab(d4, 2);
        digits = digits - d4 * 1000;
        int d3 = digits / 100;
        addTab(d3, 3);
        digits = digits - d3 * 100;
        int d2 = digits / 10;
        addTab(d2, 4);
        digits = digits - d2 * 10;
        addTab(digits, 5);
    }

    /**
     * Builds the dialog once, from setupTabs. Before wiring it, it restores a timer saved in prefs
     * that still has time left, so reopening the app resumes the countdown.
     */
    private void setupSleepTimerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.content_alarm, null);
        minuteInput = (EditText) dialogView.findViewById(R.id.editText_minute);
        closeButton = (Button) dialogView.findViewById(R.id.btnClose);
        startButton = (Button) dialogView.findViewById(R.id.btnStart);
        minuteLabel = (TextView) dialogView.findViewById(R.id.textView1);
        sleepHintLabel = (TextView) dialogView.findViewById(R.id.textView2);
        if (prefs.getAlarmSetting() > 0 && prefs.getAlarmStartSetting() > 0) {
            // Remaining seconds are (saved duration minus time since the saved start) / 1000. For
            // example, 1800000 ms saved 600000 ms ago gives 1200, so the timer is restored and
            // sessionCount becomes 1.
            long remaining = (prefs.getAlarmSetting() - (System.currentTimeMillis() - prefs.getAlarmStartSetting())) / 1000;
            if (remaining > 0) {
                appState.sessionStart = prefs.getAlarmSetting();
                appState.notificationTime = prefs.getAlarmStartSetting();
                appState.sessionCount = 1;
            }
        }
        if (appState.sessionCount == 0) {
            startButton.setText(getString(R.string.start));
        }
        if (appState.sessionCount == 1) {
            showTimerRunning();

            if (sleepTimerTicker != null) {
                startButton.removeCallbacks(sleepTimerTicker);
            }
            startButton.postDelayed(sleepTimerTicker, 100);
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // sessionCount 0 means no timer, so the click starts one from the entered minutes;
                // otherwise the click stops the timer and playback.
                if (appState.sessionCount == 0) {
                    if (!minuteInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            // Non-numeric input shows a toast and leaves minutes at 0, so nothing
                            // starts; zero or negative input likewise starts nothing.
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException ex) {
                            Toast.makeText(MainActivity.this, getString(R.string.error_NumberFormatException), Toast.LENGTH_SHORT).show();
                        }
                        if (minutes > 0) {
                            // For example, 15 minutes become 900000 ms, handed to scheduleStop;
                            // the ticker is restarted and the dialog closes.
                            appState.sessionStart = minutes * 1000 * 60;
                            appState.sessionCount = 1;
                            setSleepTimerMillis(appState.sessionStart);

                            if (sleepTimerTicker != null) {
                                startButton.removeCallbacks(sleepTimerTicker);
                            }
                            startButton.postDelayed(sleepTimerTicker, 100);
                            sleepTimerDialog.cancel();
                            showTimerRunning();

                        }

                    }
                } else {
                    // Stopping marks no timer, stops playback now, resets the dialog and cancels
                    // the ticker.
                    appState.sessionCount = 0;
                    stopPlayback(MainActivity.this);

                    showTimerStopped();
                    if (sleepTimerTicker != null) {
                        startButton.removeCallbacks(sleepTimerTicker);
                    }
                }


            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sleepTimerDialog.cancel();

            }
        });
        builder.setView(dialogView);
        sleepTimerDialog = builder.create();
    }

    /**
     * Turns the button into Stop and locks the field, which the ticker then fills with the
     * formatted remaining time.
     */
    private void showTimerRunning() {
        startButton.setText(getString(R.string.stop));
        minuteLabel.setVisibility(View.GONE);
        sleepHintLabel.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Resets the field to "00" and brings back input and the unit labels.
     */
    private void showTimerStopped() {
        startButton.setText(getString(R.string.start));
        minuteInput.setText("00");
        minuteLabel.setVisibility(View.VISIBLE);
        sleepHintLabel.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * Keys 1 to 6 select songs, albums, artists, playlist, genres and folder, and index is the
     * slot. Each case appends a TabItem to PlayerState tabs and a fragment to the pager in the
     * same order, and records the slot both in this activity's position field and in appState. Any
     * other key adds nothing.
     */
    private void addTab(int key, int index) {
        switch (key) {
            case 1:
                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.songs), key));
                pagerAdapter.addFragment(new SongFragment(), getString(R.string.songs));

                songsPosition = index;
                appState.songsTab = index;
                break;
            case 2:
                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.albums), key));
                pagerAdapter.addFragment(new AlbumScrollFragment(), getString(R.string.albums));

                albumsPosition = index;
                appState.albumsTab = index;
                break;
            case 3:
                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.artists), key));

                pagerAdapter.addFragment(new ArtistFragment(), getString(R.string.artists));
                artistsPosition = index;
                appState.artistsTab = index;
                break;
            case 4:
                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.playlist), key));
                pagerAdapter.addFragment(new PlaylistFragment(), getString(R.string.playlist));
                playlistsPosition = index;
                appState.playlistsTab = index;
                break;
            case 5:

                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.genres), key));
                pagerAdapter.addFragment(new GenreFragment(), getString(R.string.genres));
                genresPosition = index;
                appState.genresTab = index;
                break;
            case 6:

                PlayerState.getInstance().tabs.add(new TabItem(getString(R.string.folder), key));
                pagerAdapter.addFragment(new FolderFragment(), getString(R.string.folder));
                foldersPosition = index;
                appState.foldersTab = index;
                break;
            default:
                break;
        }
    }

    /**
     * Static so any activity can open search; the no-animation flag skips the transition.
     */
    public static void openSearch(Activity activity) {
        Intent searchIntent = new Intent(activity, SearchLibraryActivity.class);
        searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(searchIntent);
    }


    /**
     * Rebuilds the menu every time it is prepared. In selection mode it uses an action menu, the
     * multi-column variant when the folder tab has selected items. Otherwise it uses the current
     * tab's sort menu, and the genres and playlist tabs fall back to data_menu.
     */
    private void inflateSortMenu(Menu menu) {
        menu.clear();
        MenuInflater menuInflater = getMenuInflater();
        int res_id = R.menu.data_menu;
        if (appState.selectionMode && pagerAdapter.getCount() > foldersPosition) {
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            if (folderFragment != null && folderFragment.folderAdapter != null
                    && folderFragment.folderAdapter.countSelected() > 0) {
                res_id = R.menu.data_menu_custom_multicolumn;
            } else {
                res_id = R.menu.data_menu_custom;
            }
        } else {
            if (currentTab == songsPosition) {
                res_id = R.menu.option_sort_song;
            } else if (currentTab == albumsPosition) {
                res_id = R.menu.option_album_sort;
            } else if (currentTab == artistsPosition) {
                res_id = R.menu.option_artist_sort;
            } else if (currentTab == foldersPosition) {
                res_id = R.menu.option_folder_sort;
            }
        }
        menuInflater.inflate(res_id, menu);
    }

    /**
     * The tab list is reset before addTabsInSavedOrder appends to it, so a repeat call does not double
     * the entries. The adapter is set only after all fragments are added.
     */
    private void setupPager(ViewPager viewPager) {
        PlayerState.getInstance().tabs = new ArrayList<>();
        addTabsInSavedOrder();
        viewPager.setAdapter(pagerAdapter);

        viewPager.setPageTransformer(true, new ArtPageTransformer());

    }

    /**
     * Gives the floating button a white shuffle icon built with MaterialDrawableBuilder.
     */
    private void setupShuffleButton(FloatingActionButton shuffleBtn) {
        shuffleBtn.setImageDrawable(
                MaterialDrawableBuilder.with(this)
                        .setIcon(MaterialDrawableBuilder.IconValue.SHUFFLE)
                        .setColor(ContextCompat.getColor(this, R.color.white))
                        .setSizeDp(50)
                        .build()
        );
    }

    /**
     * Set the activity up to show or hide the up navigation
     * icon. This replaces the hamburger icon.
     */
    private void setBackArrow(boolean show) {
        if (getSupportActionBar() != null) {
            if (show) {
                drawerToggle.setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                // backArrowShown stops the up listener from being reattached on every call while
                // selection stays on; hiding clears the listener and the flag together.
                if (!backArrowShown) {
                    drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onBackPressed();

                        }
                    });
                    backArrowShown = true;
                }

            } else {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                drawerToggle.setDrawerIndicatorEnabled(true);
                drawerToggle.setToolbarNavigationClickListener(null);
                backArrowShown = false;
            }
        }
    }

    /**
     * Initialize the toolbar behavior based on what is currently selected.
     */
    private void setToolbarScrollFlags(int itemCount) {
        // 0 pins the toolbar with no scroll flags, which selection mode uses. 4 lets it scroll
        // away and return on any reverse scroll, which is used when the selection ends. Other
        // values leave the flags unchanged.
        AppBarLayout.LayoutParams toolbarLayout = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (itemCount == 0) {
            toolbarLayout.setScrollFlags(0);
        }
        if (itemCount == 4) {
            toolbarLayout.setScrollFlags(
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
                            | AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
            );
        }
    }


    /**
     * Refresh the tab list after data changes.
     */
    public void refreshAfterSort() {

        // Reloads the current tab unconditionally after a sort setting changes. It ignores the
        // change flags that refreshCurrentTab checks, and it does not check the tab count first.
        SongFragment songsTab = (SongFragment) pagerAdapter.getItem(songsPosition);
        AlbumScrollFragment albumTab = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
        ArtistFragment artistTab = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
        FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
        GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);


        if (currentTab == songsPosition) {
            appState.sessionSongs.clear();
            appState.folderItems.clear();
            songsTab.reloadSongs();
            titleText.setText(MusicPlayer.getTrackName());
            artistText.setText(MusicPlayer.getArtistName());
        }
        if (currentTab == albumsPosition) {
            albumTab.reloadAlbums();
            titleText.setText(MusicPlayer.getTrackName());
            artistText.setText(MusicPlayer.getArtistName());
        }
        if (currentTab == artistsPosition) {
            artistTab.refreshArtists();
            artistText.setText(MusicPlayer.getArtistName());
        }
        if (currentTab == genresPosition) {
            genreFragment.reloadGenres();
        }
        if (currentTab == playlistsPosition) {
            PlaylistFragment playlistFragment = (PlaylistFragment) pagerAdapter.getItem(playlistsPosition);
            playlistFragment.reloadPlaylists();
        }
        if (currentTab == foldersPosition) {
            folderFragment.reloadFolders();
        }
    }

    @Override
    public void onPositiveButtonClicked(int i, String s) {
        // A value of 5 opens the app's store listing through a market: URI. When no app handles
        // that scheme, it falls back to an http listing built from getPackageName. Any other value
        // only shows a thank-you toast.
        if (i == 5) {
            try {
                //Starting rate app activity on Google Play:
                Uri uri = Uri.parse("market://details?id=" + "com.evbevia.etmusicplayerpro");
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                        ("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }

        } else {
            Toast.makeText(MainActivity.this, "Thank you, we will try to improve app", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The timed stop itself is delegated to MusicPlayer; sleepTimerTicker only displays the
     * countdown.
     */
    public void setSleepTimerMillis(long millis) {
        // Schedule timer to stop playback

        MusicPlayer.setSleepTimer(millis);

    }

    /**
     * The context argument is not used; playback stops through MusicPlayer.
     */
    public void stopPlayback(Context context) {

        MusicPlayer.cancelSleepTimer();


    }

    /**
     * Fades the image out, swaps in the bitmap when the fade-out ends, then fades it back in. The
     * final copies are needed because the anonymous listeners capture them.
     */
    public void crossfadeBitmap(Context context, ImageView _imageView, Bitmap bitmap) {
        Animation animationOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final ImageView imageView = _imageView;

        final Bitmap newBitmap = bitmap;

        final Animation animationIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }


            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(newBitmap);

                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                imageView.startAnimation(animationIn);
            }


            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        imageView.startAnimation(animationOut);

    }


    /**
     * Sets the subtitle only when an action bar exists, so calls made before setSupportActionBar
     * do nothing.
     */
    public void setSubtitle(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(subtitle);
        }
    }

    /**
     * Most entries run after 200 ms through a Handler, while the drawer close below is issued at
     * once. Follow, hidden folders and clear cache run immediately. Returning false keeps the
     * tapped item from staying highlighted.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Handler handler = new Handler();

        if (id == R.id.nav_equalizer) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.openEqualizer(MainActivity.this);
                }
            }, 200);
        } else if (id == R.id.nav_sleep_timer) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog exists only after setupTabs has run, so before storage access is
                    // granted this entry does nothing.
                    if (sleepTimerDialog != null) {
                        sleepTimerDialog.show();
                    }
                }
            }, 200);
        } else if (id == R.id.nav_setting) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, NewSettingActivity.class));
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_stay_x);
                }
            }, 200);
        } else if (id == R.id.nav_share_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Any failure while building or starting the share chooser is swallowed.
                    try {
                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Music Player");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.recomment_this_app) + "https://play.google.com/store/apps/details?id=com.evbevia.etmusicplayerpro \n\n");
                        startActivity(Intent.createChooser(sharingIntent, "choose one"));
                    } catch (Exception e) {

                    }
                }
            }, 200);
        } else if (id == R.id.nav_about) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MainActivity.this, AboutActivity.class));
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_stay_x);
                }
            }, 200);


        } else if (id == R.id.nav_follow) {
            // Opens an external page as a new document task; if no app can show it, the stack
            // trace is printed and nothing else happens.
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("https://www.facebook.com/example.page/"));
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_rate_app) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(myAppLinkToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse
                                ("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }
            }, 200);
        } else if (id == R.id.nav_hidden_folder) {
            // The hidden-folder screen opens only when BitmapLoader reports at least one folder;
            // otherwise a toast is shown.
            if (BitmapLoader.getFolders(this).size() > 0) {
                startActivity(new Intent(this, FolderHiddenSettingActivity.class));
            } else {
                Toast.makeText(this, "All folder is showed", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_clear_cache) {
            ImageCacheManager.getInstance().clearCache();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        if (!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x,
                    R.anim.slide_out_left);

        } else {
            clearSelection();
        }
        return true;
    }

    /**
     * Converts 25 dp to pixels by adding 0.5 and truncating; at density 3.0 that is 75. The view
     * is laid out at twice its size field, centred, and starts fully transparent; syncPlayback
     * starts and stops it.
     */
    public void setupVisualizer() {
        // Get the current device density
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the visualizer size from DP to pixels based on scale
        int imgSize = (int) (25 * scale + 0.5f);


        visualizer = new ArtistImageView(this, imgSize);
        visualizer.setAlpha(0);
        visualizer.setId(R.id.inbox);

        // Define the relative layout parameters for the image

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (visualizer.size * 2), (int) (visualizer.size * 2));

        // Center it in the parent
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        visualizer.setLayoutParams(params);


        RelativeLayout rl = (RelativeLayout) findViewById(R.id.relativeLayout);
        rl.addView(visualizer);
    }

    @Override
    public void onNegativeButtonClicked() {

    }

    @Override
    public void onNeutralButtonClicked() {

    }

    /**
     * Recomputes the selection UI from the selected counts. Zero leaves selection mode, restores
     * the title and lets the toolbar scroll. Anything else pins the toolbar and shows the summary
     * as the subtitle. The back arrow follows selectionMode either way, and this method never sets
     * selectionMode to true.
     */
    @Override
    public void onPlaybackUpdate() {

        if (getTotalItemCount() == 0) {
            setToolbarScrollFlags(4);
            appState.selectionMode = false;
            showAppTitle();
        } else {
            setToolbarScrollFlags(0);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getSelectionSummary());
            }
        }
        setBackArrow(appState.selectionMode);


    }

    /**
     * In selection mode, back only clears the selection; otherwise the normal back runs with a
     * slide-down transition.
     */
    @Override
    public void onBackPressed() {

        if (!appState.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x,
                    R.anim.slide_down);

        } else {
            clearSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated instance is not restored. It restarts from SplashActivity with CLEAR_TOP and
        // NEW_TASK and finishes, so no field ever has to be rebuilt from saved state.
        if (savedInstanceState != null) {

            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            setContentView(R.layout.activity_main);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            showAppTitle();


            final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            final LinearLayout holder = (LinearLayout) findViewById(R.id.holder);
            drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Moves and shrinks the content as the drawer opens. Fully open (offset 1)
                    // shifts the holder by the drawer width and scales it to 1 - 1/6, about 0.833;
                    // half open gives about 0.917.
                    float slideX = drawerView.getWidth() * slideOffset;
                    holder.setTranslationX(slideX);
                    holder.setScaleX(1 - slideOffset / 6);
                    holder.setScaleY(1 - slideOffset / 6);


                    super.onDrawerSlide(drawerView, slideOffset);
                }
            };
            drawer.addDrawerListener(drawerToggle);

            drawerToggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            //load header image
            View headerView = navigationView.getHeaderView(0);
            headerImage = (ImageView) headerView.findViewById(R.id.imageViewHeader);

            // prefs must be set before initMainView, which reads the launch count and, through
            // setupSleepTimerDialog, the saved timer.
            prefs = AppSettings.getInstance(this);
            // Runtime permission requests apply only from Marshmallow on; older versions build the
            // views straight away.
            if (AppUtils.isAtLeastMarshmallow()) {
                requestStoragePermissions();
            } else {
                initMainView();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        int res_id = R.menu.data_menu;

        if (currentTab == songsPosition) {
            res_id = R.menu.option_sort_song;
        } else if (currentTab == albumsPosition) {
            res_id = R.menu.option_album_sort;
        } else if (currentTab == artistsPosition) {
            res_id = R.menu.option_artist_sort;
        } else if (currentTab == foldersPosition) {
            res_id = R.menu.option_folder_sort;
        }
        menuInflater.inflate(res_id, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_search) {
            // On Marshmallow and later, search opens only when read access is held; otherwise the
            // tap is ignored.
            if (AppUtils.isAtLeastMarshmallow()) {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openSearch(this);
                }
            } else {
                openSearch(this);
            }
        } else if (id == R.id.menu_sort_by_az) {
            // Each sort item stores a sort clause string for the current tab, or for folders an
            // integer code (1 for A–Z, 2 for Z–A, 3 for song count). refreshAfterSort then reloads
            // the tab so the new order shows. Genres and playlists store nothing.
            if (currentTab == songsPosition) {
                prefs.setSongSortOrder("title_key");

            }
            if (currentTab == albumsPosition) {
                prefs.setAlbumSortOrder("album_key");

            }
            if (currentTab == artistsPosition) {
                prefs.setArtistSortOrder("artist_key");

            }
            if (currentTab == foldersPosition) {
                prefs.setFolderSortOrder(1);
            }
            refreshAfterSort();
        } else if (id == R.id.menu_sort_by_za) {
            if (currentTab == songsPosition) {
                prefs.setSongSortOrder("title_key DESC");

            }
            if (currentTab == albumsPosition) {
                prefs.setAlbumSortOrder("album_key DESC");

            }
            if (currentTab == artistsPosition) {
                prefs.setArtistSortOrder("artist_key DESC");

            }
            if (currentTab == foldersPosition) {
                prefs.setFolderSortOrder(2);

            }
            refreshAfterSort();
        } else if (id == R.id.menu_sort_by_album) {
            // Sort by album sets the song order whatever tab is current.
            prefs.setSongSortOrder("album");
            refreshAfterSort();

        } else if (id == R.id.menu_sort_by_artist) {
            if (currentTab == songsPosition) {
                prefs.setSongSortOrder("artist");

            }
            if (currentTab == albumsPosition) {
                prefs.setAlbumSortOrder("artist");

            }
            refreshAfterSort();

        } else if (id == R.id.menu_sort_by_number_of_songs) {
            if (currentTab == albumsPosition) {
                prefs.setAlbumSortOrder("numsongs DESC");

            }
            if (currentTab == artistsPosition) {
                prefs.setArtistSortOrder("number_of_tracks DESC");

            }
            if (currentTab == foldersPosition) {
                prefs.setFolderSortOrder(3);
            }
            refreshAfterSort();

        } else if (id == R.id.menu_sort_by_number_of_albums) {
            prefs.setArtistSortOrder("number_of_albums DESC");
            refreshAfterSort();

        } else if (id == R.id.action_equalizer) {
            AppUtils.openEqualizer(this);

        } else if (id == R.id.action_settings) {
            Intent intent = new Intent(MainActivity.this, NewSettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_stay_x);

        } else if (id == R.id.action_about) {
            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_stay_x);
        } else if (id == R.id.action_bg) {
            Intent intent = new Intent(MainActivity.this, NewSettingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_stay_x);
        } else if (id == R.id.action_song_play) {
            playSelection();
        } else if (id == R.id.action_song_play_next) {
            playSelectionNext();
        } else if (id == R.id.action_song_addto_queue) {
            addSelectionToQueue();
        } else if (id == R.id.action_song_addto_playlist) {
            addSelectionToPlaylist();
        } else if (id == R.id.action_share) {
            shareSelection();
        } else if (id == R.id.action_song_delete) {
            deleteSelection();
        }

        // Always falls through to the superclass, so ids not matched here still get the base
        // handling.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Delegates to inflateSortMenu, which clears and re-inflates, so the menu always matches
        // the current tab and selection state.
        inflateSortMenu(menu);
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Forwards results to PermissionHelper, which was given permissionCallback when the
        // request was made.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        // Restarts the updater, reflects the sleep-timer state and consumes one-shot flags.
        // playPauseButton is null until initMainView runs, so a resume before permission is
        // granted skips the loop.
        super.onResume();
        if (playPauseButton != null) {
            if (progressUpdater != null) {
                playPauseButton.removeCallbacks(progressUpdater);
            }
            playPauseButton.postDelayed(progressUpdater, 100);
        }
        if (startButton != null && appState != null) {
            // A running timer restarts the ticker and shows the dialog's running look; no timer
            // resets the dialog.
            if (appState.sessionCount == 1) {
                startButton.postDelayed(sleepTimerTicker, 100);
                showTimerRunning();
            }
            if (appState.sessionCount == 0) {
                showTimerStopped();
            }
        }
        if (appState != null) {
            // Once set, the next resume opens the now-playing screen and clears the flag.
            if (appState.pendingCoverRefresh) {
                appState.pendingCoverRefresh = false;

                openNowPlaying();

            }
            if (pendingEqualizer) {
                pendingEqualizer = false;
                AppUtils.openEqualizer(this);
            }
            if (pendingSettings) {
                pendingSettings = false;
                startActivity(new Intent(this, NewSettingActivity.class));
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_stay_x);
            }
        }
        firstResume = false;

    }


    @SuppressLint("StaticFieldLeak")
    private class ArtworkLoadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String[] params) {

            Bitmap bitmap = null;
            if (MusicPlayer.getCurrentAlbumId() > 0) {
                bitmap = BitmapUtils.loadAlbumArt(
                        MusicPlayer.getCurrentAlbumId(),
                        getDensity(),
                        270
                );
            }
            return bitmap;

        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result clears both images rather than keeping the previous song's art.
            if (bitmap != null) {

                crossfadeBitmap(MainActivity.this, headerImage, bitmap);
                crossfadeBitmap(MainActivity.this, thumbBarImage, bitmap);


            } else {

                thumbBarImage.setImageBitmap(null);
                headerImage.setImageBitmap(null);


            }


        }
    }

    /**
     * Stops both loops while the screen is hidden; onResume posts them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressUpdater != null && playPauseButton != null) {
            playPauseButton.removeCallbacks(progressUpdater);
        }
        if (sleepTimerTicker != null && startButton != null) {
            startButton.removeCallbacks(sleepTimerTicker);
        }
    }

    /**
     * Applies the icon only when the player state changes. For example, going from paused to
     * playing gives one setPlaying call, not one every 100 ms.
     */
    public void syncPlayPauseIcon() {
        if (playingState != MusicPlayer.isPlaying()) {
            playingState = MusicPlayer.isPlaying();
            if (playingState) {
                playPauseIcon.animateToPause(false);
            } else {
                playPauseIcon.animateToPlay(false);
            }
        }
    }

    /**
     * Shows the five-step rating dialog. This activity implements RatingDialogListener, and its
     * onPositiveButtonClicked acts on the chosen value.
     */
    public void showRatingDialog() {
        new AppRatingDialog.Builder()
                .setPositiveButtonText("Submit")
                .setNegativeButtonText("Cancel")
                .setNeutralButtonText("Later")
                .setNoteDescriptions(Arrays.asList("Very Bad",
                        "Not good", "Normal", "Ok, but need improve more", "Excellent, I like it !!!"))
                .setDefaultRating(1)
                .setTitle("Rate this application")
                .setDescription("Your rating help us understand and keep update the application.")
                .setCommentInputEnabled(false)
                .setDefaultComment("This app is pretty cool !")
                .setStarColor(R.color.nicepink)
                .setNoteDescriptionTextColor(R.color.blackL)
                .setTitleTextColor(R.color.blackL)
                .setDescriptionTextColor(R.color.blackL)
                .setHint("Please write your comment here ...")
                .setHintTextColor(R.color.red)
                .setCommentTextColor(R.color.blackl1)
                .setCommentBackgroundColor(R.color.colorPrimaryDark)
                .setWindowAnimation(R.style.MyDialogFadeAnimation)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .create(MainActivity.this)
                .show();
    }

    /**
     * Sums the selected counts of the songs, albums, artists, genres and folders tabs. It returns
     * 0 when fewer than six tabs exist or any of those fragments or adapters is not ready. The
     * playlist tab is not counted.
     */
    public int getTotalItemCount() {
        int count = 0;
        if (pagerAdapter.getCount() > 5) {
            SongFragment songFragment = (SongFragment) pagerAdapter.getItem(songsPosition);
            AlbumScrollFragment albumFragment = (AlbumScrollFragment) pagerAdapter.getItem(albumsPosition);
            ArtistFragment artistFragment = (ArtistFragment) pagerAdapter.getItem(artistsPosition);
            FolderFragment folderFragment = (FolderFragment) pagerAdapter.getItem(foldersPosition);
            GenreFragment genreFragment = (GenreFragment) pagerAdapter.getItem(genresPosition);
            if (songFragment != null && songFragment.adapter != null
                    && albumFragment != null && albumFragment.adapter != null
                    && artistFragment != null
                    && genreFragment != null && genreFragment.genreAdapter != null
                    && folderFragment != null && folderFragment.folderAdapter != null) {
                return songFragment.adapter.getSelectedCount() + albumFragment.adapter.getSelectedCount() +
                        artistFragment.countSelected() + genreFragment.genreAdapter.getSelectedCount() + folderFragment.folderAdapter.countSelected();
            }
        }
        return count;
    }

    /**
     * Builds the pager and sets the offscreen limit to the page count, so every fragment stays
     * alive for the position-based getItem casts. It then wires the tab strip, starts the updater
     * on it, and builds the sleep-timer dialog last.
     */
    public void setupTabs() {
        viewPager = (ViewPager) findViewById(R.id.main_viewPager);
        if (viewPager != null) {
            setupPager(viewPager);
            viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());
        }

        final SmartTabLayout tabLayout = (SmartTabLayout) findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stores the new position as currentTab, moves the pager to it and runs
                // refreshCurrentTab so any pending change flag for that tab is applied.
                super.onPageSelected(position);
                tabLayout.getTabAt(position);
                currentTab = position;
                viewPager.setCurrentItem(currentTab);
                refreshCurrentTab();
            }
        });
        if (progressUpdater != null) {
            tabLayout.removeCallbacks(progressUpdater);
        }
        tabLayout.postDelayed(progressUpdater, 100);
        setupSleepTimerDialog();

    }
}

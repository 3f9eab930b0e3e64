/*
 * Shows an artist's songs or albums in a swappable fragment and lets the user select items and act
 * on them from the menu, over a blurred artwork background. tabMode (1 = SongFragment2, 2 =
 * AlbumFragment) decides which fragment's adapter each action reads selected ids or songs from, so
 * it must stay in step with the fragment in R.id.fragment_container. Selection state lives in
 * appState.selectionMode. exitSelection clears it, and invalidateOptionsMenu makes
 * onPrepareOptionsMenu swap between the selection menu and the artist menu. A refresh runnable
 * polls appState every 100 ms to rebuild the fragment and toggle the loading animation; onResume
 * restarts it and onStop cancels it.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.view.ArtistImageView;
import com.evbevia.etmusicplayerpro.query.SongRepository;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.fragments.AlbumFragment;
import com.evbevia.etmusicplayerpro.fragments.SongFragment2;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;

import java.util.ArrayList;

public class ArtistDetailActivity extends BaseActivity {

    /**
     * Added to R.id.relativeLayout by setupArtistImage. updateBlur calls its start() while the
     * library is loading and its stop() once loading ends.
     */
    public ArtistImageView artistImage;
    LinearLayout rootLayout;
    /**
     * 1 for the songs list and 2 for the albums list. It is set by the menu options that swap
     * fragments and read by every selection action and by the title updates. It starts at 1 to
     * match the SongFragment2 committed in onCreate.
     */
    private int tabMode = 1;
    /**
     * Re-read from the fragment manager at the start of most methods rather than trusted, since
     * the container can be replaced at any time.
     */
    Fragment currentFragment;
    /**
     * Polling loop on rootLayout's message queue. Each run ends by re-posting itself 100 ms later,
     * so it keeps running until removeCallbacks stops it.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            updateBlur();
            // The flag is cleared before rebuilding, so the fragment is swapped once per request
            // rather than on every 100 ms tick.
            if (appState.refreshFragments) {
                appState.refreshFragments = false;
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                FragmentTransaction fragmentTransaction;
                Fragment newFragment;
                // Replaces the fragment with a fresh instance of the same type, so the list is
                // rebuilt and tabMode stays valid. Any other fragment type is left alone.
                if (currentFragment instanceof SongFragment2) {
                    //Create new fragment and transaction
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Create fragments
                    newFragment = new SongFragment2();
                    // Replace the current fragment
                    fragmentTransaction.replace(R.id.fragment_container, newFragment).commit();
                } else if (currentFragment instanceof AlbumFragment) {
                    //Create new fragment and transaction
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    // Create fragments
                    newFragment = new AlbumFragment();
                    // Replace the current fragment
                    fragmentTransaction.replace(R.id.fragment_container, newFragment).commit();
                }

            }
            rootLayout.postDelayed(refreshRunnable, 100);
        }
    };
    /**
     * Tracks whether the loading animation was started, so updateBlur acts only when the state
     * changes between loading and not loading.
     */
    private boolean blurActive = false;
    /**
     * Filled by addToPlaylist and shareSelected and read later by their delayed runnables. It
     * keeps its previous contents if the visible fragment doesn't match tabMode.
     */
    ArrayList<SongInfo> selectedSongs = new ArrayList<>();

    /**
     * Queues the selected song ids to play after the current track, then leaves selection mode.
     * The ids go into the inherited queue field, which the runnable reads 50 ms later on the
     * inherited handler. If the fragment doesn't match tabMode, queue keeps whatever it held
     * before.
     */
    private void playNext() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                queue = ((SongFragment2) currentFragment).songAdapter.getSelectedSongIds();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                queue = ((AlbumFragment) currentFragment).adapter.getSelectedSongIds();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.playNext(ArtistDetailActivity.this, queue, -1, AppUtils.PlaySource.NA);
                    exitSelection();
                }
            }
        }, 50);
    }

    /**
     * Same selection lookup as playNext, but it appends to the play queue at once, with no delay.
     */
    private void addToQueue() {
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                queue = ((SongFragment2) currentFragment).songAdapter.getSelectedSongIds();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                queue = ((AlbumFragment) currentFragment).adapter.getSelectedSongIds();
            }
        }
        if (queue != null) {
            MusicPlayer.addToQueue(this, queue, -1, AppUtils.PlaySource.NA);
            exitSelection();
        }
    }

    /**
     * Opens the add-to-playlist dialog for the selected songs 50 ms later; an empty selection
     * shows nothing. Selection mode is not left here.
     */
    private void addToPlaylist() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                selectedSongs = ((SongFragment2) currentFragment).songAdapter.getSelectedSongs();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                selectedSongs = ((AlbumFragment) currentFragment).adapter.getSelectedSongs();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {
                    AddToPlaylistDialog.forSongs(selectedSongs).show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50);
    }

    /**
     * Shares the selected songs through AppUtils.shareSongs after 50 ms and then leaves selection
     * mode; an empty selection does nothing.
     */
    private void shareSelected() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                selectedSongs = ((SongFragment2) currentFragment).songAdapter.getSelectedSongs();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                selectedSongs = ((AlbumFragment) currentFragment).adapter.getSelectedSongs();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (selectedSongs.size() > 0) {

                    AppUtils.shareSongs(ArtistDetailActivity.this, selectedSongs);
                    exitSelection();
                }
            }
        }, 50);
    }

    /**
     * Passes the selected ids and the songs label to AppUtils.confirmDeleteSong after 50 ms.
     * Unlike the other actions, it does not call exitSelection.
     */
    private void deleteSelected() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                queue = ((SongFragment2) currentFragment).songAdapter.getSelectedSongIds();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                queue = ((AlbumFragment) currentFragment).adapter.getSelectedSongIds();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    AppUtils.confirmDeleteSong(ArtistDetailActivity.this, getString(R.string.songs), queue);
                }
            }
        }, 50);
    }

    /**
     * Opens the library search without a transition animation. It is static, so any activity can
     * pass itself in.
     */
    public static void startSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchLibraryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Runs from onPrepareOptionsMenu on each invalidateOptionsMenu. Clearing first keeps the two
     * menu layouts from stacking.
     */
    private void updateMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(appState.selectionMode ? R.menu.option_activity_single_tracks_custom : R.menu.menu_artist_detail, menu);
    }

    /**
     * Gives the play button a white 40 dp shuffle icon built in code.
     */
    private void setupFab(FloatingActionButton fab) {
        Drawable iconDrawable = net.steamcrafted.materialiconlib.MaterialDrawableBuilder.with(this)
                .setIcon(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))
                .setSizeDp(40)
                .build();

        fab.setImageDrawable(iconDrawable);
    }

    /**
     * Joins the session artist and the view name, so sessionArtist "A" with subTitle "B" gives "A
     * - B".
     */
    private void setHeaderTitle(String subTitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(appState.sessionArtist + " - " + subTitle);
        }
    }

    /**
     * Loads the image at arturi asynchronously and hands the bitmap to onBackgroundLoaded for
     * blurring. If loading fails, it tries appState.defaultArtUri instead.
     */
    private void loadBackground(String arturi) {
        ImageLoader.getInstance().loadImage(arturi, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradient_mainbackground).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                onBackgroundLoaded(loadedImage);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                loadBackground(appState.defaultArtUri);
            }
        });
    }

    /**
     * Called on every refresh tick and acts only on transitions. Entering the loading state starts
     * the artist image animation and asks an AlbumFragment to reload its albums; leaving it stops
     * the animation.
     */
    private void updateBlur() {
        if (appState.libraryLoading) {
            if (!blurActive) {
                blurActive = true;
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                if (currentFragment instanceof AlbumFragment) {
                    ((AlbumFragment) currentFragment).updateAlbums();
                }
                artistImage.start();

            }
        } else if (blurActive) {
            blurActive = false;
            artistImage.stop();
        }
    }

    /**
     * Outside selection mode, the FAB plays every song returned for appState.artistId,
     * starting at index 0. In selection mode it plays the selected items.
     */
    private void playFromFab() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (!appState.selectionMode) {
            // Builds a long[] of ids in list order, so three songs with ids 7, 3, 9 give {7, 3,
            // 9}, played from position 0.
            ArrayList<SongInfo> songList = SongRepository.getSongsForArtist(ArtistDetailActivity.this, appState.artistId);
            long[] songIds = new long[songList.size()];
            for (int i = 0; i < songList.size(); ++i) {
                songIds[i] = songList.get(i).getId();
            }

            MusicPlayer.playAll(this, songIds, 0, -1, AppUtils.PlaySource.NA, false);
        } else {
            // For a SongFragment2 this branch plays, saves and opens now playing itself, and the
            // instanceof check below then returns, so those steps run once. An AlbumFragment plays
            // below and falls through to the shared calls at the end.
            if (currentFragment instanceof SongFragment2) {
                long[] queue = ((SongFragment2) currentFragment).songAdapter.getSelectedSongIds();
                if (queue != null) {
                    MusicPlayer.playAll(this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                    MusicPlayer.saveState();
                    BitmapLoader.openNowPlaying(this);
                }
            }

            if (!(currentFragment instanceof AlbumFragment)) return;
            long[] queue = ((AlbumFragment) currentFragment).adapter.getSelectedSongIds();
            if (queue == null) return;
            MusicPlayer.playAll(this, queue, 0, -1, AppUtils.PlaySource.NA, false);

        }

        // Persists the player state and opens the now-playing screen for every path that reaches
        // here.
        MusicPlayer.saveState();
        BitmapLoader.openNowPlaying(this);
    }

    /**
     * Sets the plain view title for tabMode, and any other value leaves the title as is. It uses
     * setActionBarTitle rather than setHeaderTitle, so the artist name is not shown.
     */
    private void updateTitle() {
        if (getSupportActionBar() != null) {
            switch (tabMode) {
                case 1: {
                    setActionBarTitle(getString(R.string.songs));
                    break;
                }

                case 2: {
                    setActionBarTitle(getString(R.string.albums));
                    break;
                }
            }
        }
    }

    /**
     * Restores the title, clears appState.selectionMode and rebuilds the menu, then clears the
     * fragment's selection. Songs are reloaded through refreshSongs and albums through
     * clearSelection.
     */
    private void exitSelection() {
        updateTitle();
        appState.selectionMode = false;
        invalidateOptionsMenu();
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                ((SongFragment2) currentFragment).refreshSongs();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                ((AlbumFragment) currentFragment).clearSelection();
            }
        }

    }

    /**
     * Plays the selected ids from the first one after 50 ms, then leaves selection mode; a null
     * selection does nothing.
     */
    private void playAll() {

        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                queue = ((SongFragment2) currentFragment).songAdapter.getSelectedSongIds();
            }
        } else if (tabMode == 2) {
            if (currentFragment instanceof AlbumFragment) {
                queue = ((AlbumFragment) currentFragment).adapter.getSelectedSongIds();
            }
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (queue != null) {
                    MusicPlayer.playAll(ArtistDetailActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                    exitSelection();
                }
            }
        }, 50);
    }

    /**
     * The blur runs in an AsyncTask, so the bitmap work stays off the UI thread.
     */
    public void onBackgroundLoaded(Bitmap resource) {

        new BackgroundBlurTask().execute(resource);
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * In selection mode, Up only leaves selection; otherwise the activity closes with a slide-down
     * animation. Returning true marks the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!appState.selectionMode) {
            finish();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        } else {
            exitSelection();
        }
        return true;
    }

    public void setupArtistImage() {
        // Converts 25 dp to pixels, rounding by adding 0.5 before truncation. At density 2.0 that
        // is 50.5, which gives 50.
        int pixels = (int) (25 * getResources().getDisplayMetrics().density + 0.5f);
        artistImage = new ArtistImageView(this, pixels);
        // Starts fully transparent.
        artistImage.setAlpha(0f);
        artistImage.setId(R.id.inbox);
        // The square's side is twice the view's own size field.
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams((int) (artistImage.size * 2),
                (int) (artistImage.size * 2));

        rlParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        artistImage.setLayoutParams(rlParams);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        mainLayout.addView(artistImage);
    }

    /**
     * Refreshes the selection UI here. A count of zero leaves selection mode. Otherwise the title
     * shows the count, e.g. 3 selected songs in tabMode 1 give "3 " plus the songs string, a space
     * and the selected string, and the menu is rebuilt.
     */
    @Override
    public void onPlaybackUpdate() {
        if (getSelectedCount() == 0) {
            exitSelection();
            updateTitle();
        } else {
            if (getSupportActionBar() != null) {
                if (tabMode == 1) {
                    setActionBarTitle(String.valueOf(getSelectedCount()) + " " + getString(R.string.songs) + " " + getString(R.string.selected));
                }
                if (tabMode == 2) {
                    setActionBarTitle(String.valueOf(getSelectedCount()) + " " + getString(R.string.albums) + " " + getString(R.string.selected));
                }
            }
            invalidateOptionsMenu();
        }
    }

    /**
     * Same rule as onSupportNavigateUp: in selection mode, back only clears the selection.
     */
    @Override
    public void onBackPressed() {
        if (!appState.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
        } else {
            exitSelection();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        setHeaderTitle(getString(R.string.songs));

        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // A cached default drawable is used as it is. Otherwise the default art is loaded and
        // blurred asynchronously.
        if (appState.defaultArt != null) {
            rootLayout.setBackground(appState.defaultArt);
        } else {
            loadBackground(appState.defaultArtUri);
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        setupFab(fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Playback starts 100 ms after the tap, on a new handler.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playFromFab();
                    }
                }, 100);
            }
        });

        // Starts the refresh loop. onResume removes and re-posts it right after, so only one chain
        // runs.
        rootLayout.postDelayed(refreshRunnable, 100);
        // Must run after setContentView, since it looks up R.id.relativeLayout.
        setupArtistImage();

        //Create new fragment and transaction
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Create fragments
        Fragment newFragment = new SongFragment2();
        // Replace the current fragment
        fragmentTransaction.replace(R.id.fragment_container, newFragment).commit();

    }

    /**
     * Only builds the first menu; onPrepareOptionsMenu clears and re-inflates it each time.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_artist_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // On Android 6.0 and later, search opens only with storage read permission; otherwise the
        // tap does nothing. The checks below are separate ifs, and every id still reaches super.
        if (id == R.id.action_search) {
            if (!AppUtils.isAtLeastMarshmallow()
                    || PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                startSearch(this);
            }
        }

        // Swapping the fragment and setting tabMode happen together, so the selection actions read
        // the right adapter.
        if (id == R.id.option_all_tracks) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new SongFragment2();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
            setHeaderTitle(getString(R.string.songs));
            tabMode = 1;
        }

        if (id == R.id.option_all_album) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new AlbumFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment).commit();
            setHeaderTitle(getString(R.string.albums));
            tabMode = 2;
        }

        if (id == R.id.action_song_play) {
            playAll();
        }
        if (id == R.id.action_song_play_next) {
            playNext();
        }
        if (id == R.id.action_song_addto_queue) {
            addToQueue();
        }
        if (id == R.id.action_song_addto_playlist) {
            addToPlaylist();
        }

        if (id == R.id.action_share) {
            shareSelected();
        }

        if (id == R.id.action_song_delete) {
            deleteSelected();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return true;
    }

    /**
     * Removing before posting keeps a single refresh chain when the activity resumes more than
     * once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (rootLayout != null) {
            if (refreshRunnable != null) {
                rootLayout.removeCallbacks(refreshRunnable);
            }
            rootLayout.postDelayed(refreshRunnable, 100);
        }
    }

    /**
     * Stops the polling loop while the activity is not visible; onResume restarts it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (refreshRunnable != null) {
            if (rootLayout != null) {
                rootLayout.removeCallbacks(refreshRunnable);
            }
        }
    }

    /**
     * Asks the visible fragment's adapter, and returns 0 when the fragment doesn't match tabMode.
     */
    public int getSelectedCount() {
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        if (tabMode == 1) {
            if (currentFragment instanceof SongFragment2) {
                return ((SongFragment2) currentFragment).songAdapter.getSelectedCount();
            }
        } else if (tabMode == 2) {

            if (currentFragment instanceof AlbumFragment) {
                return ((AlbumFragment) currentFragment).adapter.getSelectedCount();
            }
        }

        return 0;
    }

    /**
     * Blurs the given bitmap with BitmapUtils.blurBitmap, passing 6, on a worker thread. It then
     * sets the result as rootLayout's background on the UI thread.
     */
    private class BackgroundBlurTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {

            return blur(params);
        }

        @Override
        protected void onPostExecute(Drawable result) {
            applyBackground(result);
        }

        protected Drawable blur(Bitmap... params) {

            Drawable back = null;
            try {

                back = BitmapUtils.blurBitmap(params[0], ArtistDetailActivity.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return back;
        }

        protected void applyBackground(Drawable result) {

            if (result != null) {
                rootLayout.setBackground(result);
            }
        }
    }
}

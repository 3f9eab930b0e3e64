/*
 * Lists the songs of the genre whose id is copied from appState.genreId, loaded through
 * GenreSongLoader on a background thread. The user can play, shuffle, queue, share, delete or add
 * them to a playlist. onCreate builds the toolbar and list, posts the SongLoadTask 500 ms later,
 * wires the shuffle button and finally sets a cached or blurred background. appState.selectionMode
 * decides which menu prepareMenuItems inflates, whether Back closes the screen, and whether
 * actions target all songs or only the selected ones. Actions read ids from the adapter in
 * Runnables delayed 50 ms, or 300 ms for the shuffle button.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SongAdapter;
import com.evbevia.etmusicplayerpro.query.GenreSongLoader;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

public class GenresDetailActivity extends BaseActivity {

    RecyclerView recyclerView;
    SongAdapter adapter;
    FloatingActionButton fab;
    /**
     * Copied once from appState.genreId in onCreate, before the load is posted, so the load uses
     * the genre current at creation.
     */
    long genreId;
    /**
     * Starts empty for the adapter; loadGenreSongs later replaces the reference with the loader's
     * list.
     */
    ArrayList<SongInfo> songs = new ArrayList<>();
    CoordinatorLayout rootLayout;

    @Override
    public boolean onSupportNavigateUp() {
        // In selection mode Up only leaves selection mode; true is returned either way to mark the
        // navigation handled.
        if (!appState.selectionMode) {
            finish();
            // Follows finish so the close uses these slide animations instead of the default.
            overridePendingTransition(R.anim.slide_stay_x,R.anim.slide_down);
        } else {
            exitSelectionMode();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first cancels an active selection; only a press with selection mode off closes the
        // screen.
        if (!appState.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x,R.anim.slide_down);
        } else {
            exitSelectionMode();
        }
    }

    @Override
    public void onPlaybackUpdate() {
        // With zero selected it leaves selection mode and restores the genre name. With, say, 2
        // selected it shows "2 <songs> <selected>" from the string resources and invalidates the
        // menu so the selection menu is inflated.
        int selected = adapter.getSelectedCount();
        if (selected == 0) {
            exitSelectionMode();
            setSubtitleText(appState.genreName);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(String.valueOf(selected) + " " + getString(R.string.songs) + " " + getString(R.string.selected));
            }
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genres_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setSubtitleText(appState.genreName);
        recyclerView = (RecyclerView) findViewById(R.id.genres_detail_recyclerview);
        // The adapter starts with the empty list; songs arrive when SongLoadTask completes.
        adapter = new SongAdapter(this, songs);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, 1, false));

        TouchScrollBar mScrollbar = ((TouchScrollBar) findViewById(R.id.touchScrollBar));
        mScrollbar.setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(this), true); // attaches the scroll indicator

        genreId = appState.genreId;
        // Posted 500 ms later on the main thread. The query itself then runs in doInBackground,
        // and the adapter is updated in onPostExecute.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new SongLoadTask().execute("");
            }
        }, 500);

        setupFab();

        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
        // A cached Drawable is set directly; otherwise the default art URI is loaded and blurred
        // asynchronously.
        if (appState.defaultArt != null) {
            rootLayout.setBackground(appState.defaultArt);
        } else {
            loadBackgroundImage(appState.defaultArtUri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        // Handle item selection
        int id = item.getItemId();
        if (id == R.id.action_search) {
            // From Marshmallow on, search opens only with read-storage permission already granted,
            // and a denied permission makes the tap do nothing. Older versions always open it.
            if (AppUtils.isAtLeastMarshmallow()) {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    i = new Intent(GenresDetailActivity.this, SearchLibraryActivity.class);
                      i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            } else {
                i = new Intent(GenresDetailActivity.this, SearchLibraryActivity.class);
                  i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
            }
        }else if (id == R.id.action_song_play) {
            // Without selection mode Play sends all adapter song ids from index 0 and opens
            // now-playing. With it, only the selected ids are played.
            if (!appState.selectionMode) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        MusicPlayer.playAll(GenresDetailActivity.this, adapter.getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                        BitmapLoader.openNowPlaying(GenresDetailActivity.this);
                    }
                }, 50);
            } else {
                playSelectedSongs();
            }
        } else if (id == R.id.action_song_play_next) {
            playNextSongs();
        } else if (id == R.id.action_song_addto_queue) {
            addSongsToQueue();
        } else if (id == R.id.action_song_addto_playlist) {
            addSelectedToPlaylist();
        } else if (id == R.id.action_share) {
            shareSelectedSongs();
        } else if (id == R.id.action_song_delete) {
            deleteSongs();
        }
        // The superclass also receives every item after the branches above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called after each invalidateOptionsMenu, so a change of selectionMode swaps the menu.
        prepareMenuItems(menu);
        return true;
    }

    private void shareSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                ArrayList<SongInfo> songs = adapter.getSelectedSongs();
                // An empty selection shares nothing and leaves selection mode on.
                if (songs.size() > 0) {
                    AppUtils.shareSongs(GenresDetailActivity.this, songs);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void deleteSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // Nothing happens for a null id array. The delete goes through a confirmation, and
                // selection mode is not ended here.
                if (idList != null) {
                    AppUtils.confirmDeleteSong(GenresDetailActivity.this, getString(R.string.songs), idList);
                }
            }
        }, 50);
    }

    private void prepareMenuItems(Menu menu) {
        // Cleared first so the newly inflated menu replaces the old items rather than adding to
        // them.
        menu.clear();
        if (appState.selectionMode) {
            getMenuInflater().inflate(R.menu.option_activity_single_tracks_custom, menu);
        } else {
            getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        }
    }

    private void loadBackgroundImage(String uri) {
        // A failed load retries with appState.defaultArtUri. A loaded bitmap goes through
        // BackgroundBlurTask before being applied.
        ImageLoader.getInstance().loadImage(uri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradient_mainbackground).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                setBackgroundImage(bitmap);
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
                loadBackgroundImage(appState.defaultArtUri);
            }
        });
    }

    public void setBackgroundImage(Bitmap bitmap) {
        // The blur runs off the UI thread; rootLayout is only changed in onPostExecute.
        new BackgroundBlurTask().execute(bitmap);
    }

    private void setupFab() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        net.steamcrafted.materialiconlib.MaterialDrawableBuilder builder = net.steamcrafted.materialiconlib.MaterialDrawableBuilder.with(this)
                .setIcon(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))
                .setSizeDp(40);
        fab.setImageDrawable(builder.build());

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids are taken at tap time, all songs or only the selected ones, and stored in
                // the inherited queue field that the Runnable reads 300 ms later.
                queue = adapter.getSongIds();
                if (appState.selectionMode) {
                    queue = adapter.getSelectedSongIds();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The queue is handed to playAll from index 0 before shuffle is called,
                        // and the now-playing screen opens last.
                        MusicPlayer.playAll(GenresDetailActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                        MusicPlayer.shuffle();
                        BitmapLoader.openNowPlaying(GenresDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * Sets the action bar title; it is a no-op without an action bar.
     */
    public void setSubtitleText(String subtitle) {
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle(subtitle);
    }


    private class BackgroundBlurTask extends AsyncTask<Bitmap, Void, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Drawable blurredImage;
            try {
                // An exception turns into a null result, which applyBackground ignores, keeping
                // the current background.
                blurredImage = BitmapUtils.blurBitmap(params[0], GenresDetailActivity.this, 6);
            } catch (Exception e) {
                // if blurring fails, no background is applied
                e.printStackTrace();
                blurredImage = null;
            }
            return blurredImage;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            applyBackground(result);
        }

        protected void applyBackground(Drawable result) {
            if (result != null) {
                rootLayout.setBackground(result);
            }
        }

    }

    private class SongLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... voids) {
            loadGenreSongs();
            // The result string is ignored by onSongsLoaded; the reassigned songs field carries
            // the data.
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            onSongsLoaded(result);
        }

        protected void onSongsLoaded(String result) {
            adapter.updateSongs(songs);
        }
    }

    private void loadGenreSongs() {
        // Runs on the background thread, replacing songs with the list returned for genreId.
        songs = GenreSongLoader.getSongsForGenre(GenresDetailActivity.this, genreId);
    }

    private void exitSelectionMode() {
        // Resets the flag, rebuilds the menu and restores the genre title. It then calls
        // setActive(false) on each song before passing the list to the adapter again.
        appState.selectionMode = false;
        invalidateOptionsMenu();
        setSubtitleText(appState.genreName);
        for (SongInfo song : songs) {
            song.setActive(false);
        }
        adapter.updateSongs(songs);
    }

    private void playSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // Read 50 ms after the tap. A null array does nothing; otherwise the selection
                // plays from index 0 and selection mode ends.
                long[] idList = adapter.getSelectedSongIds();
                if (idList != null) {
                    MusicPlayer.playAll(GenresDetailActivity.this, idList, 0, -1, AppUtils.PlaySource.NA, false);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void playNextSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // Same guard: playNext is called only for a non-null id array, and selection mode
                // ends afterwards.
                if (idList != null) {
                    MusicPlayer.playNext(GenresDetailActivity.this, idList, -1, AppUtils.PlaySource.NA);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void addSongsToQueue() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // Same guard for addToQueue, followed by leaving selection mode.
                if (idList != null) {
                    MusicPlayer.addToQueue(GenresDetailActivity.this, idList, -1, AppUtils.PlaySource.NA);
                    exitSelectionMode();
                }
            }
        }, 50);

    }

    private void addSelectedToPlaylist() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The dialog receives the selected SongInfo objects, and selection mode is not
                // left after it is shown.
                ArrayList<SongInfo> songs = adapter.getSelectedSongs();
                if (songs.size() > 0) {
                    AddToPlaylistDialog dialog = AddToPlaylistDialog.forSongs(songs);
                    dialog.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50);
    }
}

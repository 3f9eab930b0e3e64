/*
 * Lists the songs from appState.trackItems whose composer value matches appState.sessionFolder.
 * The user can play, shuffle, queue, share, delete or add them to a playlist, over a blurred
 * background image. onCreate sets up the toolbar, background, list and shuffle button, then posts
 * a SongLoadTask that filters the songs off the UI thread and hands the result to the SongAdapter.
 * The shared flag appState.selectionMode decides which menu prepareMenuItems inflates, whether
 * Back closes the screen or only leaves selection mode, and whether actions use every listed song
 * or only the selected ones. The play, play-next, queue and share actions read ids from the
 * adapter inside a short postDelayed and end by calling exitSelectionMode.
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
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

public class FolderDetailActivity extends BaseActivity {

    RecyclerView recyclerView;
    SongAdapter adapter;
    CoordinatorLayout rootLayout;
    FloatingActionButton fab;
    /**
     * Starts empty so the adapter can be built in onCreate before loading. loadSongs replaces this
     * reference with a new filtered list rather than filling it, which is why onSongsLoaded passes
     * the list to the adapter again.
     */
    ArrayList<SongInfo> songs = new ArrayList<>();

    @Override
    public boolean onSupportNavigateUp() {
        // In selection mode the Up arrow only leaves selection mode and keeps the activity open.
        // Returning true in both cases marks the navigation as handled.
        if (!appState.selectionMode) {
            finish();
            // Called right after finish so the closing transition uses these two slide animations
            // instead of the default one.
            overridePendingTransition(R.anim.slide_stay_x,R.anim.slide_down);
        } else {
            exitSelectionMode();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as Up navigation: Back first cancels a selection, and only a press with
        // selection mode off closes the screen.
        if (!appState.selectionMode) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x,R.anim.slide_down);
        } else {
            exitSelectionMode();
        }
    }

    @Override
    public void onPlaybackUpdate() {
        // The adapter's selected count drives the title. At zero it leaves selection mode and
        // restores the folder name. Otherwise, with 3 selected, the title reads "3 <songs>
        // <selected>" from the string resources, and the menu is invalidated so
        // onPrepareOptionsMenu switches to the selection menu.
        int selected = adapter.getSelectedCount();
        if (selected == 0) {
            exitSelectionMode();
            setSubtitleText(appState.folderName);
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
        setContentView(R.layout.activity_folder_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        setSubtitleText(appState.folderName);

        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
        // A cached Drawable is used directly. Only when none exists is the default art URI loaded
        // and blurred asynchronously.
        if (appState.defaultArt != null) {
            rootLayout.setBackground(appState.defaultArt);
        } else {
            loadBackgroundImage(appState.defaultArtUri);
        }

        recyclerView = (RecyclerView) findViewById(R.id.folder_detail_recyclerview);
        // The adapter gets the still-empty list here; rows appear once SongLoadTask finishes.
        adapter = new SongAdapter(this, songs);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, 1, false));

        TouchScrollBar mScrollbar = ((TouchScrollBar) findViewById(R.id.touchScrollBar));
        mScrollbar.setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(this), true); // attaches the scroll indicator


        setupFab();
        // The load is posted to the main thread 500 ms later. SongLoadTask then filters on a
        // background thread and updates the adapter back on the UI thread in onPostExecute.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new SongLoadTask().execute(""); // load the folder's songs after a short delay
            }
        }, 500);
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
            // On Marshmallow and later the search screen opens only if read-storage permission is
            // already granted; otherwise the tap does nothing. Earlier versions open it
            // unconditionally.
            if (AppUtils.isAtLeastMarshmallow()) {
                if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    i = new Intent(FolderDetailActivity.this, SearchLibraryActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            } else {
                i = new Intent(FolderDetailActivity.this, SearchLibraryActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(i);
            }
        } else if (id == R.id.action_song_play) {
            // Outside selection mode Play passes every song id the adapter holds, starting at
            // index 0, and then opens the now-playing screen. In selection mode only the selected
            // ids are played.
            if (!appState.selectionMode) {
                handler.postDelayed(new Runnable() {
                    @Override public void run() {
                        // 将全部歌曲播放
                        MusicPlayer.playAll(FolderDetailActivity.this, adapter.getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                        BitmapLoader.openNowPlaying(FolderDetailActivity.this);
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
        // Every branch still falls through to the superclass, so it also receives the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each invalidateOptionsMenu call, which is how a change of
        // selectionMode becomes visible.
        prepareMenuItems(menu);
        return true;
    }

    private void shareSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                ArrayList<SongInfo> songs = adapter.getSelectedSongs();
                // When the adapter reports no selected songs, nothing is shared and selection mode
                // stays on.
                if (songs.size() > 0) {
                    AppUtils.shareSongs(FolderDetailActivity.this, songs);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void deleteSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // A null id array means nothing is deleted. Only a confirmation is requested, and
                // selection mode is not left here.
                if (idList != null) {
                    AppUtils.confirmDeleteSong(FolderDetailActivity.this, getString(R.string.songs), idList);
                }
            }
        }, 50);
    }

    /**
     * Builds a new list of the songs whose getComposer() value equals the folder string exactly
     * (case-sensitive), keeping source order. For example, four songs with two matches yield those
     * two. The source list is left unchanged, and an empty source gives an empty list.
     */
    private ArrayList<SongInfo> filterSongsByFolder(ArrayList<SongInfo> songs, String folder) {
        ArrayList<SongInfo> filteredSongs = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getComposer().equals(folder)) {
                filteredSongs.add(songs.get(i));
            }
        }
        return filteredSongs;
    }

    private void prepareMenuItems(Menu menu) {
        // clear comes first so that inflating the other menu replaces the items instead of
        // appending to them.
        menu.clear();
        if (appState.selectionMode) {
            getMenuInflater().inflate(R.menu.option_activity_single_tracks_custom, menu);
        } else {
            getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
        }
    }

    private void loadBackgroundImage(String uri) {
        // On failure the load is rerun with appState.defaultArtUri. A loaded bitmap is blurred in
        // BackgroundBlurTask before it becomes the background.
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
        // Blurring runs in doInBackground; only onPostExecute touches rootLayout.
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
                // The ids are captured at tap time: all songs normally, only the selected ones in
                // selection mode. queue is the inherited field that the posted Runnable reads 300
                // ms later.
                queue = adapter.getSongIds();
                if (appState.selectionMode) {
                    queue = adapter.getSelectedSongIds();
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // playAll receives the queue starting at index 0, and shuffle is called
                        // only after that.
                        MusicPlayer.playAll(FolderDetailActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
                        MusicPlayer.shuffle();
                        BitmapLoader.openNowPlaying(FolderDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * Sets the action bar title, and does nothing when no action bar is attached.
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
                // Any exception while blurring becomes a null result, and applyBackground then
                // leaves the current background unchanged.
                blurredImage = BitmapUtils.blurBitmap(params[0], FolderDetailActivity.this, 6);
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
            loadSongs();
            // The returned string reaches onSongsLoaded, which ignores it; only the reassigned
            // songs field matters.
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

    private void loadSongs() {
        // Runs on the background thread and reassigns songs. The adapter only sees the new list in
        // onPostExecute.
        songs = filterSongsByFolder(appState.trackItems, appState.sessionFolder);
    }

    private void exitSelectionMode() {
        // Clears the flag, rebuilds the menu and restores the folder title. It then calls
        // setActive(false) on every loaded song and pushes the list to the adapter again.
        appState.selectionMode = false;
        invalidateOptionsMenu();
        setSubtitleText(appState.folderName);
        for (SongInfo song : songs) {
            song.setActive(false);
        }
        adapter.updateSongs(songs);
    }

    private void playSelectedSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The selected ids are read when the Runnable runs, 50 ms after the tap. Playback
                // starts at index 0 of that selection, and selection mode then ends.
                long[] idList = adapter.getSelectedSongIds();
                if (idList != null) {
                    MusicPlayer.playAll(FolderDetailActivity.this, idList, 0, -1, AppUtils.PlaySource.NA, false);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void playNextSongs() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // Same guard as playSelectedSongs: a null id array does nothing, and selection
                // mode ends only after playNext has been called.
                if (idList != null) {
                    MusicPlayer.playNext(FolderDetailActivity.this, idList, -1, AppUtils.PlaySource.NA);
                    exitSelectionMode();
                }
            }
        }, 50);
    }

    private void addSongsToQueue() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                long[] idList = adapter.getSelectedSongIds();
                // Same pattern with addToQueue: no call for a null array, otherwise queue the ids
                // and leave selection mode.
                if (idList != null) {
                    MusicPlayer.addToQueue(FolderDetailActivity.this, idList, -1, AppUtils.PlaySource.NA);
                    exitSelectionMode();
                }
            }
        }, 50);

    }

    private void addSelectedToPlaylist() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                // The dialog gets SongInfo objects rather than ids, and selection mode stays on
                // after it is shown.
                ArrayList<SongInfo> songs = adapter.getSelectedSongs();
                if (songs.size() > 0) {
                    AddToPlaylistDialog dialog = AddToPlaylistDialog.forSongs(songs);
                    dialog.show(getSupportFragmentManager(), "ADD_PLAYLIST");
                }
            }
        }, 50);
    }
}

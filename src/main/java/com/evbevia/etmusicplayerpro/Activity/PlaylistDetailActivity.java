/*
 * Shows the songs of one playlist chosen through appState, with a blurred artwork background and a
 * shuffle button that plays the whole list. onCreate reads playlistId from appState, enables drag
 * reordering only for stored playlists, wires up the views and then starts SongLoadTask. That
 * task's background step picks a loader by appState.playlistType, and its main-thread step hands
 * the result to the SongQueueAdapter. onStartDrag checks the same drag condition again, so
 * touchHelper is used only under the settings for which it was created.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SongQueueAdapter;
import com.evbevia.etmusicplayerpro.helpers.DragStartListener;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchCallback;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.query.AllSongsLoader;
import com.evbevia.etmusicplayerpro.query.PlaylistSongsLoader;
import com.evbevia.etmusicplayerpro.query.SmartPlaylist;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class PlaylistDetailActivity extends BaseActivity implements DragStartListener {

    private RecyclerView recyclerView;
    SongQueueAdapter adapter;
    FloatingActionButton shuffleButton;
    MaterialIconView backButton,searchButton;
    /**
     * Replaced on SongLoadTask's background thread and read by onPostExecute on the main thread.
     */
    ArrayList<SongInfo> songs = new ArrayList<>();
    /**
     * Copied from appState in onCreate before SongLoadTask starts, so loadSongs sees it.
     */
    private long playlistId;
    CoordinatorLayout rootLayout;
    TextView nameView;
    private ItemTouchHelper touchHelper;

    /**
     * A loaded Bitmap goes to applyBackground to be blurred; on failure the load is retried once
     * with the default artwork path.
     */
    private void loadBackground(String artworkPath) {
        ImageLoader.getInstance().loadImage(artworkPath, new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.gradient_mainbackground)
                .build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                applyBackground(bitmap);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                if (!appState.defaultArtUri.equals(s))
                    loadBackground(appState.defaultArtUri);
            }
        });
    }

    private void initViews(){
        nameView = (TextView) findViewById(R.id.txtPlaylistName);
        // The title is read from appState.playlistName.
        nameView.setText(appState.playlistName);
        backButton = findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaylistDetailActivity.this.finish();
                PlaylistDetailActivity.this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlaylistDetailActivity.this,SearchLibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PlaylistDetailActivity.this.startActivity(intent);
            }
        });
        shuffleButton =  findViewById(R.id.fab);
        net.steamcrafted.materialiconlib.MaterialDrawableBuilder shuffleIcon = net.steamcrafted.materialiconlib.MaterialDrawableBuilder
                .with(this)
                .setIcon(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue.SHUFFLE)
                .setColor(androidx.core.content.ContextCompat.getColor(this, R.color.white))
                .setSizeDp(40);
        shuffleButton.setImageDrawable(shuffleIcon.build());
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After 300 ms the adapter's current song ids replace the play queue, starting at
                // index 0. The queue is then shuffled and the now-playing screen opens;
                // shuffleQueue has to follow playAll so it acts on the new queue.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MusicPlayer.playAll(
                                PlaylistDetailActivity.this,
                                adapter.getSongIds(),
                                0,
                                -1L,
                                AppUtils.PlaySource.NA,
                                false
                        );
                        MusicPlayer.shuffle();
                        BitmapLoader.openNowPlaying(PlaylistDetailActivity.this);
                    }
                }, 300);
            }
        });
    }

    /**
     * Chooses the source. When auto playlists are shown, playlistType 0 gives recent songs from
     * AllSongsLoader, 1 and 2 give the recent and top-track smart playlists, and 3 gives the
     * stored playlist playlistId; when they are hidden, the stored playlist is always used. Any
     * other type returns early and leaves songs unchanged, so the adapter gets the previous list,
     * which starts out empty.
     */
    private void loadSongs() {
        ArrayList<SongInfo> loadedSongs = new ArrayList<>();
        if (AppSettings.getInstance(PlaylistDetailActivity.this).isShowAutoPlaylist()) {
            switch (appState.playlistType) {
                case 0:
                    loadedSongs = AllSongsLoader.getRecentSongs(this);
                    break;
                case 1:
                    loadedSongs = SongLoader2.getSongs(this, new SmartPlaylist(this, AppUtils.SmartPlaylistType.RecentlyPlayed).getItems());
                    break;
                case 2:
                    loadedSongs = SongLoader2.getSongs(this, new SmartPlaylist(this, AppUtils.SmartPlaylistType.TopTracks).getItems());
                    break;
                case 3:
                    loadedSongs = PlaylistSongsLoader.getSongsInPlaylist(PlaylistDetailActivity.this, playlistId);
                    break;
                default:
                    return;
            }
        }else{
            loadedSongs = PlaylistSongsLoader.getSongsInPlaylist(PlaylistDetailActivity.this, playlistId);
        }

        // Assigned in one step at the end, so songs is only ever replaced by a complete list.
        songs = loadedSongs;
    }

    private class SongLoadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... songdata) {
            loadSongs();
            return "Executed";
        }

        /**
         * Runs on the main thread after loadSongs has finished, so the adapter sees only the
         * finished list.
         */
        protected void onPostExecute(String result) {
            adapter.setSongs(songs);
        }
    }

    public void applyBackground(Bitmap bitmap) {
        new PlaylistDetailActivity.ArtworkTask().execute(bitmap);
    }

    private class ArtworkTask extends AsyncTask<Bitmap, Integer, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Drawable result;
            try {
                // Blurring runs off the main thread; an exception gives null and the current
                // background is kept.
                result = BitmapUtils.blurBitmap(params[0], PlaylistDetailActivity.this, 6);

            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if (result != null) {
                rootLayout.setBackground(result);
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Dragging is allowed only for a stored playlist: type 3, or any type when auto playlists
        // are hidden. This is the same condition under which onCreate created touchHelper.
        if(appState.playlistType==3||!AppSettings.getInstance(PlaylistDetailActivity.this).isShowAutoPlaylist())
            touchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_detail);
        rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
        // A background already held in appState is reused instead of loading and blurring the
        // artwork again; rootLayout is found first because ArtworkTask sets its background.
        if(appState.defaultArt!=null){
            rootLayout.setBackground(appState.defaultArt);
        }else{
            loadBackground(appState.defaultArtUri);
        }

        adapter = new SongQueueAdapter(this,this);
        recyclerView

                = findViewById(R.id.playlist_detail_recyclerview);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        TouchScrollBar touchScrollBar = (TouchScrollBar)findViewById(R.id.touchScrollBar);
        com.turingtechnologies.materialscrollbar.AlphabetIndicator scrollHandler = new com.turingtechnologies.materialscrollbar.AlphabetIndicator(PlaylistDetailActivity.this);
        touchScrollBar.setIndicator(scrollHandler,true);
        playlistId = appState.playlistId;
        // Reordering is enabled only for stored playlists; the recent, smart and top-track lists
        // get no touch helper.
        if(appState.playlistType==3||!AppSettings.getInstance(PlaylistDetailActivity.this).isShowAutoPlaylist()) {
            ItemTouchCallback callback = new ItemTouchCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
        initViews();
        // The views, including the shuffle button that reads the adapter, are wired before the
        // load starts.
        new SongLoadTask().execute("");
    }
}

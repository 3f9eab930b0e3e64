/*
 * Shows the music service's current play queue in a draggable list over a blurred artwork
 * background, and keeps the highlighted row and the scroll position in step with playback.
 * onCreate builds the views, then after a 300 ms delay QueueLoadTask loads the queue off the main
 * thread into queue and hands it to the adapter, scrolling to the service's queue position.
 * onReceiveExtra compares the service's current song, queue position and play state with the
 * values cached in appState, playingIndex and lastStateFlag, and refreshes the adapter when any of
 * them has changed. The autoScrollPending flag keeps those later scrolls from running before the
 * first scroll has been done.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SongQueueAdapter;
import com.evbevia.etmusicplayerpro.helpers.DragStartListener;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchCallback;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Acts as the DragStartListener for its SongQueueAdapter, so a row that wants to be dragged asks
 * this activity, which passes it on to touchHelper.
 */
public class PlayingQueueActivity extends BaseActivity implements DragStartListener {

    SongQueueAdapter queueAdapter;
    RecyclerView queueView;
    /**
     * Queue index last taken as the playing one; comparing it with the service's position catches
     * a jump within the queue even when the song id stays the same.
     */
    private int playingIndex;
    private ItemTouchHelper touchHelper;
    MaterialIconView backButton, searchButton, addAllButton;
    LinearLayout rootLayout;
    /**
     * Latest queue list: the loader thread replaces it in fetchQueue, findQueuePosition replaces
     * it with the adapter's list, and the add-all button reads it.
     */
    List<SongInfo> queue = new ArrayList<>();
    /**
     * Stays true until the first scroll posted by QueueLoadTask has run, so onReceiveExtra does
     * not scroll before the list is filled.
     */
    boolean autoScrollPending = true;
    /**
     * Last play state seen, so a play or pause change refreshes the rows once.
     */
    boolean lastStateFlag = false;

    /**
     * Returns the queue index to treat as playing for songId, reading the adapter's list when
     * there is one and otherwise the cached queue. With zero matches it returns playingIndex
     * unchanged, and with one match it returns that index. With duplicates it takes the last
     * match, unless the service's own position also holds songId. Example: ids [5, 7, 5] and
     * songId 5 give 0 when the service position is 0; with position 1 (id 7) the last match, 2,
     * stays.
     */
    private int findQueuePosition(long songId) {
        int index = playingIndex;

        if (queueAdapter != null && queueAdapter.getSongs() != null) {
            queue = queueAdapter.getSongs();
        }

        int matches = 0;

        // first, count how many times this ID appears
        if (queue != null) {
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).getId() == songId) {
                    matches++;
                    index = i;
                }
            }
        }

        // if only one match, easy case—just return it
        if (matches <= 1) {
            return index;
        }

        // duplicates exist: verify current index matches the service’s idea
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getId() == songId && i == MusicPlayer.getQueuePosition()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Loads the artwork at artworkPath with the gradient drawable set in the options. The override
     * that receives a Bitmap hands it to applyBackground to be blurred, and the override that
     * receives a failure retries with the default artwork path.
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
                loadBackground(appState.defaultArtUri);
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The slide animations are set right after finish so the screen slides down as it
                // closes.
                PlayingQueueActivity.this.finish();
                PlayingQueueActivity.this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PlayingQueueActivity.this,SearchLibraryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                PlayingQueueActivity.this.startActivity(intent);
            }
        });
        addAllButton = findViewById(R.id.btnAddAllSongToPlaylist);
        addAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole queue as held in queue is offered to the add-to-playlist dialog;
                // nothing happens when queue is null.
                if(queue!=null)
                AddToPlaylistDialog.forSongs(queue).show(getSupportFragmentManager(), "ADD_PLAYLIST");
            }
        });
    }

    private void fetchQueue(){
        // Runs on QueueLoadTask's background thread; the result reaches the adapter only in
        // onPostExecute, on the main thread.
        queue = SongLoader2.getSongs(this, MusicPlayer.getQueue());
    }
    public void applyBackground(Bitmap bitmap) {
        new PlayingQueueActivity.ArtworkTask().execute(bitmap);
    }

    @SuppressLint("StaticFieldLeak")
    private class ArtworkTask extends AsyncTask<Bitmap, Integer, Drawable> {

        @Override
        protected Drawable doInBackground(Bitmap... params) {
            Drawable result;
            try {
                // Blurring runs off the main thread; any exception yields null, which leaves the
                // current background in place.
                result = BitmapUtils.blurBitmap(params[0], PlayingQueueActivity.this, 6);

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

    @SuppressLint("StaticFieldLeak")
    private class QueueLoadTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... songdata) {
            fetchQueue();
            return "Executed";
        }

        protected void onPostExecute(String result) {
            queueAdapter.setSongs(queue);
            // The first scroll happens only for a non-empty queue and an in-range service
            // position; otherwise autoScrollPending stays true and onReceiveExtra does not
            // auto-scroll on this screen.
            if (queue.size() != 0) {
                if(MusicPlayer.getQueuePosition()>=0&&MusicPlayer.getQueuePosition()<queue.size()) {
                    // After a 200 ms delay the playing song is scrolled to the top of the list
                    // (offset 0), and only then is the pending flag cleared.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            LinearLayoutManager manager = (LinearLayoutManager) queueView.getLayoutManager();
                            manager.scrollToPositionWithOffset(MusicPlayer.getQueuePosition(), 0);
                            autoScrollPending = false;
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // touchHelper is created in onCreate before the adapter can show any row that calls this.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the system is recreating the activity. Instead of restoring
        // it, the code restarts at SplashActivity in a new task with the stack above cleared, and
        // closes this screen.
        if (savedInstanceState != null) {
            Intent redirectToSplash = new Intent(this, SplashActivity.class);
            redirectToSplash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(redirectToSplash);
            finish();
        } else {
            setContentView(R.layout.activity_playing_queue);
            initViews();
            // rootLayout must be found before loadBackground runs, because ArtworkTask later sets
            // its background.
            rootLayout = findViewById(R.id.root_layout);
            // A background already held in appState is reused, which skips the load and the blur.
            if (appState.defaultArt != null) {
                rootLayout.setBackground(appState.defaultArt);
            } else {
                loadBackground(appState.defaultArtUri);
            }

            queueAdapter = new SongQueueAdapter(this, this);
            queueView = findViewById(R.id.playing_queue_recyclerview);
            queueView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            queueView.setAdapter(queueAdapter);
            // The touch helper is attached to the list with a callback over the adapter; startDrag
            // relies on it.
            ItemTouchCallback callback = new ItemTouchCallback(queueAdapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(queueView);
            // playingIndex starts at the service's position, so onReceiveExtra reacts only to
            // later changes.
            playingIndex = MusicPlayer.getQueuePosition();

            TouchScrollBar touchScrollBar = findViewById(R.id.touchScrollBar);
            com.turingtechnologies.materialscrollbar.AlphabetIndicator scrollHandler = new com.turingtechnologies.materialscrollbar.AlphabetIndicator(PlayingQueueActivity.this);
            touchScrollBar.setIndicator(scrollHandler, true);

            // The queue load is delayed by 300 ms and then runs as an AsyncTask.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    new PlayingQueueActivity.QueueLoadTask().execute("");
                }
            }, 300);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onReceiveExtra() {
        // Either a new song id or a new queue position counts as a track change. The id is cached
        // in appState, and the new index comes from findQueuePosition, which resolves duplicates
        // of the same song.
        if (appState.currentSongId != MusicPlayer.getCurrentAudioId()||MusicPlayer.getQueuePosition()!=playingIndex) {
            appState.currentSongId = MusicPlayer.getCurrentAudioId();
            playingIndex = findQueuePosition(appState.currentSongId);
            queueAdapter.refreshAll();
            // Auto-scroll is skipped when queueView is missing, when appState.suppressAutoScroll
            // is set, or while the first scroll from QueueLoadTask is still pending.
            if (queueView != null && !appState.suppressAutoScroll&&!autoScrollPending){
                // The position is read again inside run, so the scroll uses whatever the service
                // reports once the 600 ms have passed.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        int idx = MusicPlayer.getQueuePosition();
                        // Up to index 4 the row goes to the top; beyond that the list scrolls to
                        // four rows earlier, so the playing song sits lower on screen. Example:
                        // index 10 puts item 6 at the top, and index 3 puts item 3 at the top.
                        int visibleItem = idx <= 4 ? idx : (idx - 4);

                        LinearLayoutManager manager = (LinearLayoutManager) queueView.getLayoutManager();
                        manager.scrollToPositionWithOffset(visibleItem, 0);
                    }
                }, 600);
            }
            appState.suppressAutoScroll = false;
        }
        // Play state is checked separately, so pausing or resuming refreshes the rows even without
        // a track change.
        if(lastStateFlag!=MusicPlayer.isPlaying()){
            lastStateFlag = MusicPlayer.isPlaying();
            queueAdapter.refreshAll();
        }
    }
}

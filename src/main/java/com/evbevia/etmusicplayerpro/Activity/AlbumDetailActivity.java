/*
 * Shows the songs of one album in a list, with album art fading into the header and a blurred or
 * default background behind it, and lets the user play them or act on a selection. The album id
 * comes from the shared app state's sessionId. onCreate builds the toolbar, shuffle button and
 * list, loads the songs after a 500 ms delay and starts the album art task. A runnable posted on
 * the root layout every 100 ms reloads the songs whenever appState.albumSongsChanged is set; it is
 * removed in onStop and posted again in onResume. While appState.selectionMode is set, the menu
 * changes and back or up clears the selection instead of closing the screen.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.evbevia.etmusicplayerpro.query.AlbumSongLoader;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class AlbumDetailActivity extends BaseActivity {

	/**
	 * Copied from appState.sessionId in onCreate; album art is looked up only when it is above
	 * zero.
	 */
	private long albumId;
	SongAdapter adapter;
	RecyclerView recyclerView;
	CoordinatorLayout rootLayout;

	ImageView albumArt;
	/**
	 * Written by AlbumBitmapTask on its background thread, read in onPostExecute and then set back
	 * to null.
	 */
	Bitmap albumBitmap;

	String selectionTitle;

	/**
	 * Starts empty and is replaced whole by each loader call, then handed to the adapter through
	 * updateSongs.
	 */
	List<SongInfo> songs = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_album_detail);

		Toolbar toolbar = (Toolbar) findViewById(R.id.album_detail_toolbar);
        toolbar.setTitleTextColor(androidx.core.content.ContextCompat.getColor(this,R.color.white));
		setSupportActionBar(toolbar);


		// Has to run after setSupportActionBar, because it works through getSupportActionBar and
		// does nothing while that is null.
		setupActionBar();

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.album_detail_fab);
		setupFab(fab);

		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// queue is an inherited field: it starts as every song id in the adapter and is
				// narrowed to the selected ids only in selection mode.
				queue = adapter.getSongIds();
				if(appState.selectionMode) {
					queue = adapter.getSelectedSongIds();
				}
				// After 200 ms the queue is played from index 0, the player state is saved and the
				// now-playing screen opens.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MusicPlayer.playAll(AlbumDetailActivity.this, queue, 0, -1, AppUtils.PlaySource.NA, false);
						MusicPlayer.saveState();
						BitmapLoader.openNowPlaying(AlbumDetailActivity.this);
					}
				}, 200);
			}
		});

		rootLayout = (CoordinatorLayout) findViewById(R.id.root_layout);
		// rootLayout must be assigned first, because loadHeaderArt may set its background right
		// away.
		loadHeaderArt(PlayerState.getInstance().defaultArtUri);

		albumArt = (ImageView) findViewById(R.id.imgAlbumArt);
		recyclerView = (RecyclerView) findViewById(R.id.album_detail_recyclerview);

		// Must be set before loadSongs, since the delayed song load and the art task both read
		// albumId.
		albumId = appState.sessionId;

		// The adapter gets the still empty list; the songs reach it later through updateSongs.
		adapter = new SongAdapter(this, songs);
		recyclerView.setAdapter(adapter);
		WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);

		TouchScrollBar touchScrollBar = (TouchScrollBar) findViewById(R.id.touchScrollBar);
		com.turingtechnologies.materialscrollbar.AlphabetIndicator indicator = new com.turingtechnologies.materialscrollbar.AlphabetIndicator(this);
		touchScrollBar.setIndicator(indicator, true);

		loadSongs();

		rootLayout.postDelayed(pollRunnable, 100);
	}

	// Reloads the album's songs whenever the shared state flags a change, then reschedules itself.
	public Runnable pollRunnable = new Runnable() {

		@Override
		public void run() {
			// The flag is cleared before reloading, so one change causes one reload even though
			// the check repeats every 100 ms.
			if (appState.albumSongsChanged) {
				appState.albumSongsChanged = false;
				songs = AlbumSongLoader.getSongsForAlbum(getApplicationContext(), albumId);

				if (adapter != null) adapter.updateSongs(songs);
			}
			// Reposts itself on every run, so the loop only ends when the callback is removed from
			// rootLayout.
			rootLayout.postDelayed(pollRunnable, 100);
		}
	};

	private void setupMenu(Menu menu) {
		menu.clear();
		// Called from onPrepareOptionsMenu, so invalidateOptionsMenu swaps between the selection
		// menu and the normal menu.
		getMenuInflater().inflate(appState.selectionMode ? R.menu.option_activity_single_tracks_custom : R.menu.option_activity_show_single_tracks, menu);
	}

	private void setupFab(FloatingActionButton fab) {
		// Builds a white 40 dp shuffle icon for the play button.
		Drawable drawable = net.steamcrafted.materialiconlib.MaterialDrawableBuilder.with(this)
				.setIcon(net.steamcrafted.materialiconlib.MaterialDrawableBuilder.IconValue.SHUFFLE)
				.setColor(androidx.core.content.ContextCompat.getColor(this,R.color.white))
				.setSizeDp(40)
				.build();

		fab.setImageDrawable(drawable);
	}

	private void loadHeaderArt(final String artwork) {
		// On Jelly Bean MR1 and later, a default art drawable held in PlayerState is used as the
		// background directly, and nothing is loaded or blurred.
		if(AppUtils.isAtLeastJellyBeanMR1() && PlayerState.getInstance().defaultArt != null) {
			rootLayout.setBackground(PlayerState.getInstance().defaultArt);
			return;
		}
		
		ImageLoader.getInstance().loadImage(artwork, new DisplayImageOptions.Builder().build(),  new SimpleImageLoadingListener() {

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				applyBackground(loadedImage);
			}

			// A failed load leaves the current background as it is.
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
		});
	}

	private void loadSongs() {
		// The song query runs on the main thread 500 ms after onCreate.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				songs = AlbumSongLoader.getSongsForAlbum(AlbumDetailActivity.this, albumId);
				adapter.updateSongs(songs);
			}
		}, 500);

		// The art task starts at once and does not wait for the delayed song load.
		loadAlbumArtAsync();
	}

	private void loadAlbumArtAsync() {
		final AlbumBitmapTask albumBitmapTask = new AlbumBitmapTask();
		// The string argument is never read by the task.
		albumBitmapTask.execute("");
	}

	private class AlbumBitmapTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			if (albumId > 0) {
				// The density is truncated to an int, so 2.75 gives a scale of 2.
				final int scale = (int) getResources().getDisplayMetrics().density;
				albumBitmap = BitmapUtils.loadAlbumArt(albumId, scale, 250);

				// When no art is found for the album, the shared art bitmap from PlayerState is
				// used instead.
				if (albumBitmap == null)
					albumBitmap = PlayerState.getInstance().artBitmap;
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			if (albumBitmap != null) {
				fadeInImage(AlbumDetailActivity.this, albumArt, albumBitmap);
				// Clearing the field means an album id of zero or less leaves it null, so no image
				// is shown.
				albumBitmap = null;
			}
		}
	}

	public void applyBackground(Bitmap bitmap) {
		final BlurBackgroundTask blurBackgroundTask = new BlurBackgroundTask();
		blurBackgroundTask.execute(bitmap);
	}

	private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {

		protected Drawable doInBackground(Bitmap... bitmaps) {
			return createBlurredDrawable(bitmaps);
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			applyBlurredBackground(drawable);
		}

		protected void applyBlurredBackground(Drawable drawable) {
			if (drawable != null) {
				// A null drawable, which is what a failed blur returns, keeps the existing
				// background.
				rootLayout.setBackground(drawable);
			}
		}

		protected Drawable createBlurredDrawable(Bitmap... bitmaps) {
			Drawable mDrawable = null;
			try {
				// Any exception from blurBitmap is printed, and null is returned.
				mDrawable = BitmapUtils.blurBitmap(bitmaps[0], AlbumDetailActivity.this, 6);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return mDrawable;
		}
	}

	/**
	 * Fades the view out, swaps in the new bitmap when the fade-out ends, then fades it back in;
	 * the fade-in listener does nothing.
	 */
	public void fadeInImage(Context context, final ImageView imgAlbumArt, final Bitmap bitmap) {
		final Animation mAnimationOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	    final Animation mAnimationIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    mAnimationOut.setAnimationListener(new Animation.AnimationListener() {

	        @Override
	        public void onAnimationStart(Animation animation) {}
	        @Override
	        public void onAnimationRepeat(Animation animation) {}

	        @Override
	        public void onAnimationEnd(Animation animation) {
	        	imgAlbumArt.setImageBitmap(bitmap);
		        mAnimationIn.setAnimationListener(new Animation.AnimationListener() {

		            @Override
		            public void onAnimationStart(Animation animation) {}
		            @Override
		            public void onAnimationRepeat(Animation animation) {}
		            @Override
		            public void onAnimationEnd(Animation animation) {}
		        });
		        imgAlbumArt.startAnimation(mAnimationIn);
	        }
	    });
	    imgAlbumArt.startAnimation(mAnimationOut);
	}

	public void setActionBarTitle(String selectionTitle) {
		if (getSupportActionBar() != null) getSupportActionBar().setTitle(selectionTitle);
	}

	/**
	 * Up either leaves the screen or, in selection mode, only clears the selection; it returns
	 * true in both cases.
	 */
	@Override
	public boolean onSupportNavigateUp() {
		if(!appState.selectionMode) {
			finish();
			overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
		}
		else {
			resetSelection();
		}
		return true;
	}

	public void setupActionBar() {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			// When showPlaceholders is set, the generic albums title replaces the session title.
			if(!appState.showPlaceholders) {
				getSupportActionBar().setTitle(appState.sessionTitle);
			} else {
				getSupportActionBar().setTitle(getString(R.string.albums));
			}

		}
	}

	@Override
	public void onPlaybackUpdate() {
		// The selected count drives the title: 0 leaves selection mode, while 3 gives "3 ", then
		// the songs string, a space and the selected string.
		int count = adapter.getSelectedCount();
		if(count == 0) {
			resetSelection();
			setActionBarTitle(appState.sessionTitle);
		} else {
			selectionTitle = String.valueOf(count)+" "+getString(R.string.songs)+" "+getString(R.string.selected);
			if (getSupportActionBar() != null) getSupportActionBar().setTitle(selectionTitle);
			// Makes onPrepareOptionsMenu inflate the selection menu.
			invalidateOptionsMenu();
		}
	}

	private void addSelectedToQueue() {
		// Each selection action waits 50 ms on the inherited handler and reads the selected ids
		// when it runs; nothing happens if the adapter returns null.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long[] selectedIds = adapter.getSelectedSongIds();
        		if(selectedIds != null) {
        			MusicPlayer.addToQueue(AlbumDetailActivity.this, selectedIds, -1, AppUtils.PlaySource.NA);
        			resetSelection();
        		}
			}
		}, 50);
	}

	private void playSelectedNext() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long[] selectedIds = adapter.getSelectedSongIds();
				if(selectedIds != null) {
					MusicPlayer.playNext(AlbumDetailActivity.this, selectedIds, -1, AppUtils.PlaySource.NA);
					resetSelection();
				}
			}
		}, 50);
	}

	private void playSelectedNow() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long[] selectedIds = adapter.getSelectedSongIds();
				if(selectedIds != null) {
					MusicPlayer.playAll(AlbumDetailActivity.this, selectedIds, 0, -1, AppUtils.PlaySource.NA,false);
					resetSelection();
				}
			}
		}, 50);
	}

	/**
	 * Leaves selection mode: clears the flag, refreshes the menu and title, marks every song
	 * inactive and pushes the list back to the adapter.
	 */
	private void resetSelection() {
		appState.selectionMode = false; 
		invalidateOptionsMenu();
		setActionBarTitle(appState.sessionTitle); 
		for (SongInfo song : songs) {
			song.setActive(false);
		}
		adapter.updateSongs(songs);
	}

	@Override
	public void onBackPressed() {
		if(!appState.selectionMode) {
			super.onBackPressed();
			
			overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
		}
		else {
			resetSelection();
		}
	}

	private void deleteSelected() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long[] selectedIds = adapter.getSelectedSongIds();
				if(selectedIds != null) {
					// Deletion goes through a confirmation, and the selection is not reset here.
					AppUtils.confirmDeleteSong(AlbumDetailActivity.this, getString(R.string.songs), selectedIds);
				}
			}
		}, 50);
	}

	private void shareSelected() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<SongInfo> selectedSongs = adapter.getSelectedSongs();
				// An empty selection does nothing.
				if(selectedSongs.size() > 0) {
					AppUtils.shareSongs(AlbumDetailActivity.this, selectedSongs);
					resetSelection();
				}
			}
		}, 50);
	}

	private void addSelectedToPlaylist() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ArrayList<SongInfo> selectedSongs = adapter.getSelectedSongs();
				if(selectedSongs.size() > 0) {
					// The selection stays active while the playlist dialog is open.
					AddToPlaylistDialog.forSongs(selectedSongs).show(getSupportFragmentManager(), "ADD_PLAYLIST");
				}
			}
		}, 50);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the normal menu is inflated here; onPrepareOptionsMenu clears it and picks the
		// right menu each time the menu is prepared.
		getMenuInflater().inflate(R.menu.option_activity_show_single_tracks, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_search) {
			// On Marshmallow and later, search opens only if storage read permission is granted;
			// otherwise the tap does nothing.
			if (AppUtils.isAtLeastMarshmallow()) {
				if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
					Intent searchIntent = new Intent(AlbumDetailActivity.this, SearchLibraryActivity.class);
					searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(searchIntent);
				}
			} else {
				Intent searchIntent = new Intent(AlbumDetailActivity.this, SearchLibraryActivity.class);
				searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(searchIntent);
			}
		} else if (id == R.id.action_song_play) {
			// Outside selection mode, every song in the adapter is played from index 0 after 50
			// ms.
			if(!appState.selectionMode) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MusicPlayer.playAll(AlbumDetailActivity.this, adapter.getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
				}
			}, 50);
			} else {
				playSelectedNow();
			}
		} else if (id == R.id.action_song_play_next) {
			playSelectedNext();
		}
		else if (id == R.id.action_song_addto_queue) {
			addSelectedToQueue();
		} else if (id == R.id.action_song_addto_playlist) {
			addSelectedToPlaylist();
		} else if (id == R.id.action_share) {
			shareSelected();
		} else if (id == R.id.action_song_delete) {
			deleteSelected();
		}

		// Handled items still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    setupMenu(menu);
	    return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the polling loop while the screen is not visible.
		if(pollRunnable != null && rootLayout != null) {
			rootLayout.removeCallbacks(pollRunnable);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The old callback is removed before posting again, so resuming never leaves two polling
		// loops running, including the one posted in onCreate.
		if(rootLayout != null) {
			if(pollRunnable != null) {
				rootLayout.removeCallbacks(pollRunnable);
			}
			rootLayout.postDelayed(pollRunnable, 100);
		}
	}
}

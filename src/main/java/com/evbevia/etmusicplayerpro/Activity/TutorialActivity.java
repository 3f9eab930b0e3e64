/*
 * Runs a full-screen player for the current track. A radial menu is drawn around a ViewPager of
 * cover-art pages and carries shortcut items. Buttons, a song seek bar, a circular seek arc and a
 * volume bar all act through the MusicPlayer facade. Startup goes from onCreate through a storage
 * permission check to setUpContent, which binds the views, builds the sleep timer dialog and, for
 * a VIEW intent, opens the given file. While the screen is visible, a self-rescheduling
 * progressUpdater runs every 100 ms: it refreshes progress and play state, counts down the hide
 * timers and reloads album art when the audio id differs from appState.lastAudioId. Album art and
 * its blurred background are decoded on AsyncTasks and applied on the UI thread.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.ArtPageTransformer;
import com.evbevia.etmusicplayerpro.CustomUI.PlayerPageListener;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.ui.ArtPageFragment;
import com.evbevia.etmusicplayerpro.ui.ArtPagerAdapter;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuItem;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class TutorialActivity extends BaseActivity {

	/**
	 * Drawable shown by playPauseButton; animateToPlay and animateToPause switch its shape, with
	 * or without animation.
	 */
	final PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
	/**
	 * Copied from appState when the instance is constructed; artUrl starts from this value.
	 */
	final String defaultArtUrl = appState.defaultArtUri;
	ImageView playPauseButton;
	MaterialIconView goBackButton,
			searchButton,
			sleepButton,
			shareButton,
			addToPlaylistButton,
			shuffleButton,
			playPreviousButton,
			playNextButton,
			repeatButton,
			moreOptionButton;
	ImageView playlistButton,
			rateButton,
			equalizerButton,
			backgroundImage;
	TextView titleText,
			artistText,
			currentTimeText,
			totalTimeText;
	SeekArc seekArc;
	SeekBar songSeekBar,
			volumeSeekBar;
	ViewPager coverPager;
	ArtPagerAdapter coverAdapter;
	LinearLayout topLayout;
	RelativeLayout volumeControlLayout;
	AppSettings settings;
	/**
	 * Read and cleared only in onResume, where the first set flag forwards to the playing queue,
	 * the equalizer or the library.
	 */
	boolean resumeToQueue,
			resumeToData,
			resumeToEqualizer;
	/**
	 * Launch counter as read from settings, before setUpContent stores it incremented by one.
	 */
	int launchCount;
	private RadialMenuWidget radialMenu;
	/**
	 * X position of the last ACTION_DOWN on the radial menu; the swipe test compares it with
	 * touchUpX.
	 */
	private float touchDownX;
	private float touchUpX;
	public RadialMenuItem equalizerItem,
			alarmItem,
			nextItem,
			previousItem,
			repeatItem,
			rateItem,
			shuffleItem,
			helpItem;
	String artUrl = defaultArtUrl;
	/**
	 * Play state seen on the previous updatePlayState call, so the play/pause icon and the time
	 * label react only to a change.
	 */
	boolean lastPlaying = false;
	AlertDialog sleepDialog;
	LinearLayout alarmLayout;
	EditText minuteInput;
	Button closeButton, startButton;
	TextView minuteLabel, sleepHintLabel;
	/**
	 * Entries handed to the radial menu in the order they are added here.
	 */
	private List<RadialMenuItem> menuItems = new ArrayList<RadialMenuItem>();
	/**
	 * Center of the cover pager in pixels, measured after its first layout and used as the radial
	 * menu's center.
	 */
	int centerX,
			centerY;
	/**
	 * Ring radius in dp, derived from the screen size in setUpRadialMenu.
	 */
	float radius;
	/**
	 * restoredFromState is set when onCreate hands off to SplashActivity, and onResume then does
	 * nothing. firstResume lets the first onResume skip loadBackground, because setUpContent has
	 * already called applyBackground.
	 */
	boolean restoredFromState = false,
			firstResume = true;
	/**
	 * Set while a delayed next or previous from the radial menu is pending, so presses within that
	 * 200 ms window are dropped; the swipe handler also checks it.
	 */
	boolean actionBusy = false;
	int pendingMinutes = 0;
	/**
	 * Set by getMaxVolume; the top-area tap shows the volume bar only when it is true.
	 */
	boolean volumeSupported = false;
	// Ticks of the progress updater until the time label and the volume bar hide again
	int seekBarHideTicks = 0,
			volumeHideTicks = 0;
	/**
	 * Seconds left on the sleep timer, last computed by alarmUpdater.
	 */
	long remainingSeconds = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system re-created this activity. The activity restarts from
		// SplashActivity and finishes without binding any views; restoredFromState makes the
		// following onResume return at once.
		if (savedInstanceState != null) {
			restoredFromState = true;
			Intent intent = new Intent(this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}
		// From Marshmallow on, storage access must be granted at runtime, so the screen is built
		// only once the permission is known. Older versions build it directly.
		if (AppUtils.isAtLeastMarshmallow()) {
			checkPermissionAndStart();
		} else {
			setUpContent();
		}
	}

	/**
	 * Builds the screen once storage access is available. Setting appState.lastAudioId to 0 makes
	 * the first progressUpdater tick treat the current track as new and load its art, unless the
	 * current id is itself 0.
	 */
	private void setUpContent() {
		setContentView(R.layout.activity_tutorial);
		appState.lastAudioId = 0;
		
		bindViews();
		setUpAlarmDialog();
		settings = AppSettings.getInstance(this);
		launchCount = settings.getLaughCount();
		settings.setLaughCount(launchCount + 1);
		// Opened from a file or content link: after 550 ms the queue is cleared, the link is
		// opened and play/pause is toggled. A file-scheme URI is passed as its plain path, and any
		// other scheme as the whole URI string.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					MusicPlayer.resetQueue();
					Uri data = getIntent().getData();
					String path = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
					MusicPlayer.openFile(path);
					MusicPlayer.playOrPause();
				}
			}, 550);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Records in settings that the now-playing screen was closed.
		AppSettings.getInstance(this).setNowPlayingClosed(true);
	}

	@Override
	protected void onReceiveExtra() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Passes the result to PermissionHelper, which then invokes permissionCallback for the
		// pending request.
		PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Creates the radial menu items and their actions, sizes the ring from the screen and wires
	 * the seek arc. bindViews calls it first, because later layout code uses radialMenu and
	 * seekArc.
	 */
	private void setUpRadialMenu() {
		radialMenu = (RadialMenuWidget) findViewById(R.id.radialmenu);
		// A horizontal swipe opens the library (right) or the playing queue (left)
		radialMenu.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On ACTION_UP, a horizontal move of more than 150 px counts as a swipe. For
				// example, down at x=100 and up at x=300 moves right by 200 and opens
				// DataActivity; the same distance leftward opens PlayingQueueActivity. Returning
				// false leaves the touch to the menu's own handling.
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						touchDownX = event.getX();
						break;
					case MotionEvent.ACTION_UP: {
						touchUpX = event.getX();
						if (Math.abs(touchUpX - touchDownX) > 150) {
							if (!actionBusy) {
								if (touchUpX > touchDownX) {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent(TutorialActivity.this, DataActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.slide_in_right, R.anim.slide_stay_x);
											actionBusy = false;
										}
									}, 50);
								} else {
									Handler handler = new Handler();
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											Intent intent = new Intent(TutorialActivity.this, PlayingQueueActivity.class);
											startActivity(intent);
											overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
											actionBusy = false;
										}
									}, 50);
								}
							}
						}
						break;
					}
				}
				return false;
			}
		});
		equalizerItem = new RadialMenuItem(null, null);
		equalizerItem.setDisplayIcon(R.drawable.ic_equalizer_white);
		equalizerItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				AppUtils.openEqualizer(TutorialActivity.this);
			}
		});
		alarmItem = new RadialMenuItem(null, null);
		alarmItem.setDisplayIcon(R.drawable.ic_alarm);
		alarmItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				if (sleepDialog != null) {
					sleepDialog.show();
				}
			}
		});
		nextItem = new RadialMenuItem("12", "12");
		nextItem.setDisplayIcon(R.drawable.ic_alarm_white);
		// Presses are ignored while actionBusy is set; the skip runs 200 ms later and then clears
		// the flag.
		nextItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				if (!actionBusy) {
					actionBusy = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MusicPlayer.next();
							actionBusy = false;
						}
					}, 200);
				}
			}
		});
		previousItem = new RadialMenuItem("12", "12");
		previousItem.setDisplayIcon(R.drawable.ic_alarm_white);
		// Same guard and 200 ms delay as nextItem, stepping back instead.
		previousItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				if (!actionBusy) {
					actionBusy = true;
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							MusicPlayer.previous(TutorialActivity.this, true);
							actionBusy = false;
						}
					}, 200);
				}
			}
		});
		repeatItem = new RadialMenuItem(null, null);
		repeatItem.setDisplayIcon(R.drawable.ic_repeat_all);
		// Cycles the repeat mode and then refreshes both icons, since the shuffle icon is redrawn
		// as well.
		repeatItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				MusicPlayer.cycleRepeat();
				showRepeatToast();
				updateRepeatIcon();
				updateShuffleIcon();
			}
		});
		rateItem = new RadialMenuItem(null, null);
		// Settings shortcut mode 1 makes this item a store-rating link; any other mode makes it
		// open the library.
		if(AppSettings.getInstance(this).getRadialShortcutMode() == 1){
		rateItem.setDisplayIcon(R.drawable.ic_rate_white);
		}else{
		rateItem.setDisplayIcon(R.drawable.ic_music_library);	
			
		}
		rateItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				if(AppSettings.getInstance(TutorialActivity.this).getRadialShortcutMode() == 1){
				// Uses the handler inherited from the base class. The market URI needs a store
				// app; if none handles it, the ActivityNotFoundException falls back to the web
				// listing.
				handler.postDelayed(new Runnable() {
						@Override
						public void run() {						
						Uri uri = Uri.parse("market://details?id=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
							}
						}
					}, 200);
				}else{
					startActivity(new Intent(TutorialActivity.this, DataActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);					
					
				}
			}
		});
		shuffleItem = new RadialMenuItem(null, null);
		shuffleItem.setDisplayIcon(R.drawable.shuffle_off);
		shuffleItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				MusicPlayer.cycleShuffle();
				showShuffleToast();
				updateShuffleIcon();
				updateRepeatIcon();
			}
		});
		helpItem = new RadialMenuItem(null, null);
		helpItem.setDisplayIcon(R.drawable.ic_help);
		// Starts a new instance of this same activity on top of the current one.
		helpItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
			@Override
			public void execute() {
				startActivity(new Intent(TutorialActivity.this,TutorialActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
			}
		});
		menuItems.add(equalizerItem);
		menuItems.add(alarmItem);
		menuItems.add(nextItem);
		menuItems.add(nextItem);
		menuItems.add(repeatItem);
		menuItems.add(rateItem);
		menuItems.add(shuffleItem);
		menuItems.add(previousItem);
		menuItems.add(previousItem);
		menuItems.add(helpItem);
		// Radius is the smaller of half the screen width and half of what remains below a 110 dp
		// band, then converted to dp. Example: 1080x1920 px at density 3 gives 540 against
		// (1920-330)/2 = 795, so radius = 540 px = 180 dp.
		float density = getDensity();
		float scaledWidth = getResources().getDisplayMetrics().widthPixels / 2;
		float actionBarHeight = 110 * density;
		float scaledHeight = (getResources().getDisplayMetrics().heightPixels - actionBarHeight) / 2;
		radius = scaledWidth;
		if (radius > scaledHeight) {
			radius = scaledHeight;
		}
		radius = radius / density;
		radialMenu.setAnimationSpeed(0);
		radialMenu.setIconSize(15, 30);
		radialMenu.setTextSize(13);
		radialMenu.setOutlineColor(0, 10);
		radialMenu.setInnerRingColor(-1, 22);
		// The cast binds before the arithmetic: with radius 180 the inner ring spans (int)180*2/3
		// = 120 to 180.
		radialMenu.setInnerRingRadius((int) radius * 2 / 3, (int) radius);
		radialMenu.addMenuEntry(menuItems);
		seekArc = (SeekArc) findViewById(R.id.seekArc);
		seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {

			}

			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {

			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
				// Arc progress is a percentage of the track. For example, progress 25 on a 200000
				// ms track seeks to 50000 ms. The remaining-time label is then shown for 100
				// updater ticks, about 10 s.
				if (fromUser) {
					long total = MusicPlayer.getDuration();
					long seekPoint = (long) (progress * total / 100);
					MusicPlayer.seek(seekPoint);
					seekBarHideTicks = 100;
					currentTimeText.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Binds every view and listener. setUpCoverPager must run before refreshPlaybackUi and
	 * applyBackground, because both use coverAdapter.
	 */
	private void bindViews() {
		setUpRadialMenu();
		backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
		volumeControlLayout = (RelativeLayout) findViewById(R.id.relativeLayout_volume_control);
		volumeSeekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
		// getMaxVolume also sets volumeSupported here, which the top-area tap depends on. It
		// returns -1 only when the audio service throws.
		if (volumeSeekBar != null && getMaxVolume() != -1) {
			volumeSeekBar.setMax(getMaxVolume());
			volumeSeekBar.setProgress(getCurrentVolume());
		}
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser is not checked, so setProgress calls made by this class also pass
				// through setVolume.
				setVolume(progress);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		topLayout = (LinearLayout) findViewById(R.id.linearTop);
		topLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the top area shows the volume bar for 100 ticks and syncs it with the
				// current stream volume.
				if (volumeControlLayout != null && volumeSeekBar != null && volumeSupported) {
					volumeHideTicks = 100;
					volumeControlLayout.setVisibility(View.VISIBLE);
					volumeSeekBar.setProgress(getCurrentVolume());
				}
			}
		});
		coverPager = (ViewPager) findViewById(R.id.img_viewPager);
		// One-shot listener: the pager's position and size are known only after layout, so its
		// center is computed here and given to the radial menu. The listener then removes itself.
		coverPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				coverPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				centerX = (int) coverPager.getX() + coverPager.getWidth() / 2;
				centerY = (int) coverPager.getY() + coverPager.getHeight() / 2;
				radialMenu.setCenterLocation(centerX, centerY);
			}
		});
		setUpCoverPager(coverPager);
		// One-shot sizing after the menu lays out. The cover shrinks to 36 dp inside the ring's
		// minimum diameter, and the arc grows to 2 dp outside it. Example: minSize 540 px at
		// density 3 gives a 972 px pager and a 1086 px arc.
		radialMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				radialMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				coverPager.requestLayout();
				coverPager.getLayoutParams().height = (int) (radialMenu.getMinSize() * 2 - getDensity() * 36);
				coverPager.getLayoutParams().width = (int) (radialMenu.getMinSize() * 2 - getDensity() * 36);
				seekArc.requestLayout();
				seekArc.getLayoutParams().height = (int) (radialMenu.getMinSize() * 2 + getDensity() * 2);
				seekArc.getLayoutParams().width = (int) (radialMenu.getMinSize() * 2 + getDensity() * 2);
			}
		});
		goBackButton = (MaterialIconView) findViewById(R.id.btnGoBack);
		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
			}
		});
		searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialActivity.this, SearchLibraryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
			}
		});
		playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
		playlistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TutorialActivity.this, PlayingQueueActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
			}
		});
		moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
		moreOptionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each choice is acted on in the switch, and the listener returns false.
				PopupMenu popup_more_option = new PopupMenu(TutorialActivity.this, moreOptionButton, Gravity.END);
				popup_more_option.inflate(R.menu.menu_more_option);
				popup_more_option.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.option_follow_us: {
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example.developer/"));
								i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								try {
									startActivity(i);
								} catch (ActivityNotFoundException e) {
									e.printStackTrace();
								}
								break;
							}
							case R.id.option_bg:
								startActivity(new Intent(TutorialActivity.this, NewSettingActivity.class));
								break;
							case R.id.option_rate_app: {
								Uri uri = Uri.parse("market://details?id=" + getPackageName());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
								}
								break;
							}
							case R.id.option_share_app: {
								// Runs after 200 ms; any failure to build or launch the share
								// chooser is swallowed.
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											Intent sendIntent = new Intent("android.intent.action.SEND");
											sendIntent.setType("text/plain");
											sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player");
											String sAux = getString(R.string.recomment_this_app);
											sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n";
											sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
											startActivity(Intent.createChooser(sendIntent, "choose one"));
										} catch (Exception localException) {
										}
									}
								}, 200);
								break;
							}
							case R.id.option_about:
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										startActivity(new Intent(TutorialActivity.this, AboutActivity.class));
										overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
									}
								}, 200);
								break;
							case R.id.option_add_to_playlist:
								// Nothing is shown when no song matches the current audio id.
								SongInfo song = appState.findSongById(TutorialActivity.this, MusicPlayer.getCurrentAudioId());
								if (song != null) {
									AddToPlaylistDialog.forSong(song).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
								}
								break;
							case R.id.option_setting:
								startActivity(new Intent(TutorialActivity.this, NewSettingActivity.class));
								break;
						}
						return false;
					}
				});
				popup_more_option.show();
			}
		});
		rateButton = (ImageView) findViewById(R.id.btnRate);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
				}
			}
		});
		shareButton = (MaterialIconView) findViewById(R.id.btnShare);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Wraps the share intent for the current audio id in a system chooser.
				startActivity(Intent.createChooser(AppUtils.createShareIntent(TutorialActivity.this, MusicPlayer.getCurrentAudioId()), getString(R.string.share)));
			}
		});
		addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
		addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null lookup result leaves the button without effect.
				SongInfo song = appState.getSongById(MusicPlayer.getCurrentAudioId(), TutorialActivity.this);
				if (song != null) {
					AddToPlaylistDialog.forSong(song).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
				}
			}
		});
		equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
		equalizerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.openEqualizer(TutorialActivity.this);
			}
		});
		sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
		sleepButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sleepDialog != null) {
					sleepDialog.show();
				}
			}
		});
		shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
		shuffleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicPlayer.cycleShuffle();
				showShuffleToast();
				updateShuffleIcon();
				updateRepeatIcon();
			}
		});
		playPreviousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
		playPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The step back runs 200 ms after the tap.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						MusicPlayer.previous(TutorialActivity.this, true);
					}
				}, 200);
			}
		});
		playPauseButton = (ImageView) findViewById(R.id.btnPlayPause);
		playPauseButton.setImageDrawable(playPauseDrawable);
		if (MusicPlayer.isPlaying()) {
			playPauseDrawable.animateToPause(false);
		} else {
			playPauseDrawable.animateToPlay(false);
		}
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both animations are started back to back. The icon's real state is set later by
				// updatePlayState, once isPlaying changes after the delayed playOrPause.
				playPauseDrawable.animateToPlay(true);
				playPauseDrawable.animateToPause(true);
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MusicPlayer.playOrPause();
					}
				}, 200);
			}
		});
		playNextButton = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
		playNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						MusicPlayer.next();
					}
				}, 200);
			}
		});
		repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
		repeatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MusicPlayer.cycleRepeat();
				showRepeatToast();
				updateRepeatIcon();
				updateShuffleIcon();
			}
		});
		titleText = (TextView) findViewById(R.id.txt_title_playing_song);
		artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
		currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
		totalTimeText = (TextView) findViewById(R.id.txtTotalTime);
		songSeekBar = (SeekBar) findViewById(R.id.seekBar);
		setUpSeekListener();
		refreshPlaybackUi();
		applyBackground();
	}

	/**
	 * Returns the music stream's maximum level, at least 1 when no exception occurs, including
	 * when the audio service is missing. Returns -1 when a Throwable is caught. It also sets
	 * volumeSupported on each call.
	 */
	private int getMaxVolume() {
		int maxVolume = 0;
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		try {
			if (audio != null) {
				maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			}
			if (maxVolume < 1) {
				maxVolume = 1;
			}
			volumeSupported = true;
		} catch (Throwable t) {
			volumeSupported = false;
			t.printStackTrace();
			maxVolume = -1;
		}
		return maxVolume;
	}

	/**
	 * Current music stream level, or 0 when the audio service is missing.
	 */
	private int getCurrentVolume() {
		AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audio != null) {
			return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}

	/**
	 * Redraws the title, artist, duration and the shuffle and repeat icons from the player's
	 * current state.
	 */
	private void refreshPlaybackUi() {
		updateTrackInfo();
		updateShuffleIcon();
		updateRepeatIcon();
	}

	/**
	 * The seek bar's max is the track duration in ms (set in updateTrackInfo), so a user's
	 * progress is a position in ms passed straight to seek.
	 */
	private void setUpSeekListener() {
		if (songSeekBar != null) {
			songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser) {
						MusicPlayer.seek(progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}
	}

	/**
	 * Every 100 ms this sets the seek bar to the position in ms, the arc to a percentage and the
	 * label to the time left. Example: position 30000 of 120000 gives arc 25 and a label of 90 s.
	 * A zero duration leaves the arc unchanged.
	 */
	public Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (songSeekBar != null) {
				long position = MusicPlayer.getPosition();
				songSeekBar.setProgress((int) position);
				long total = MusicPlayer.getDuration();
				if (total != 0) {
					total = (long) (position * 100 / (int) total);
					seekArc.setProgress((int) total);
				}
				if (currentTimeText != null) {
					currentTimeText.setText(AppUtils.formatDuration(TutorialActivity.this, (MusicPlayer.getDuration() - position) / 1000));
					updatePlayState();
				}
			}
			// A track change is detected by comparing ids. loadAlbumArt stores the new id, so art
			// loads once per change; an id of -1 means no track and is skipped.
			if (appState.lastAudioId != MusicPlayer.getCurrentAudioId()) {
				if (MusicPlayer.getCurrentAudioId() != -1) {
					loadAlbumArt();
					refreshPlaybackUi();
				}
			}
			// Each tick lowers both countdowns; 100 ticks are about 10 s, after which the time
			// label or the volume bar is hidden.
			seekBarHideTicks--;
			volumeHideTicks--;
			if (currentTimeText != null && seekBarHideTicks < 0) {
				currentTimeText.setVisibility(View.GONE);
			}
			if (volumeControlLayout != null && volumeHideTicks < 0) {
				volumeControlLayout.setVisibility(View.GONE);
			}
			// Reschedules itself. Any other pending copy, such as one posted by updateTrackInfo on a
			// track change or by onResume, is removed first, so one copy stays queued.
			songSeekBar.removeCallbacks(progressUpdater);
			songSeekBar.postDelayed(progressUpdater, 100);
		}
	};
	// Shows the remaining sleep timer time in the dialog while the timer runs
	public Runnable alarmUpdater = new Runnable() {
		@Override
		public void run() {
			if (sleepDialog != null) {
				if (appState.sessionCount == 1) {
					long secondsLeft = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000;
					remainingSeconds = secondsLeft;
					if (remainingSeconds >= 0) {
						minuteInput.setText(AppUtils.formatDuration(TutorialActivity.this, remainingSeconds));
						startButton.postDelayed(alarmUpdater, 100);
						return;
					} else {
						appState.sessionCount = 0;
						showAlarmStopped();
					}
				} else {
					showAlarmStopped();
				}
				if (alarmUpdater != null) {
					startButton.removeCallbacks(alarmUpdater);
				}
			}
		}
	};

	/**
	 * Loads appState.defaultArtUri through Universal Image Loader. On success it caches the bitmap
	 * in appState.artBitmap, puts it on the visible cover page and sends it to be blurred for the
	 * background. On failure nothing changes.
	 */
	private void loadBackground() {
		ImageLoader.getInstance().loadImage(appState.defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
				appState.artBitmap = bitmap;
				((ArtPageFragment) coverAdapter.getItem(coverPager.getCurrentItem())).setAlbumArt(bitmap);
				setBackgroundBitmap(bitmap);
			}

			@Override
			public void onLoadingFailed(String uri, View view, FailReason failReason) {
			}
		});
	}

	/**
	 * Uses the cached default art when both the drawable and the bitmap are present, cross-fading
	 * over 200 ms from any current background; otherwise it loads them.
	 */
	private void applyBackground() {
		if (appState.defaultArt == null || appState.artBitmap == null) {
			loadBackground();
		} else {
			if (backgroundImage.getDrawable() != null) {
				TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), appState.defaultArt});
				backgroundImage.setImageDrawable(transitionDrawable);
				transitionDrawable.startTransition(200);
			} else {
				backgroundImage.setImageDrawable(appState.defaultArt);
			}
			((ArtPageFragment) coverAdapter.getItem(coverPager.getCurrentItem())).setAlbumArt(appState.artBitmap);
		}
	}

	/**
	 * The id is stored before the task starts, so later updater ticks don't start another load for
	 * the same track. The task ignores its argument.
	 */
	private void loadAlbumArt() {
		appState.lastAudioId = MusicPlayer.getCurrentAudioId();
		new AlbumArtTask().execute(new String[]{""});
	}

	/**
	 * Restarts progressUpdater, which onStop removed. It resumes the sleep countdown if the timer
	 * runs, or shows the stopped state if it is off.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (restoredFromState) {
			return;
		}
		if (songSeekBar != null) {
			songSeekBar.postDelayed(progressUpdater, 100);
		}
		if (startButton != null && appState != null) {
			if (appState.sessionCount == 1) {
				startButton.postDelayed(alarmUpdater, 100);
			}
			if (appState.sessionCount == 0) {
				showAlarmStopped();
			}
		}
		// After the first resume only, the background is reloaded if no default art is cached.
		if (appState.defaultArt == null && !firstResume) {
			loadBackground();
		}
		firstResume = false;
		// At most one forward happens per resume, in the order queue, equalizer, library.
		if (resumeToQueue) {
			resumeToQueue = false;
			Intent intent = new Intent(this, PlayingQueueActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
		} else if (resumeToEqualizer) {
			resumeToEqualizer = false;
			AppUtils.openEqualizer(TutorialActivity.this);
		} else if (resumeToData) {
			resumeToData = false;
			Intent intent = new Intent(this, DataActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops both repeating runnables, so they don't keep running while the screen is hidden.
		if (progressUpdater != null) {
			if (songSeekBar != null) {
				songSeekBar.removeCallbacks(progressUpdater);
			}
		}
		if (alarmUpdater != null) {
			if (startButton != null) {
				startButton.removeCallbacks(alarmUpdater);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
	}

	public void updateTrackInfo() {
		// With placeholders enabled, generic labels replace the track title and artist.
		if (!appState.showPlaceholders) {
			if (titleText != null) {
				titleText.setText(MusicPlayer.getTrackName());
			}
			if (artistText != null) {
				artistText.setText(MusicPlayer.getArtistName());
			}
		} else {
			titleText.setText(getString(R.string.songs));
			artistText.setText(getString(R.string.artists));
		}
		if (totalTimeText != null) {
			totalTimeText.setText(AppUtils.formatDuration(this, MusicPlayer.getDuration() / 1000));
		}
		// The seek bar's max becomes the duration in ms. Pending updater copies are removed before
		// one is posted, so a single copy stays queued.
		if (songSeekBar != null) {
			songSeekBar.setMax((int) MusicPlayer.getDuration());
			if (progressUpdater != null) {
				songSeekBar.removeCallbacks(progressUpdater);
			}
			songSeekBar.postDelayed(progressUpdater, 100);
		}
	}

	/**
	 * Returns the DATA column of the first row for the URI, or null when the query throws, returns
	 * no cursor or finds no row. getColumnIndexOrThrow throws if the column is missing.
	 */
	public String getPathFromUri(Uri uri) {
		String[] projection = {MediaStore.Audio.Media.DATA};
		String path = null;
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, projection,
					null, null, null);
		} catch (SQLiteException | IllegalStateException e) {
			e.printStackTrace();
		}
		if (cursor == null) {
			return null;
		}
		int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		if (cursor.moveToFirst() && cursor.getCount() >= 1) {
			path = cursor.getString(dataColumnIndex);
		}
		cursor.close();
		return path;
	}

	/**
	 * Finds the current album's art file and decodes it on a worker thread, then applies the
	 * result on the UI thread.
	 */
	private class AlbumArtTask extends AsyncTask {
		protected Bitmap decodeAlbumArt(String... params) {
			// Appends the current album id to the album art content URI, resolves it to a file
			// path and decodes it with the screen density and 270 as sizing arguments.
			Uri uri = ContentUris.withAppendedId(
					Uri.parse("content://media/external/audio/albumart"),
					MusicPlayer.getCurrentAlbumId());
			String file = getPathFromUri(uri);
			if (file != null) {
				float d = getDensity();
				return BitmapLoader.decodeSampledBitmap(file, d, 270);
			} else {
				return null;
			}
		}

		protected void applyAlbumArt(Bitmap bm) {
			// With no decoded art, the default art and background are used instead.
			if (bm != null) {
				((ArtPageFragment) coverAdapter.getItem(coverPager.getCurrentItem())).setAlbumArt(bm);
				setBackgroundBitmap(bm);
			} else {
				applyBackground();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return decodeAlbumArt((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			applyAlbumArt((Bitmap) result);
		}
	}

	public void updatePlayState() {
		// Acts only on a change of play state: it switches the icon without animation and shows
		// the time label for another 100 ticks.
		if (lastPlaying != MusicPlayer.isPlaying()) {
			lastPlaying = MusicPlayer.isPlaying();
			seekBarHideTicks = 100;
			if (lastPlaying) {
				playPauseDrawable.animateToPause(false);
			} else {
				playPauseDrawable.animateToPlay(false);
			}
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the sleep timer dialog. Its controls reflect appState.sessionCount: 0 means off
	 * and 1 means running.
	 */
	private void setUpAlarmDialog() {
		AlertDialog.Builder sleepBuilder = new AlertDialog.Builder(this);
		LayoutInflater inflater = getLayoutInflater();
		final View alarmDialogView;
		alarmDialogView = inflater.inflate(R.layout.content_alarm, null);
		alarmLayout = (LinearLayout) alarmDialogView.findViewById(R.id.content_alarm);
		minuteInput = (EditText) alarmDialogView.findViewById(R.id.editText_minute);
		closeButton = (Button) alarmDialogView.findViewById(R.id.btnClose);
		startButton = (Button) alarmDialogView.findViewById(R.id.btnStart);
		minuteLabel = (TextView) alarmDialogView.findViewById(R.id.textView1);
		sleepHintLabel = (TextView) alarmDialogView.findViewById(R.id.textView2);
		// If the dialog is built while a timer runs, it opens in its running look and the
		// countdown restarts, with any pending copy removed first.
		if (appState.sessionCount == 0) {
			startButton.setText(getString(R.string.start));
		}
		if (appState.sessionCount == 1) {
			showAlarmRunning();
			if (alarmUpdater != null) {
				startButton.removeCallbacks(alarmUpdater);
			}
			startButton.postDelayed(alarmUpdater, 100);
		}
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the timer is off, an empty, non-numeric or non-positive entry does nothing.
				// Example: "15" stores 900000 ms in sessionStart, marks the timer running, passes
				// it to the player, starts the countdown and closes the dialog.
				if (appState.sessionCount == 0) {
					if (!minuteInput.getText().toString().equals("")) {
						long minutes = 0;
						try {
							minutes = Long.parseLong(minuteInput.getText().toString());
						} catch (NumberFormatException e) {
						}
						if (minutes > 0) {
							appState.sessionStart = minutes * 1000 * 60;
							appState.sessionCount = 1;
							seekTo(appState.sessionStart);
							if (alarmUpdater != null) {
								startButton.removeCallbacks(alarmUpdater);
							}
							startButton.postDelayed(alarmUpdater, 100);
							sleepDialog.cancel();
							showAlarmRunning();
						}
					}
				} else {
					// When the timer is running, the button cancels it, resets the dialog and
					// stops the countdown.
					appState.sessionCount = 0;
					stopPlayback(getApplicationContext());
					showAlarmStopped();
					if (alarmUpdater != null) {
						startButton.removeCallbacks(alarmUpdater);
					}
				}
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sleepDialog.cancel();
			}
		});
		sleepBuilder.setView(alarmDialogView);
		// The dialog is created once here and reused by every show call.
		sleepDialog = sleepBuilder.create();
	}

	/**
	 * Switches the button to stop, hides both labels and locks the minute field while the timer
	 * runs.
	 */
	private void showAlarmRunning() {
		startButton.setText(getString(R.string.stop));
		minuteLabel.setVisibility(View.GONE);
		sleepHintLabel.setVisibility(View.GONE);
		minuteInput.setEnabled(false);
	}

	/**
	 * Resets the dialog to accept a new entry: start label, "00" in the field, labels visible and
	 * field editable.
	 */
	private void showAlarmStopped() {
		startButton.setText(getString(R.string.start));
		minuteInput.setText("00");
		minuteLabel.setVisibility(View.VISIBLE);
		sleepHintLabel.setVisibility(View.VISIBLE);
		minuteInput.setEnabled(true);
	}

	private float getDensity() {
		return getResources().getDisplayMetrics().density;
	}

	// Starts the sleep timer with the given duration in milliseconds
	public void seekTo(long msec) {
		MusicPlayer.setSleepTimer(msec);
	}

	// Cancels the running sleep timer
	public void stopPlayback(Context ctx) {
		MusicPlayer.cancelSleepTimer();
	}

	/**
	 * Fills the adapter with 15 cover pages (indexes 0 to 14) and keeps all of them alive, since
	 * the offscreen limit equals the page count. It raises appState.pagerInitialized and
	 * appState.ignorePageChange, then jumps to the middle page, 7.
	 */
	private void setUpCoverPager(ViewPager pager) {
		coverAdapter = new ArtPagerAdapter(getSupportFragmentManager());
		for (int i = 0; i <= 14; i++) {
			coverAdapter.addFragment(new ArtPageFragment(), "");
		}
		pager.setAdapter(coverAdapter);
		pager.setPageTransformer(true, new ArtPageTransformer());
		pager.addOnPageChangeListener(new PlayerPageListener(pager, this));
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());
		appState.pagerInitialized = true;
		appState.ignorePageChange = true;
		pager.setCurrentItem(7);
	}

	@Override
	public long[] getQueueIds() {
		ArrayList<SongInfo> songs = SongLoader2.getAllSongs(this);
		if (songs == null) {
			return null;
		}
		if (songs.size() == 0) {
			return null;
		}
		long[] ret = new long[songs.size()];
		for (int i = 0; i < songs.size(); i++) {
			ret[i] = songs.get(i).getId();
		}
		return ret;
	}

	/**
	 * With the permission already held, the screen is built at once. Otherwise PermissionHelper
	 * asks, and permissionCallback continues from there.
	 */
	private void checkPermissionAndStart() {
		if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
			setUpContent();
		} else {
			PermissionHelper.askForPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
		}
	}

	final PermissionCallback permissionCallback = new PermissionCallback() {
		// On a new grant with no track loaded (id -1), queues the whole library from index 0 and
		// starts playback before building the screen. A denial finishes the activity.
		@Override
		public void onPermissionGranted() {
			long[] ids = getQueueIds();
			if (MusicPlayer.getCurrentAudioId() == -1 && ids != null) {
				MusicPlayer.playAll(TutorialActivity.this, ids, 0, -1, AppUtils.PlaySource.NA, false);
				MusicPlayer.play();
			}
			setUpContent();
		}

		@Override
		public void onPermissionDenied() {
			finish();
		}
	};

	public void showShuffleToast() {
		// Toasts for shuffle modes 0 and 1; any other value shows nothing.
		if (MusicPlayer.getShuffleMode() == 0) {
			Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
		}
		if (MusicPlayer.getShuffleMode() == 1) {
			Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
		}
	}

	public void showRepeatToast() {
		// Toasts for repeat modes 0, 1 and 2; any other value shows nothing.
		if (MusicPlayer.getRepeatMode() == 0) {
			Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
		}
		if (MusicPlayer.getRepeatMode() == 1) {
			Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
		}
		if (MusicPlayer.getRepeatMode() == 2) {
			Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Updates only the radial menu's shuffle item; the shuffleButton view is left as it is.
	 */
	public void updateShuffleIcon() {
		if (MusicPlayer.getShuffleMode() == 0) {
			shuffleItem.setDisplayIcon(R.drawable.shuffle_off);
		}
		if (MusicPlayer.getShuffleMode() == 1) {
			shuffleItem.setDisplayIcon(R.drawable.shuffle_on);
		}
	}

	/**
	 * Updates only the radial menu's repeat item for modes 0, 1 and 2.
	 */
	public void updateRepeatIcon() {
		if (MusicPlayer.getRepeatMode() == 0) {
			repeatItem.setDisplayIcon(R.drawable.ic_repeat_off);
		}
		if (MusicPlayer.getRepeatMode() == 1) {
			repeatItem.setDisplayIcon(R.drawable.ic_repeat_one);
		}
		if (MusicPlayer.getRepeatMode() == 2) {
			repeatItem.setDisplayIcon(R.drawable.ic_repeat_all);
		}
	}

	/**
	 * First steps the stream one notch toward the target, raising when progress is at least the
	 * current level. It then sets the exact level. Flags of 0 show no system volume UI, and any
	 * failure is ignored. Example: level 5 with progress 8 raises to 6, then sets 8.
	 */
	public void setVolume(int progress) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		int currentVolume = getCurrentVolume();
		if (audioManager != null) {
			int direction = (progress >= currentVolume) ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
			try {
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
			} catch (Throwable t) {
			}
		}
		if (audioManager != null) {
			try {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Blurs the bitmap on a worker thread, then cross-fades it into the background image.
	 */
	public void setBackgroundBitmap(Bitmap bitmap) {
		new BackgroundDrawableTask().execute(new Bitmap[]{bitmap});
	}

	/**
	 * Blurs with radius 6 off the UI thread. An exception yields null, which leaves the current
	 * background in place; otherwise the result fades in over 200 ms from the existing drawable.
	 */
	private class BackgroundDrawableTask extends AsyncTask {
		protected Drawable decodeBitmap(Bitmap... params) {
			Drawable d = null;
			try {
				d = BitmapUtils.blurBitmap(params[0], TutorialActivity.this, 6);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return d;
		}

		protected void showDrawable(Drawable d) {
			if (d != null) {
				if (backgroundImage.getDrawable() != null) {
					TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), d});
					backgroundImage.setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(200);
				} else {
					backgroundImage.setImageDrawable(d);
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return decodeBitmap((Bitmap[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showDrawable((Drawable) result);
		}
	}
}

/*
 * Runs the full-screen now-playing screen. It builds a radial menu around a swipeable artwork
 * pager and wires playback, volume, sharing and sleep-timer controls to the static MusicPlayer
 * calls. Setup happens in initPlayer, called from onCreate directly or once the storage permission
 * is granted, and no view handler can run before it. A 100 ms progressUpdater loop polls the
 * player for position, play state and track changes, and reloads artwork and labels when the
 * current audio id differs from appState.lastAudioId. Artwork comes from the album cover, a
 * gallery image or a default image; it is decoded on AsyncTasks, blurred and crossfaded into the
 * background, while a second 100 ms loop, sleepTimerUpdater, counts down the sleep timer kept in
 * appState.sessionCount and appState.sessionStart.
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
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.ArtPageTransformer;
import com.evbevia.etmusicplayerpro.CustomUI.PlayerPageListener;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.ui.ArtPageFragment;
import com.evbevia.etmusicplayerpro.ui.ArtPagerAdapter;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuItem;
import com.touchmenotapps.widget.radialmenu.menu.v1.RadialMenuWidget;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * appState and handler are not declared here and come from BaseActivity. The view fields below are
 * filled by initViews, initRadialMenu and initSleepDialog, so they stay null when onCreate hands
 * off to the splash screen instead of calling initPlayer.
 */
public class NowPlayingActivity extends BaseActivity {
    MaterialIconView previousButton;
    MaterialIconView nextButton;
    MaterialIconView repeatButton;
    MaterialIconView moreOptionButton;
    SeekBar songSeekBar;
    SeekBar volumeSeekBar;
    SeekArc seekArc;
    ImageView playPauseButton;
    LinearLayout topLayout;
    RelativeLayout volumeLayout;
    public RadialMenuItem equalizerItem;
    public RadialMenuItem sleepItem;
    public RadialMenuItem alarmItemPrimary;
    public RadialMenuItem alarmItemSecondary;
    public RadialMenuItem repeatItem;
    public RadialMenuItem musicLibraryItem;
    public RadialMenuItem shuffleItem;
    public RadialMenuItem helpItem;
    /**
     * Launch count read from AppSettings before initPlayer stores it plus one. The back button and
     * onBackPressed compare it with 4 to choose between closing the screen and showing the rating
     * dialog.
     */
    int startupScreen;
    int centerX;
    int centerY;
    private RadialMenuWidget radialMenu;
    /**
     * X positions in pixels of the last down and up events on the radial menu; their difference
     * decides whether a horizontal swipe happened.
     */
    private float touchDownX;
    private float touchUpX;
    /**
     * One-shot flags read by onResume; each one is cleared before its screen opens, so a later
     * resume does not open that screen again.
     */
    boolean openQueueOnResume;
    boolean openLibraryOnResume;
    boolean openSettingsOnResume;
    /**
     * Menu radius in dp, computed once in initRadialMenu from the screen size and density.
     */
    float radius;
    ViewPager artPager;
    AppSettings preferences;
    ArtPagerAdapter artAdapter;
    /**
     * Hand-off between the two steps of PathArtworkTask: the path is set before execute, the
     * decoded bitmap is written off the UI thread and cleared again once it has been shown.
     */
    String pendingArtPath;
    Bitmap pendingArtwork;
    /**
     * Views of the sleep dialog, inflated from content_alarm by initSleepDialog. While a timer
     * runs, minutesInput is disabled and shows the countdown instead of taking input.
     */
    AlertDialog sleepDialog;
    EditText minutesInput;
    Button closeButton;
    Button startButton;
    TextView hintText1;
    TextView hintText2;
    LinearLayout sleepContent;
    ImageView backgroundImage;
    ImageView equalizerButton;
    ImageView playlistButton;
    ImageView rateButton;
    TextView titleText;
    TextView artistText;
    TextView currentTimeText;
    TextView totalTimeText;
    MaterialIconView backButton;
    MaterialIconView searchButton;
    MaterialIconView shareButton;
    MaterialIconView addToPlaylistButton;
    MaterialIconView sleepButton;
    MaterialIconView shuffleButton;
    /**
     * The one drawable shown by playPauseButton; animateToPlay and animateToPause switch its icon,
     * and passing false jumps to the new icon without animating.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    final String defaultArtUrl = appState.defaultArtUri;
    String artUrl = defaultArtUrl;
    /**
     * Last play state seen by updatePlayState. It starts false, so the first tick during playback
     * switches the icon to pause.
     */
    boolean wasPlaying = false;
    private List<RadialMenuItem> radialItems = new ArrayList();
    /**
     * Set when onCreate hands off to the splash screen; onResume then skips its ticker and
     * navigation work because the views were never built.
     */
    boolean restoredInstance = false;
    /**
     * Keeps onResume from reloading artwork on the very first resume, right after initPlayer has
     * already set the screen up.
     */
    boolean firstResume = true;

    /**
     * Resolves a content Uri to the file path in its _data column. Returns null when the query
     * throws one of the two caught exceptions, returns no cursor, or yields no rows; only the
     * first row is read, and the cursor is closed after reading.
     */
    public String getPathFromUri(Uri contentUri) {
        Cursor cursor = null;
        String[] proj = new String[]{"_data"};
        try {
            cursor = getContentResolver().query(contentUri, proj, null, null, null);
        } catch (SQLiteException ex) {
            ex.printStackTrace();
        } catch (IllegalStateException ex2) {
            ex2.printStackTrace();
        }
        if (cursor == null) {
            return null;
        }
        String result = null;
        int column_index = cursor.getColumnIndexOrThrow("_data");
        if (cursor.moveToFirst() && cursor.getCount() >= 1) {
            result = cursor.getString(column_index);
        }
        cursor.close();
        return result;
    }

    /**
     * On grant, when no track is loaded (current id -1) and the library has songs, every song is
     * queued from index 0 and playback starts before the screen is built. On denial the activity
     * closes without ever reaching initPlayer.
     */
    final PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            long[] ids = NowPlayingActivity.this.getQueueIds();
            if (MusicPlayer.getCurrentAudioId() == -1 && ids != null) {
                MusicPlayer.playAll(NowPlayingActivity.this, ids, 0, -1, AppUtils.PlaySource.NA, false);
                MusicPlayer.play();
            }
            initPlayer();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };


    /**
     * Decodes the user-chosen background image from pendingArtPath off the UI thread and shows it
     * when done. Neither step reads the string parameters or the "Executed" result.
     */
    private class PathArtworkTask extends AsyncTask<String, Integer, String> {
        private PathArtworkTask() {
        }

        protected String doInBackground(String... params) {
            decodeArtFromPath(params);
            return "Executed";
        }

        protected void onPostExecute(String result) {
            showDecodedArt(result);
        }

        protected void decodeArtFromPath(String... params) {
            if (pendingArtPath != null) {
                pendingArtwork = BitmapLoader.decodeSampledBitmap(pendingArtPath, getDensity(), 300);
            }
        }

        /**
         * A decoded image is blurred into the background, cached in the PlayerState singleton and
         * set on the current pager page, and then pendingArtwork is cleared. A null result, from a
         * missing path or a failed decode, falls back to the default art.
         */
        protected void showDecodedArt(String result) {
            if (pendingArtwork != null) {
                applyArtwork(pendingArtwork);
                PlayerState.getInstance().artBitmap = pendingArtwork;
                ((ArtPageFragment) artAdapter.getItem(artPager.getCurrentItem())).setAlbumArt(pendingArtwork);
                pendingArtwork = null;
                return;
            }
            loadDefaultArt();
        }
    }

    /**
     * Checked by the swipe handler before it opens another screen, and cleared by each delayed
     * navigation once it has started its activity.
     */
    boolean navigating = false;
    /**
     * Runs on the UI thread through songSeekBar's message queue. Each tick also lowers
     * volumeHideTicks and controlsHideTicks by one, so setting either to 100 keeps its view shown
     * for about ten seconds.
     */
    public Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (songSeekBar != null) {
                long progress = MusicPlayer.getPosition();
                songSeekBar.setProgress((int) progress);
                long totalMillis = MusicPlayer.getDuration();
                if (totalMillis != 0) {
                    // Maps the position to 0..100 for the arc. For example, 45,000 ms into a
                    // 180,000 ms track gives 4,500,000 / 180,000 = 25. The zero check skips this
                    // when no duration is known.
                    long percent = (progress * 100) / (long) ((int) totalMillis);
                    seekArc.setProgress((int) percent);
                }
                if (currentTimeText != null) {
                    // Shows the remaining time in whole seconds, not the elapsed time: 45,000 ms
                    // played of 180,000 ms formats 135 seconds. updatePlayState is polled from
                    // here on every tick.
                    currentTimeText.setText(AppUtils.formatDuration(NowPlayingActivity.this, (MusicPlayer.getDuration() - progress) / 1000));
                    updatePlayState();
                }
            }
            // lastAudioId holds the audio id whose art was last loaded. When the player moves to
            // another track, reload art and labels once; loadArtForCurrentSong stores the new id,
            // so this does not repeat every tick.
            if (appState.lastAudioId != MusicPlayer.getCurrentAudioId() && MusicPlayer.getCurrentAudioId() != -1) {
                loadArtForCurrentSong();
                refreshUi();
            }
            // The counters keep falling below zero on later ticks. Only their sign matters, and
            // any action that sets one back to 100 shows its view again.
            volumeHideTicks--;
            controlsHideTicks--;
            if (currentTimeText != null && volumeHideTicks < 0) {
                // 8 is View.GONE; the time text hides once volumeHideTicks has run out.
                currentTimeText.setVisibility(8);
            }
            // The volume panel opened by a tap on topLayout hides once controlsHideTicks has run
            // out.
            if (volumeLayout != null && controlsHideTicks < 0) {
                volumeLayout.setVisibility(8);
            }
            // Reschedules itself every 100 ms. onStop removes it, and updateTrackInfo removes it
            // before posting; any copy posted besides, as by onResume, is removed here, so only
            // one chain runs at a time.
            songSeekBar.removeCallbacks(progressUpdater);
            songSeekBar.postDelayed(progressUpdater, 100);
        }
    };
    int pendingCount = 0;
    /**
     * Set by getMaxVolume. A tap on topLayout opens the volume panel only while it is true.
     */
    boolean hasVolumeControl = false;
    int volumeHideTicks = 0;
    int controlsHideTicks = 0;

    /**
     * Loads the current album's cover from MediaStore off the UI thread. The string parameters are
     * not read.
     */
    private class AlbumArtTask extends AsyncTask<String, Integer, Bitmap> {
        private AlbumArtTask() {
        }

        protected Bitmap doInBackground(String... params) {
            return loadAlbumArt(params);
        }

        protected void onPostExecute(Bitmap result) {
            showAlbumArt(result);
        }

        protected Bitmap loadAlbumArt(String... params) {
            Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), MusicPlayer.getCurrentAlbumId());
            String path = getPathFromUri(uri);
            if (path != null) {
                return BitmapLoader.decodeSampledBitmap(path, getDensity(), 270);
            }
            return null;
        }

        /**
         * A found cover goes to the current pager page and, blurred, to the background. With no
         * path or a failed decode, the cached or default art is shown instead through
         * showCachedArt.
         */
        protected void showAlbumArt(Bitmap result) {
            if (result != null) {
                ((ArtPageFragment) artAdapter.getItem(artPager.getCurrentItem())).setAlbumArt(result);
                applyArtwork(result);
            } else {
                showCachedArt();
            }
        }
    }

    /**
     * Builds the whole screen and must run once before any view field is used. Resetting
     * lastAudioId to 0 makes the first progressUpdater tick load artwork and labels for any
     * current id other than 0 and -1.
     */
    private void initPlayer() {
        setContentView(R.layout.activity_now_playing);
        appState.lastAudioId = 0;
        initViews();
        initSleepDialog();
        preferences = AppSettings.getInstance(this);
        // Reads the count before storing it plus one, so startupScreen holds the value from before
        // this launch. A stored 4 becomes 5 while startupScreen stays 4.
        startupScreen = preferences.getLaughCount();
        preferences.setLaughCount(startupScreen + 1);
        // Launched by another app to play a file. After 550 ms the queue is reset and the file is
        // opened: a file-scheme Uri is passed as its plain path, any other scheme as the full Uri
        // string.
        if ("android.intent.action.VIEW".equals(getIntent().getAction())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    appState.shuffleEnabled = true;
                    appState.launchIntent = getIntent();
                    MusicPlayer.resetQueue();
                    if (getIntent().getData() != null) {
                        Uri data = getIntent().getData();
                        String path = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
                        MusicPlayer.openFile(path);
                        // Toggles playback, which starts the newly opened file.
                        MusicPlayer.playOrPause();
                    }
                }
            }, 550);
        }
    }

    @Override
    public long[] getQueueIds() {
        ArrayList<SongInfo> trackList = SongLoader2.getAllSongs(this);
        if (trackList == null) {
            return null;
        }
        if (trackList.size() == 0) {
            return null;
        }
        long[] ret = new long[trackList.size()];
        for (int i = 0; i < trackList.size(); i++) {
            ret[i] = trackList.get(i).getId();
        }
        return ret;
    }

    private void initRadialMenu() {
        this.radialMenu = (RadialMenuWidget) findViewById(R.id.radialmenu);
        // Horizontal swipe over the menu: right opens the library, left opens the queue
        this.radialMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchUpX = event.getX();
                        // A swipe needs more than 150 px between down and up. This is measured in
                        // raw pixels, not dp, so it covers less physical distance on denser
                        // screens. A right swipe opens the library after 50 ms.
                        if (Math.abs(touchUpX - touchDownX) > 150 && !navigating) {
                            if (touchUpX > touchDownX) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(NowPlayingActivity.this, DataActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_stay_x);
                                        navigating = false;
                                    }
                                }, 50);
                                break;
                            }
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(NowPlayingActivity.this, PlayingQueueActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                    navigating = false;
                                }
                            }, 50);
                        }
                        break;
                }
                // Returning false leaves the event to the radial menu's own handling, so taps
                // still reach its items after the swipe check.
                return false;
            }
        });

        equalizerItem = new RadialMenuItem(null, null);
        equalizerItem.setDisplayIcon(R.drawable.ic_equalizer_white);
        equalizerItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void execute() {
                AppUtils.openEqualizer(NowPlayingActivity.this);
            }
        });
        sleepItem = new RadialMenuItem(null, null);
        sleepItem.setDisplayIcon(R.drawable.ic_alarm);
        sleepItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void execute() {
                if (sleepDialog != null) {
                    sleepDialog.show();
                }
            }
        });
        // Both alarm items carry label strings and an icon but get no press listener here; each is
        // added twice to the entry list below.
        alarmItemPrimary = new RadialMenuItem("12", "12");
        alarmItemPrimary.setDisplayIcon(R.drawable.ic_alarm_white);
        alarmItemSecondary = new RadialMenuItem("12", "12");
        alarmItemSecondary.setDisplayIcon(R.drawable.ic_alarm_white);
        repeatItem = new RadialMenuItem(null, null);
        repeatItem.setDisplayIcon(R.drawable.ic_repeat_all);
        repeatItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void execute() {
                MusicPlayer.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleIcon();
            }
        });
        musicLibraryItem = new RadialMenuItem(null, null);
        // In shortcut mode 1 this slot becomes a rate shortcut. The mode is read again on every
        // press, so the action follows the current setting even if it changed after the icon was
        // chosen.
        if (AppSettings.getInstance(this).getRadialShortcutMode() == 1) {
            musicLibraryItem.setDisplayIcon(R.drawable.ic_rate_white);
        } else {
            musicLibraryItem.setDisplayIcon(R.drawable.ic_music_library);
        }
        musicLibraryItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void execute() {
                if (AppSettings.getInstance(NowPlayingActivity.this).getRadialShortcutMode() == 1) {
                    // After 200 ms, opens this package's page through the market scheme. If no app
                    // handles that scheme, it opens the web page instead.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", uri);
                            // NO_HISTORY | NEW_DOCUMENT | MULTIPLE_TASK
                            myAppLinkToMarket.addFlags(1208483840);
                            try {
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        }
                    }, 200);
                    return;
                }
                startActivity(new Intent(NowPlayingActivity.this, DataActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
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
        helpItem.setOnMenuItemPressed(new RadialMenuItem.RadialMenuItemClickListener() {
            @Override
            public void execute() {
                startActivity(new Intent(NowPlayingActivity.this, TutorialActivity.class));
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });
        // Ten entries in menu order, passed to the widget in one addMenuEntry call;
        // alarmItemPrimary and alarmItemSecondary each fill two consecutive entries.
        this.radialItems.add(this.equalizerItem);
        this.radialItems.add(this.sleepItem);
        this.radialItems.add(this.alarmItemPrimary);
        this.radialItems.add(this.alarmItemPrimary);
        this.radialItems.add(this.repeatItem);
        this.radialItems.add(this.musicLibraryItem);
        this.radialItems.add(this.shuffleItem);
        this.radialItems.add(this.alarmItemSecondary);
        this.radialItems.add(this.alarmItemSecondary);
        this.radialItems.add(this.helpItem);
        // Radius in dp: the smaller of half the width and half the height left above the controls
        float density = getDensity();
        float halfWidth = (float) (getResources().getDisplayMetrics().widthPixels / 2);
        // For example, at 1080x1920 px and density 3, halfWidth is 540 and halfHeight is (1920 -
        // 330) / 2 = 795. The radius is therefore 540 px, which becomes 180 dp.
        float halfHeight = (getResources().getDisplayMetrics().heightPixels - 110.0f * density) / 2.0f;
        this.radius = halfWidth;
        if (halfWidth > halfHeight) {
            this.radius = halfHeight;
        }
        this.radius /= density;
        this.radialMenu.setAnimationSpeed(0);
        this.radialMenu.setIconSize(15, 30);
        this.radialMenu.setTextSize(13);
        this.radialMenu.setOutlineColor(0, 10);
        this.radialMenu.setInnerRingColor(-1, 22);
        // The inner ring runs from two thirds of the radius to the full radius, such as 120 to 180
        // for a 180 dp radius.
        this.radialMenu.setInnerRingRadius((int) this.radius * 2 / 3, (int) this.radius);
        this.radialMenu.addMenuEntry(this.radialItems);
        this.seekArc = (SeekArc) findViewById(R.id.seekArc);
        this.seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {
            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                if (fromUser) {
                    // Arc progress is a percentage, so 25 on a 180,000 ms track seeks to 45,000
                    // ms. Only user drags seek; the setProgress calls from progressUpdater have
                    // fromUser false. The time text is then shown for another 100 ticks.
                    MusicPlayer.seek((((long) progress) * MusicPlayer.getDuration()) / 100);
                    volumeHideTicks = 100;
                    currentTimeText.setVisibility(0);
                }
            }
        });
    }

    /**
     * initRadialMenu must run first. The layout listeners below read radialMenu and seekArc, and
     * refreshUi at the end sets icons on repeatItem and shuffleItem, which are all created there.
     */
    private void initViews() {
        initRadialMenu();
        backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
        volumeLayout = (RelativeLayout) findViewById(R.id.relativeLayout_volume_control);

        this.volumeSeekBar = (SeekBar) findViewById(R.id.seek_bar_volume);
        SeekBar seekBar = this.volumeSeekBar;
        // getMaxVolume returns at least 1, or -1 when the AudioManager call throws. In that case
        // the bar keeps its default range and current value.
        if (seekBar != null && getMaxVolume() != -1) {
            seekBar.setMax(getMaxVolume());
            this.volumeSeekBar.setProgress(getCurrentVolume());
        }
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls land here as well as drags. So opening the panel, which sets
                // the current volume as progress, re-applies that same volume through setVolume.
                setVolume(progress);
            }
        });
        topLayout = (LinearLayout) findViewById(R.id.linearTop);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeLayout != null && volumeSeekBar != null && hasVolumeControl) {
                    // The panel stays up for about 100 ticks of progressUpdater, and its bar is
                    // synced to the system volume on each tap.
                    controlsHideTicks = 100;
                    volumeLayout.setVisibility(View.VISIBLE);
                    volumeSeekBar.setProgress(getCurrentVolume());
                }
            }
        });
        artPager = (ViewPager) findViewById(R.id.img_viewPager);
        // Center the radial menu on the artwork pager once it is laid out
        this.artPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes this run on the first layout pass only, so
                // later passes do not move the menu's center.
                artPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                centerX = ((int) artPager.getX()) + (artPager.getWidth() / 2);
                centerY = ((int) artPager.getY()) + (artPager.getHeight() / 2);
                radialMenu.setCenterLocation(centerX, centerY);
            }
        });
        // setupPager creates artAdapter, which every artwork path reads, so it must run before any
        // art task can finish.
        setupPager(artPager);
        // Size the pager and the seek arc to fit the radial menu
        radialMenu.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                radialMenu.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                artPager.requestLayout();
                // The pager is sized to twice the menu's min size less 36 dp, and the arc to twice
                // it plus 2 dp, so the art sits inside the ring and the arc just outside it. With
                // a min size of 500 at density 3 these are 892 and 1006.
                artPager.getLayoutParams().height = (int) ((float) (radialMenu.getMinSize() * 2) - (getDensity() * 36.0f));
                artPager.getLayoutParams().width = (int) ((float) (radialMenu.getMinSize() * 2) - (getDensity() * 36.0f));
                seekArc.requestLayout();
                seekArc.getLayoutParams().height = (int) ((float) (radialMenu.getMinSize() * 2) + (getDensity() * 2.0f));
                seekArc.getLayoutParams().width = (int) ((float) (radialMenu.getMinSize() * 2) + (getDensity() * 2.0f));
            }
        });

        this.backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes with a slide-down unless the launch count read at startup was 4 and
                // force-next is off; in that case the rating dialog shows and the screen stays.
                // This is the same rule as onBackPressed.
                if (startupScreen != 4 || preferences.isForceNext()) {
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                    return;
                }
                AppUtils.showRatingDialog(NowPlayingActivity.this);
            }
        });

        this.searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NowPlayingActivity.this, SearchLibraryActivity.class);
                // FLAG_ACTIVITY_NO_ANIMATION
                intent.setFlags(65536);
                startActivity(intent);
            }
        });

        this.playlistButton = (MaterialIconView) findViewById(R.id.btnGotoPlaylist);
        this.playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NowPlayingActivity.this, PlayingQueueActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
            }
        });

        this.moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        this.moreOptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 8388613 is Gravity.END
                PopupMenu popupMenu = new PopupMenu(NowPlayingActivity.this, moreOptionButton, 8388613);
                popupMenu.inflate(R.menu.menu_more_option);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        SongInfo songInfo;
                        int itemId = item.getItemId();
                        // option_bg and option_setting both open the same settings screen.
                        if (itemId == R.id.option_bg) {
                            startActivity(new Intent(NowPlayingActivity.this, NewSettingActivity.class));
                        } else if (itemId == R.id.option_about) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(NowPlayingActivity.this, AboutActivity.class));
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
                                }
                            }, 200);
                        } else if (itemId == R.id.option_setting) {
                            startActivity(new Intent(NowPlayingActivity.this, NewSettingActivity.class));
                        } else if (itemId == R.id.option_rate_app) {
                            Uri uri = Uri.parse("market://details?id=" + getPackageName());
                            Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", uri);
                            // Same flags and store-then-web fallback as the radial rate shortcut.
                            myAppLinkToMarket.addFlags(1208483840);
                            try {
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        } else if (itemId == R.id.option_share_app) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Music Player");
                                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.recomment_this_app) + "https://play.google.com/store/apps/details?id=" + getPackageName() + " \n\n");
                                        startActivity(Intent.createChooser(sharingIntent, "choose one"));
                                    } catch (Exception e) {
                                    }
                                }
                            }, 200);
                        } else if (itemId == R.id.option_share_song) {
                            startActivity(Intent.createChooser(AppUtils.createShareIntent(NowPlayingActivity.this, MusicPlayer.getCurrentAudioId()), getString(R.string.share)));
                        } else if (itemId == R.id.option_follow_us) {
                            // Opens a fixed external page. If no app can handle it, the error is
                            // only logged and the menu closes as usual.
                            Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/example.page/"));
                            myAppLinkToMarket.addFlags(1208483840);
                            try {
                                startActivity(myAppLinkToMarket);
                            } catch (ActivityNotFoundException e2) {
                                e2.printStackTrace();
                            }
                        } else if (itemId == R.id.option_add_to_playlist) {
                            // Looks the song up with findSongById, while the toolbar button uses
                            // getSongById. Either way nothing opens when no song matches the
                            // current id.
                            songInfo = appState.findSongById(NowPlayingActivity.this, MusicPlayer.getCurrentAudioId());
                            if (songInfo != null) {
                                AddToPlaylistDialog.forSong(songInfo).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                            }
                        }
                        // Returning false reports the item as not consumed. Each branch above has
                        // already done its work by then.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        this.rateButton = (ImageView) findViewById(R.id.btnRate);
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent("android.intent.action.VIEW", uri);
                myAppLinkToMarket.addFlags(1208483840);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });

        this.shareButton = (MaterialIconView) findViewById(R.id.btnShare);
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(Intent.createChooser(AppUtils.createShareIntent(NowPlayingActivity.this, MusicPlayer.getCurrentAudioId()), getString(R.string.share)));
            }
        });

        this.addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        this.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SongInfo songInfo = appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingActivity.this);
                if (songInfo != null) {
                    AddToPlaylistDialog.forSong(songInfo).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                }
            }
        });

        this.equalizerButton = (ImageView) findViewById(R.id.btnEqualizer);
        this.equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openEqualizer(NowPlayingActivity.this);
            }
        });
        this.sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        this.sleepButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sleepDialog != null) {
                    sleepDialog.show();
                }
            }
        });

        this.shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
        this.shuffleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayer.cycleShuffle();
                showShuffleToast();
                updateShuffleIcon();
                updateRepeatIcon();
            }
        });

        this.previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track changes and play/pause run after 200 ms. The next progressUpdater tick
                // then picks up the new track and state.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.previous(NowPlayingActivity.this, true);
                    }
                }, 200);
            }
        });
        this.playPauseButton = (ImageView) findViewById(R.id.btnPlayPause);
        this.playPauseButton.setImageDrawable(this.playPauseDrawable);
        // Sets the starting icon to match the player without animating; later changes come from
        // updatePlayState.
        if (MusicPlayer.isPlaying()) {
            this.playPauseDrawable.animateToPause(false);
        } else {
            this.playPauseDrawable.animateToPlay(false);
        }
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon settles on the player's real state once updatePlayState, on a later
                // tick, sees the play state change.
                playPauseDrawable.animateToPlay(true);
                playPauseDrawable.animateToPause(true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.playOrPause();
                    }
                }, 200);
            }
        });
        this.nextButton = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.next();
                    }
                }, 200);
            }
        });
        this.repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        this.repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleIcon();
            }
        });

        this.titleText = (TextView) findViewById(R.id.txt_title_playing_song);
        this.artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
        this.currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
        this.totalTimeText = (TextView) findViewById(R.id.txtTotalTime);
        this.songSeekBar = (SeekBar) findViewById(R.id.seekBar);
        setupSongSeekBar();
        refreshUi();
    }

    private int getMaxVolume() {
        // 3 is AudioManager.STREAM_MUSIC, used by all volume calls here. A missing AudioManager
        // and a maximum below 1 both yield 1, so the bar never gets a zero range. hasVolumeControl
        // is true unless the call throws.
        AudioManager am = (AudioManager) getSystemService("audio");
        try {
            int i;
            int max;
            if (am != null) {
                i = am.getStreamMaxVolume(3);
            } else {
                i = 0;
            }
            if (i < 1) {
                max = 1;
            } else {
                max = i;
            }
            this.hasVolumeControl = true;
            return max;
        } catch (Throwable th) {
            this.hasVolumeControl = false;
            th.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns 0 when the system hands back no AudioManager.
     */
    private int getCurrentVolume() {
        AudioManager am = (AudioManager) getSystemService("audio");
        if (am != null) {
            return am.getStreamVolume(3);
        }
        return 0;
    }

    /**
     * Labels, duration and the ticker come first, then the radial icons for shuffle and repeat.
     * The icon updates need initRadialMenu to have run, or they fail on null items.
     */
    private void refreshUi() {
        updateTrackInfo();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    private void setupSongSeekBar() {
        SeekBar seekBar = this.songSeekBar;
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // The bar's max is the duration in ms, set in updateTrackInfo, so progress
                        // is itself the seek target in ms.
                        MusicPlayer.seek(progress);
                    }
                }
            });
        }
    }

    private void loadArtwork() {
        // Background type 17 uses a user-chosen image file
        if (AppSettings.getInstance(this).getBackground() == 17) {
            String path = AppSettings.getInstance(this).getGalleryImage();
            // An empty stored path falls through to the default art, as does any background type
            // other than 17.
            if (!path.equals("")) {
                pendingArtPath = path;
                new PathArtworkTask().execute(new String[]{""});
                return;
            }
        }
        loadDefaultArt();
    }

    /**
     * Loads appState.defaultArtUri through the shared ImageLoader. On success the bitmap is cached
     * in appState.artBitmap and shown on the current page and, blurred, as the background. A
     * failed load leaves both as they were, since onLoadingFailed does nothing.
     */
    private void loadDefaultArt() {
        ImageLoader.getInstance().loadImage(appState.defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap result) {
                appState.artBitmap = result;
                ((ArtPageFragment) artAdapter.getItem(artPager.getCurrentItem())).setAlbumArt(result);
                applyArtwork(result);
            }

        });
    }

    /**
     * Reuses art cached in appState when both defaultArt and artBitmap exist, and otherwise
     * rebuilds it through loadArtwork. With a background already showing it crossfades over 200 ms
     * from the old drawable to defaultArt; with none it sets defaultArt directly.
     */
    private void showCachedArt() {
        if (appState.defaultArt == null || appState.artBitmap == null) {
            loadArtwork();
        } else if (backgroundImage.getDrawable() != null) {
            TransitionDrawable d = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), appState.defaultArt});
            backgroundImage.setImageDrawable(d);
            d.startTransition(200);
            ((ArtPageFragment) artAdapter.getItem(artPager.getCurrentItem())).setAlbumArt(appState.artBitmap);
        } else {
            backgroundImage.setImageDrawable(appState.defaultArt);
            ((ArtPageFragment) artAdapter.getItem(artPager.getCurrentItem())).setAlbumArt(appState.artBitmap);
        }
    }

    private void loadArtForCurrentSong() {
        // Storing the id first is what stops progressUpdater from calling this again on later
        // ticks for the same track.
        appState.lastAudioId = MusicPlayer.getCurrentAudioId();
        if (AppSettings.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtTask().execute(new String[]{""});
        } else {
            showCachedArt();
        }
    }

    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Every artwork path ends here. The blur runs on a background task, and the background changes
     * only when that task finishes.
     */
    public void applyArtwork(Bitmap result) {
        new BlurArtworkTask().execute(new Bitmap[]{result});
    }


    private class BlurArtworkTask extends AsyncTask<Bitmap, Integer, Drawable> {
        private BlurArtworkTask() {
        }

        protected Drawable doInBackground(Bitmap... params) {
            return decodeBlurred(params);
        }

        protected void onPostExecute(Drawable drawable) {
            showBlurred(drawable);
        }

        /**
         * Returns null if blurring throws; showBlurred then leaves the background unchanged.
         */
        protected Drawable decodeBlurred(Bitmap... params) {
            try {
                return BitmapUtils.blurBitmap(params[0], NowPlayingActivity.this, 6);
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        protected void showBlurred(Drawable dr) {
            if (dr != null) {
                if (backgroundImage.getDrawable() != null) {
                    // The current drawable becomes the first layer, so after several track changes
                    // each background TransitionDrawable holds the one before it.
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), dr});
                    backgroundImage.setImageDrawable(td);
                    td.startTransition(200);
                    return;
                }
                backgroundImage.setImageDrawable(dr);
            }
        }
    }

    /**
     * Builds the sleep dialog once per initPlayer and sets its button to match the timer state in
     * appState. When a timer is already running, the countdown ticker is restarted.
     */
    private void initSleepDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.content_alarm, null);
        sleepContent = (LinearLayout) view.findViewById(R.id.content_alarm);
        minutesInput = (EditText) view.findViewById(R.id.editText_minute);
        closeButton = (Button) view.findViewById(R.id.btnClose);
        startButton = (Button) view.findViewById(R.id.btnStart);
        hintText1 = (TextView) view.findViewById(R.id.textView1);
        hintText2 = (TextView) view.findViewById(R.id.textView2);
        // sessionCount: 0 = sleep timer idle, 1 = sleep timer running
        if (appState.sessionCount == 0) {
            startButton.setText(getString(R.string.start));
        }
        if (appState.sessionCount == 1) {
            showSleepTimerRunning();
            if (sleepTimerUpdater != null) {
                startButton.removeCallbacks(sleepTimerUpdater);
            }
            // removeCallbacks before each post keeps a single countdown chain on startButton's
            // queue.
            startButton.postDelayed(sleepTimerUpdater, 100);
        }
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appState.sessionCount == 0) {
                    // Blank, non-numeric or non-positive input changes nothing and leaves the
                    // dialog open. Otherwise minutes become milliseconds: 30 gives 1000 * 30 * 60
                    // = 1,800,000.
                    if (!minutesInput.getText().toString().equals("")) {
                        long l = 0;
                        try {
                            l = Long.parseLong(minutesInput.getText().toString());
                        } catch (NumberFormatException ignored) {
                        }
                        if (l > 0) {
                            appState.sessionStart = 1000 * l * 60;
                            appState.sessionCount = 1;
                            startSleepTimer(appState.sessionStart);
                            if (sleepTimerUpdater != null) {
                                startButton.removeCallbacks(sleepTimerUpdater);
                            }
                            startButton.postDelayed(sleepTimerUpdater, 100);
                            sleepDialog.cancel();
                            showSleepTimerRunning();
                        }
                    }
                } else {
                    // Stopping marks the timer idle, cancels it in MusicPlayer, resets the dialog
                    // and stops the countdown, leaving the dialog open.
                    appState.sessionCount = 0;
                    stopPlayback(getApplicationContext());
                    showSleepTimerStopped();
                    if (sleepTimerUpdater != null) {
                        startButton.removeCallbacks(sleepTimerUpdater);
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
        alertDialog.setView(view);
        sleepDialog = alertDialog.create();
    }

    public void startSleepTimer(long startTime) {
        // Hands the timer length in milliseconds to MusicPlayer.
        MusicPlayer.setSleepTimer(startTime);
    }

    public void stopPlayback(Context context) {
        // Cancels the sleep timer in MusicPlayer.
        MusicPlayer.cancelSleepTimer();
    }

    private void showSleepTimerRunning() {
        startButton.setText(getString(R.string.stop));
        hintText1.setVisibility(View.GONE);
        hintText2.setVisibility(View.GONE);
        minutesInput.setEnabled(false);
    }

    private void showSleepTimerStopped() {
        startButton.setText(getString(R.string.start));
        // Puts "00" back into the input, which the countdown had been overwriting with the
        // remaining time.
        minutesInput.setText("00");
        hintText1.setVisibility(View.VISIBLE);
        hintText2.setVisibility(View.VISIBLE);
        minutesInput.setEnabled(true);
    }

    /**
     * Fills the adapter with 15 empty ArtPageFragment pages (i from 0 to 14), so index 7 is the
     * middle page.
     */
    private void setupPager(ViewPager pager) {
        artAdapter = new ArtPagerAdapter(getSupportFragmentManager());
        int i = 0;
        while (true) {
            if (i > 14) {
                break;
            }
            artAdapter.addFragment(new ArtPageFragment(), "");
            i++;
        }
        pager.setAdapter(artAdapter);
        pager.setPageTransformer(true, new ArtPageTransformer());
        pager.addOnPageChangeListener(new PlayerPageListener(pager, this));
        // Every page is kept off screen, so the fragment returned by getItem for the current
        // item stays alive.
        pager.setOffscreenPageLimit(pager.getAdapter().getCount());
        appState.pagerInitialized = true;
        // Start in the middle page so the user can swipe both ways
        appState.ignorePageChange = true;
        pager.setCurrentItem(7);
    }

    private void checkStoragePermission() {
        // If the permission is already granted, the screen is built at once. Otherwise the outcome
        // reaches permissionListener through onRequestPermissionsResult.
        if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            initPlayer();
        } else {
            PermissionHelper.askForPermission(this, "android.permission.READ_EXTERNAL_STORAGE", this.permissionListener);
        }
    }

    @Override
    protected void onReceiveExtra() {
    }

    @Override
    public void onBackPressed() {
        if (startupScreen != 4 || preferences.isForceNext()) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            return;
        }
        AppUtils.showRatingDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored after process death: restart from the splash screen
            restoredInstance = true;
            Intent intent = new Intent(this, SplashActivity.class);
            // NEW_TASK | CLEAR_TOP
            intent.addFlags(335544320);
            startActivity(intent);
            finish();
        } else if (AppUtils.isAtLeastMarshmallow()) {
            checkStoragePermission();
        } else {
            initPlayer();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records in AppSettings that this screen was closed.
        AppSettings.getInstance(this).setNowPlayingClosed(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the result to PermissionHelper, which was handed permissionListener in
        // askForPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateTrackInfo();
        if (!restoredInstance) {
            SeekBar seekBar = this.songSeekBar;
            if (seekBar != null) {
                seekBar.postDelayed(this.progressUpdater, 100);
            }
            if (startButton != null && appState != null) {
                if (appState.sessionCount == 1) {
                    // A running timer's countdown restarts here, while an idle one gets the
                    // stopped UI applied again.
                    startButton.postDelayed(sleepTimerUpdater, 100);
                }
                if (appState.sessionCount == 0) {
                    showSleepTimerStopped();
                }
            }
            if (this.appState.defaultArt == null && !firstResume) {
                loadArtwork();
            }
            firstResume = false;
            Intent intent;
            if (this.openQueueOnResume) {
                openQueueOnResume = false;
                intent = new Intent(this, PlayingQueueActivity.class);
            } else if (this.openSettingsOnResume) {
                openSettingsOnResume = false;
                AppUtils.openEqualizer(this);
                return;
            } else if (!this.openLibraryOnResume) {
                return;
            } else {
                openLibraryOnResume = false;
                intent = new Intent(this, DataActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressUpdater != null) {
            SeekBar seekBar = this.songSeekBar;
            if (seekBar != null) {
                seekBar.removeCallbacks(progressUpdater);
            }
        }
        if (sleepTimerUpdater != null) {
            Button button = this.startButton;
            if (button != null) {
                button.removeCallbacks(sleepTimerUpdater);
            }
        }
    }

    /**
     * Acts only when MusicPlayer.isPlaying differs from the last call. It records the new state,
     * shows the time text for another 100 ticks and sets the icon without animating.
     */
    public void updatePlayState() {
        if (wasPlaying != MusicPlayer.isPlaying()) {
            wasPlaying = MusicPlayer.isPlaying();
            volumeHideTicks = 100;
            if (wasPlaying) {
                playPauseDrawable.animateToPause(false);
            } else {
                playPauseDrawable.animateToPlay(false);
            }
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves one step toward the target with adjustStreamVolume (1 raises, -1 lowers, flags 0 show
     * no system UI), then sets the exact level. For example, current 5 and target 8 raises to 6,
     * then sets 8; a target equal to the current level raises once and sets it back. Failures of
     * either call are ignored.
     */
    public void setVolume(int vol) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int current = getCurrentVolume();
        if (am != null) {
            int direction = vol >= current ? 1 : -1;
            try {
                am.adjustStreamVolume(3, direction, 0);
            } catch (Throwable th) {
            }
        }
        if (am != null) {
            try {
                am.setStreamVolume(3, vol, 0);
            } catch (Throwable th2) {
            }
        }
    }

    /**
     * When appState.showPlaceholders is set, generic labels replace the title and artist. It also
     * resets the seek bar's max to the duration in ms and restarts progressUpdater, so repeated
     * calls still leave one chain running.
     */
    public void updateTrackInfo() {
        if (appState.showPlaceholders) {
            if (titleText != null) {
                titleText.setText(getString(R.string.songs));
            }
            if (artistText != null) {
                artistText.setText(getString(R.string.artists));
            }
        } else {
            if (titleText != null) {
                titleText.setText(MusicPlayer.getTrackName());
            }
            if (artistText != null) {
                artistText.setText(MusicPlayer.getArtistName());
            }
        }
        if (totalTimeText != null) {
            totalTimeText.setText(AppUtils.formatDuration(this, MusicPlayer.getDuration() / 1000));
        }
        SeekBar seekBar = this.songSeekBar;
        if (seekBar != null) {
            seekBar.setMax((int) MusicPlayer.getDuration());
            if (progressUpdater != null) {
                seekBar.removeCallbacks(progressUpdater);
            }
            seekBar.postDelayed(this.progressUpdater, 100);
        }
    }

    /**
     * Ticks every 100 ms while sessionCount is 1 and writes the remaining time into minutesInput.
     * The remaining seconds are the timer length minus the time since appState.notificationTime:
     * 1,800,000 ms with 600,000 ms elapsed gives 1200. Below zero, or once the state is no longer
     * 1, it resets the dialog to idle and stops without posting again.
     */
    public Runnable sleepTimerUpdater = new Runnable() {
        @Override
        public void run() {
            if (sleepDialog != null) {
                if (appState.sessionCount == 1) {
                    remainingSeconds = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000;
                    if (remainingSeconds >= 0) {
                        minutesInput.setText(AppUtils.formatDuration(NowPlayingActivity.this, remainingSeconds));
                        startButton.postDelayed(sleepTimerUpdater, 100);
                        return;
                    }
                    appState.sessionCount = 0;
                    showSleepTimerStopped();
                    if (sleepTimerUpdater == null) {
                        return;
                    }
                } else {
                    showSleepTimerStopped();
                    if (sleepTimerUpdater == null) {
                        return;
                    }
                }
                startButton.removeCallbacks(sleepTimerUpdater);
            }
        }
    };
    /**
     * Seconds left on the sleep timer, written only by sleepTimerUpdater.
     */
    long remainingSeconds = 0;

    public void showShuffleToast() {
        // Shuffle modes 0 and 1 each show a toast; any other value shows none.
        if (MusicPlayer.getShuffleMode() == 0) {
            Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
        }
        if (MusicPlayer.getShuffleMode() == 1) {
            Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        }
    }

    public void showRepeatToast() {
        // Repeat modes 0, 1 and 2 map to off, one and all; any other value shows no toast.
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
     * Writes to shuffleItem, so this must not run before initRadialMenu; other shuffle modes leave
     * the icon as it was.
     */
    public void updateShuffleIcon() {
        if (MusicPlayer.getShuffleMode() == 0) {
            this.shuffleItem.setDisplayIcon(R.drawable.shuffle_off);
        }
        if (MusicPlayer.getShuffleMode() == 1) {
            this.shuffleItem.setDisplayIcon(R.drawable.shuffle_on);
        }
    }

    public void updateRepeatIcon() {
        // Writes to repeatItem, so this must not run before initRadialMenu; modes outside 0 to 2
        // leave the icon as it was.
        if (MusicPlayer.getRepeatMode() == 0) {
            this.repeatItem.setDisplayIcon(R.drawable.ic_repeat_off);
        }
        if (MusicPlayer.getRepeatMode() == 1) {
            this.repeatItem.setDisplayIcon(R.drawable.ic_repeat_one);
        }
        if (MusicPlayer.getRepeatMode() == 2) {
            this.repeatItem.setDisplayIcon(R.drawable.ic_repeat_all);
        }
    }
}

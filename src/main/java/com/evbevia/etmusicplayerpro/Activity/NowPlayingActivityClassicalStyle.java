/*
 * Drives the full-screen now-playing screen: it binds transport, volume, speed, sleep-timer and
 * navigation controls to the static MusicPlayer facade and keeps them in step with playback. Setup
 * runs once from onCreate, gated on storage permission on Marshmallow and later, and goes
 * bindControls, then the sleep dialog, then the speed dialog. After that a self-reposting
 * progressUpdater polls MusicPlayer every 100 ms, refreshing position, play state and volume, and
 * reloading titles and artwork when the track id changes. Artwork comes from album art, a gallery
 * image or a default image, loaded off the main thread and shown through crossfades and a blurred
 * background. Shared state such as the sleep-timer flag and the last shown track id lives in
 * appState rather than in this activity, which is why setup can find a timer already running.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;
import com.triggertrap.seekarc.SeekArc;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class NowPlayingActivityClassicalStyle extends BaseActivity {

    MaterialIconView backButton;
    MaterialIconView searchButton;
    ImageView playlistButton;
    MaterialIconView moreOptionButton;
    SeekArc volumeArc;
    /**
     * Holds the music stream's current volume as read when the controls were bound;
     * progressUpdater compares it with the live volume to decide whether to move the arc.
     */
    int maxVolume;
    ImageView rateButton;
    ImageView speedButton;
    MaterialIconView shareButton;
    MaterialIconView addToPlaylistButton;
    MaterialIconView equalizerButton;
    MaterialIconView sleepButton;
    MaterialIconView shuffleButton;
    MaterialIconView previousButton;
    FloatingActionButton playPauseButton;
    MaterialIconView nextButton;
    MaterialIconView repeatButton;
    TextView titleText;
    TextView artistText;
    TextView currentTimeText;
    TextView totalTimeText;
    SeekBar songProgressBar;
    /**
     * Copied from appState when this activity object is constructed, so later changes to
     * appState.defaultArtUri are not reflected here.
     */
    final String defaultCoverKey = appState.defaultArtUri;
    ImageView backgroundImage;
    ImageView rotationImage;
    /**
     * Written by CoverPathLoadTask on its worker thread and read back in its onPostExecute, which
     * sets it to null after use.
     */
    Bitmap coverBitmap;
    /**
     * One drawable instance set on the play/pause button and animated between its play and pause
     * shapes.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    /**
     * Last play state pushed to the drawable; updatePlayPauseIcon animates only when MusicPlayer's
     * state differs from this value.
     */
    boolean isPlaying = false;
    /**
     * Counts progressUpdater runs and resets at 50, so at the 100 ms cadence the volume arc is
     * rechecked about every 5 seconds.
     */
    int tickCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating this activity; instead of restoring it,
        // the app restarts from SplashActivity with CLEAR_TOP and NEW_TASK and this instance
        // finishes before any view is set.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_now_playing_classical_style);
        // Zeroing the last shown id makes the first progressUpdater run see a different current id
        // and load titles and cover, unless MusicPlayer reports -1.
        appState.lastAudioId = 0L;
        backgroundImage = (ImageView) findViewById(R.id.nowPlayingBackground);
        rotationImage = (ImageView) findViewById(R.id.image_rotation);
        appState.sessionKeyValues = BitmapLoader.getPlaylists(NowPlayingActivityClassicalStyle.this);

        // On Marshmallow and later the controls are bound only once READ_EXTERNAL_STORAGE is held
        // or granted; a denial finishes the activity without binding.
        if (AppUtils.isAtLeastMarshmallow()) {
            checkPermissionAndStart();
        } else {
            initControls();
        }
    }

    /**
     * Order matters: bindControls creates speedText, which setupSpeedDialog updates as soon as it
     * checks the saved speed, and the sleep and speed buttons show their dialogs only after these
     * have been built.
     */
    private void initControls() {
        bindControls();
        setupSleepDialog();
        setupSpeedDialog();
    }

    /**
     * Looks up each control in the inflated layout and wires its listener, then attaches the seek
     * bar and does a first refresh, which also starts progressUpdater. Only the volume arc and
     * seek bar are null-checked, so the layout is expected to contain the other views.
     */
    private void bindControls() {
        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                NowPlayingActivityClassicalStyle.this.finish();
                // Plays slide_down for the closing screen while the one beneath stays in place.
                NowPlayingActivityClassicalStyle.this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        searchButton = (MaterialIconView) findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent playingQueueIntent = new Intent(NowPlayingActivityClassicalStyle.this, SearchLibraryActivity.class);
                // NO_ANIMATION suppresses the window transition when opening search.
                playingQueueIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(playingQueueIntent);
            }
        });

        playlistButton = (ImageView) findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent playingQueueIntent = new Intent(NowPlayingActivityClassicalStyle.this, PlayingQueueActivity.class);
                NowPlayingActivityClassicalStyle.this.startActivity(playingQueueIntent);
            }
        });

        moreOptionButton = (MaterialIconView) findViewById(R.id.btnMoreOption);
        moreOptionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup is anchored to the overflow button, and a fresh menu is inflated on
                // every click.
                PopupMenu popupMenu = new PopupMenu(NowPlayingActivityClassicalStyle.this, moreOptionButton, 8388613);
                popupMenu.inflate(R.menu.more_option_classical);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        SongInfo track;
                        switch (menuItem.getItemId()) {
                            case R.id.option_delete_song:
                                // Each action looks up the current track by MusicPlayer's audio id
                                // and silently does nothing if appState cannot find it.
                                track = NowPlayingActivityClassicalStyle.this.appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
                                if (track != null) {
                                    try {
                                        // confirmDeleteSong takes an id array, so the single track
                                        // is wrapped in a one-element array.
                                        long[] songList = new long[]{track.getId()};
                                        AppUtils.confirmDeleteSong(NowPlayingActivityClassicalStyle.this, track.getTitle(), songList);
                                    } catch (IndexOutOfBoundsException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            case R.id.option_follow_us:
                                // Opens an external web page; if no app can handle VIEW, the
                                // exception is logged and the menu simply closes.
                                Intent fbSite = new Intent("android.intent.action.VIEW", Uri.parse("https://www.facebook.com/exampleapps/"));
                                try {
                                    NowPlayingActivityClassicalStyle.this.startActivity(fbSite);
                                    break;
                                } catch (ActivityNotFoundException e2) {
                                    e2.printStackTrace();
                                    break;
                                }
                            case R.id.popup_song_goto_album:
                                track = NowPlayingActivityClassicalStyle.this.appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
                                if (track != null) {
                                    // The album id and the track path are placed in shared
                                    // appState fields before openAlbumDetail is called with only
                                    // this activity as argument.
                                    NowPlayingActivityClassicalStyle.this.appState.sessionId = track.getAlbumId();
                                    NowPlayingActivityClassicalStyle.this.appState.sessionTitle = track.getPath();
                                    BitmapLoader.openAlbumDetail(NowPlayingActivityClassicalStyle.this);
                                    break;
                                }
                                break;
                            case R.id.popup_song_goto_artist:
                                track = NowPlayingActivityClassicalStyle.this.appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
                                if (track != null) {
                                    // Same pattern for the artist: the id and name go into
                                    // appState before openArtistDetail is called.
                                    NowPlayingActivityClassicalStyle.this.appState.artistId = track.getArtistId();
                                    NowPlayingActivityClassicalStyle.this.appState.sessionArtist = track.getArtist();
                                    BitmapLoader.openArtistDetail(NowPlayingActivityClassicalStyle.this);
                                    break;
                                }
                                break;
                        }
                        // Returns false for every item, including the handled ones.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

        volumeArc = (SeekArc) findViewById(R.id.seekArc);
        maxVolume = getCurrentVolume();
        // The arc is set up only when it exists and the maximum could be read; getMaxVolume
        // returns -1 only when the AudioManager call threw.
        if (volumeArc != null && getMaxVolume() != -1) {
            if (getMaxVolume() != 0) {
                // Converts the stream volume to a 0-100 percentage with integer division, e.g.
                // volume 7 of max 15 gives 700 / 15 = 46.
                int progressValue = (getCurrentVolume() * 100) / getMaxVolume();
                volumeArc.setProgress(progressValue);
            }

            volumeArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

                public void onStartTrackingTouch(SeekArc seekArc) {
                }

                public void onStopTrackingTouch(SeekArc seekArc) {
                }

                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    // Only user drags change the system volume, so setProgress calls from
                    // progressUpdater do not feed back into setVolume.
                    if (fromUser) {
                        // Maps the percentage back to a stream index, truncating: 46 with max 15
                        // gives 690 / 100 = 6.
                        setVolume((progress * getMaxVolume()) / 100);
                    }
                }
            });
        }


        rateButton = (ImageView) findViewById(R.id.btnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's market scheme first, using the installed package name as
                // the listing id.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the listing as a separate document task that is not kept in
                // this app's back stack.
                myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(myAppLinkToMarket);
                } catch (ActivityNotFoundException e) {
                    // Falls back to the store's web page when no app handles the market scheme.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                }
            }
        });
        // On Marshmallow and later the rate button is replaced by the speed button and speedText
        // is bound; on older releases both stay null, and setPlaybackSpeed checks speedText before
        // using it.
        if (AppUtils.isAtLeastMarshmallow()) {
            rateButton.setVisibility(View.GONE);
            speedButton = (ImageView) findViewById(R.id.btnSpeed);
            speedButton.setVisibility(View.VISIBLE);
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != speedDialog) speedDialog.show();

                }
            });

            speedText = (TextView) findViewById(R.id.txtSpeed);
            // The speed label is hidden but still kept current by setPlaybackSpeed, starting from
            // the saved speed.
            speedText.setVisibility(View.GONE);
            speedText.setText(String.valueOf(AppSettings.getInstance(this).getSpeedMusic()));
            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }


        shareButton = (MaterialIconView) findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // createShareIntent builds the share intent for the current audio id, and the
                // chooser lets the user pick the receiving app.
                startActivity(Intent.createChooser(AppUtils.createShareIntent(NowPlayingActivityClassicalStyle.this, MusicPlayer.getCurrentAudioId()), getString(R.string.share)));
            }
        });

        addToPlaylistButton = (MaterialIconView) findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SongInfo track = NowPlayingActivityClassicalStyle.this.appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingActivityClassicalStyle.this);
                if (track != null) {
                    // The dialog fragment is shown through the support fragment manager with the
                    // localized label as its tag.
                    AddToPlaylistDialog.forSong(track).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                }
            }
        });

        equalizerButton = (MaterialIconView) findViewById(R.id.btnEqualizer);
        equalizerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openEqualizer(NowPlayingActivityClassicalStyle.this);
            }
        });

        sleepButton = (MaterialIconView) findViewById(R.id.btnSleep);
        sleepButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // sleepDialog is null until setupSleepDialog has run, so an early tap does
                // nothing.
                if (null != sleepDialog) sleepDialog.show();

            }
        });

        shuffleButton = (MaterialIconView) findViewById(R.id.btnShuffle);
        shuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // After cycling, both the shuffle colour and the repeat icon are redrawn by
                // reading the modes back from MusicPlayer rather than assuming the next value.
                MusicPlayer.cycleShuffle();
                showShuffleToast();
                updateShuffleColor();
                updateRepeatIcon();
            }
        });

        previousButton = (MaterialIconView) findViewById(R.id.btnPlayPreviousSong);
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // new Handler() binds to the main looper inside a click handler, so the skip runs
                // on the UI thread 200 ms after the tap; the true argument is passed through to
                // MusicPlayer.previous.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MusicPlayer.previous(NowPlayingActivityClassicalStyle.this, true);
                    }
                }, 200);
            }
        });

        playPauseButton = (FloatingActionButton) findViewById(R.id.btnPlayPause);
        playPauseButton.setImageDrawable(playPauseDrawable);
        // Sets the initial shape from the real play state without animating.
        if (MusicPlayer.isPlaying()) {
            playPauseDrawable.animateToPause(false);
        } else {
            playPauseDrawable.animateToPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The drawable animates on the tap itself while the actual toggle is posted 200 ms
                // later; once MusicPlayer's state changes, updatePlayPauseIcon in the poll sets
                // the matching shape.
                playPauseDrawable.animateToPlay(true);
                playPauseDrawable.animateToPause(true);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MusicPlayer.playOrPause();
                    }
                }, 200);
            }
        });

        nextButton = (MaterialIconView) findViewById(R.id.btnPlayNextSong);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Next is posted with a 50 ms delay, shorter than the 200 ms used for previous and
                // play/pause.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MusicPlayer.next();
                    }
                }, 50);

            }
        });

        repeatButton = (MaterialIconView) findViewById(R.id.btnRepeatSong);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirrors the shuffle handler: cycles repeat, announces the new mode and redraws
                // both indicators.
                MusicPlayer.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleColor();
            }
        });

        titleText = (TextView) findViewById(R.id.txt_title_playing_song);
        artistText = (TextView) findViewById(R.id.txt_artist_playing_song);
        currentTimeText = (TextView) findViewById(R.id.txtCurrentTime);
        totalTimeText = (TextView) findViewById(R.id.txtTotalTime);

        songProgressBar = (SeekBar) findViewById(R.id.seekBar);
        // refreshTrackInfo sets the bar's max to the track duration and starts progressUpdater, so
        // this call is what begins polling.
        attachSeekBarListener();
        refreshTrackInfo();
    }

    /**
     * Refreshes the texts and both mode indicators together; called at bind time and whenever
     * progressUpdater sees a new track or a refresh request.
     */
    private void refreshTrackInfo() {
        updateTrackTexts();
        updateShuffleColor();
        updateRepeatIcon();
    }

    private void attachSeekBarListener() {
        if (songProgressBar != null) {
            songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                // Progress is in milliseconds, since updateTrackTexts sets max from getDuration
                // and progressUpdater feeds getPosition, so the value goes straight to
                // MusicPlayer.seek; fromUser filters out the poller's own updates.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        MusicPlayer.seek(progress);
                    }
                }
            });
        }
    }

    private void loadCover() {
        // A background setting of exactly 17 selects the user's gallery image; any other value, or
        // an empty stored path, falls back to the default cover.
        if (AppSettings.getInstance(NowPlayingActivityClassicalStyle.this).getBackground() != 17) {
            loadDefaultCover();

        } else {
            String coverImageDirectory = AppSettings.getInstance(NowPlayingActivityClassicalStyle.this).getGalleryImage();
            if (!coverImageDirectory.equals("")) {
                // The path reaches CoverPathLoadTask through this field, not as a task argument;
                // the empty string passed to execute is ignored.
                coverPath = coverImageDirectory;
                new CoverPathLoadTask().execute("");
            } else {
                loadDefaultCover();
            }
        }
    }

    /**
     * Path of the gallery image to decode, set by loadCover and read by CoverPathLoadTask in the
     * background.
     */
    String coverPath;


    /**
     * Loads the default art asynchronously through Universal Image Loader, decoding as RGB_565
     * with a gradient drawable configured for failures. On success the bitmap is stored in
     * appState.artBitmap and blurred into the background; the failure callback does nothing, so
     * the background keeps its previous image.
     */
    private void loadDefaultCover() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.loadImage(appState.defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).bitmapConfig(Bitmap.Config.RGB_565).build(),
                new SimpleImageLoadingListener() {
                    public void onLoadingFailed(String str, View view, FailReason failReason) {
                    }

                    public void onLoadingComplete(String str, View view, Bitmap bitmap) {
                        appState.artBitmap = bitmap;
                        loadBlurredBackground(bitmap);
                    }
                });
    }

    /**
     * Prefers the shared default drawable, crossfading from whatever the background shows over 200
     * ms; with no such drawable the cover goes through loadCover instead.
     */
    private void showCover() {
        if (appState.defaultArt != null) {
            if (backgroundImage.getDrawable() != null) {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), appState.defaultArt});
                backgroundImage.setImageDrawable(td);
                td.startTransition(200);
            } else {
                backgroundImage.setImageDrawable(appState.defaultArt);
            }

        } else {
            loadCover();
        }
    }

    private void updateCover() {
        // Recording the id first stops progressUpdater from treating the same track as new on its
        // next tick.
        appState.lastAudioId = MusicPlayer.getCurrentAudioId();
        // With album-cover backgrounds enabled, the art is loaded off the main thread; otherwise
        // the shared default or gallery image is shown.
        if (AppSettings.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtLoadTask().execute("");
        } else {
            showCover();
        }
    }

    /**
     * Truncates the float density, e.g. 2.75 becomes 2 and 1.5 becomes 1.
     */
    private int getDensity() {
        return (int) getResources().getDisplayMetrics().density;
    }

    /**
     * Main polling loop, posted on the seek bar every 100 ms: it updates position and time text
     * and the play/pause shape, detects a new track or a refresh request, and periodically resyncs
     * the volume arc. It stops only when its pending post is removed, as onStop does.
     */
    public Runnable progressUpdater = new Runnable() {
        public void run() {
            if (songProgressBar != null) {
                long position = MusicPlayer.getPosition();
                // Position is in milliseconds, matching the max set from getDuration; the int cast
                // holds for positions under about 24.8 days.
                songProgressBar.setProgress((int) position);
                if (currentTimeText != null) {
                    // formatDuration is given seconds, so a position of 125000 ms is passed as
                    // 125.
                    currentTimeText.setText(AppUtils.formatDuration(NowPlayingActivityClassicalStyle.this, position / 1000));
                    updatePlayPauseIcon();
                }
            }

            // A current id that differs from the last shown one, ignoring -1, means the track
            // changed, so texts and cover are reloaded.
            if (appState.lastAudioId != MusicPlayer.getCurrentAudioId() && MusicPlayer.getCurrentAudioId() != -1) {
                refreshTrackInfo();
                updateCover();
            }

            // refreshRequested is a one-shot flag in appState; clearing it before refreshing means
            // each request causes one reload.
            if (appState.refreshRequested) {
                appState.refreshRequested = false;
                refreshTrackInfo();
                updateCover();
            }
            // Re-sync the volume arc every 50 ticks
            tickCount++;
            if (tickCount >= 50) {
                tickCount = 0;
                // maxVolume holds the volume read at bind time and is not updated here, so once
                // the live volume differs from it the arc is reset on every 50th tick.
                if (maxVolume != getCurrentVolume()) {
                    if (volumeArc != null && getMaxVolume() != 0) {
                        volumeArc.setProgress((getCurrentVolume() * 100) / getMaxVolume());
                    }
                }
            }

            // Reposting at the end keeps the 100 ms loop alive whether or not anything is playing.
            songProgressBar.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Sleep-timer dialog and its views, built once in setupSleepDialog and reused by
     * sleepTimerTicker and the lifecycle methods.
     */
    AlertDialog sleepDialog;
    EditText minuteInput;
    Button closeButton;
    Button startButton;
    TextView sleepLabel1;
    TextView sleepLabel2;
    LinearLayout alarmContainer;

    /**
     * Builds the sleep-timer dialog. appState.sessionCount acts as the timer flag, 0 idle and 1
     * running, and appState.sessionStart holds the chosen length in milliseconds.
     */
    private void setupSleepDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.content_alarm, null);

        alarmContainer = (LinearLayout) view.findViewById(R.id.content_alarm);
        minuteInput = (EditText) view.findViewById(R.id.editText_minute);
        closeButton = (Button) view.findViewById(R.id.btnClose);
        startButton = (Button) view.findViewById(R.id.btnStart);
        sleepLabel1 = (TextView) view.findViewById(R.id.textView1);
        sleepLabel2 = (TextView) view.findViewById(R.id.textView2);

        if (appState.sessionCount == 0) {
            startButton.setText(getString(R.string.start));
        }
        // If a timer is already running when the dialog is built, it opens in the running state
        // and the countdown ticker restarts, with any pending copy removed first so only one chain
        // runs.
        if (appState.sessionCount == 1) {
            setTimerRunningState();
            if (sleepTimerTicker != null) startButton.removeCallbacks(sleepTimerTicker);
            startButton.postDelayed(sleepTimerTicker, 100);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appState.sessionCount == 0) {
                    // Blank input is ignored; non-numeric input leaves minuteValue at 0, which the
                    // next check rejects along with zero and negative counts.
                    if (!minuteInput.getText().toString().equals("")) {
                        long minuteValue = 0;
                        try{
                            minuteValue = Long.parseLong(minuteInput.getText().toString());
                        }catch (NumberFormatException nfe){}

                        if (minuteValue > 0) {
                            // Minutes to milliseconds: 15 becomes 15 * 1000 * 60 = 900000.
                            appState.sessionStart = minuteValue * 1000 * 60;
                            appState.sessionCount = 1;
                            // seekTo passes the length on to MusicPlayer.setSleepTimer.
                            seekTo(appState.sessionStart);
                            if (sleepTimerTicker != null)
                                startButton.removeCallbacks(sleepTimerTicker);
                            startButton.postDelayed(sleepTimerTicker, 100);
                            sleepDialog.cancel();
                            setTimerRunningState();
                        }
                    }
                } else {
                    // Stop path: clearing the flag first means a ticker that still runs switches
                    // to the idle state.
                    appState.sessionCount = 0;
                    // stopPlayer cancels MusicPlayer's sleep timer.
                    stopPlayer(getApplicationContext());
                    setTimerIdleState();
                    if (sleepTimerTicker != null)
                        startButton.removeCallbacks(sleepTimerTicker);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sleepDialog.cancel();
            }
        });

        builder.setView(view);
        sleepDialog = builder.create();
    }

    long sleepRemaining = 0;
    /**
     * Countdown refresher posted on startButton every 100 ms while the flag is 1. It does nothing
     * until the dialog exists, and once the remaining time goes negative or the flag is 0 it
     * resets the dialog to idle and stops reposting.
     */
    public Runnable sleepTimerTicker = new Runnable() {

        @Override
        public void run() {
            if (sleepDialog != null) {
                if (appState.sessionCount == 1) {
                    // Remaining seconds are the chosen length minus the time elapsed since
                    // appState.notificationTime, e.g. (900000 - 60000) / 1000 = 840.
                    sleepRemaining = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000;
                    if (sleepRemaining >= 0) {
                        minuteInput.setText(AppUtils.formatDuration(NowPlayingActivityClassicalStyle.this, sleepRemaining));
                        startButton.postDelayed(sleepTimerTicker, 100);
                    } else {
                        appState.sessionCount = 0;
                        setTimerIdleState();
                        if (sleepTimerTicker != null)
                            startButton.removeCallbacks(sleepTimerTicker);
                    }
                } else {
                    setTimerIdleState();
                    if (sleepTimerTicker != null)
                        startButton.removeCallbacks(sleepTimerTicker);
                }
            }
        }

    };

    AlertDialog speedDialog;
    TextView speedText;

    /**
     * Builds the speed dialog with five fixed choices. The change listener is attached before the
     * saved speed is checked, so checking it fires the listener, which writes the speed back to
     * settings and reapplies it to MusicPlayer.
     */
    private void setupSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = this.getLayoutInflater().inflate(R.layout.content_speed_option, null);

        RadioButton speed10x = (RadioButton) view.findViewById(R.id.speed10x);
        RadioButton speed12x = (RadioButton) view.findViewById(R.id.speed12x);
        RadioButton speed15x = (RadioButton) view.findViewById(R.id.speed15x);
        RadioButton speed18x = (RadioButton) view.findViewById(R.id.speed18x);
        RadioButton speed20x = (RadioButton) view.findViewById(R.id.speed20x);
        RadioGroup radioGroupSpeedOption = (RadioGroup) view.findViewById(R.id.radioGroupSpeedOption);
        radioGroupSpeedOption.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // checkedId is the RadioButton selected
                int selectedId = group.getCheckedRadioButtonId();
                // Stays at 1.0 when the checked id matches none of the five buttons.
                float playbackSpeed = 1.0f;
                if (selectedId == speed10x.getId()) {
                    playbackSpeed = 1.0f;
                }
                if (selectedId == speed12x.getId()) {
                    playbackSpeed = 1.2f;
                }
                if (selectedId == speed15x.getId()) {
                    playbackSpeed = 1.5f;
                }
                if (selectedId == speed18x.getId()) {
                    playbackSpeed = 1.8f;
                }
                if (selectedId == speed20x.getId()) {
                    playbackSpeed = 2.0f;
                }
                setPlaybackSpeed(playbackSpeed);
            }
        });
        Float currentPlaybackSpeed = AppSettings.getInstance(this).getSpeedMusic();
        // Exact float comparison matches only when the saved value equals one of these five
        // literals; any other saved speed leaves no button checked and nothing is reapplied.
        if (currentPlaybackSpeed == 1.0f) {
            speed10x.setChecked(true);
        }
        if (currentPlaybackSpeed == 1.2f) {
            speed12x.setChecked(true);
        }
        if (currentPlaybackSpeed == 1.5f) {
            speed15x.setChecked(true);
        }
        if (currentPlaybackSpeed == 1.8f) {
            speed18x.setChecked(true);
        }
        if (currentPlaybackSpeed == 2.0f) {
            speed20x.setChecked(true);
        }
        builder.setView(view);
        speedDialog = builder.create();
    }

    /**
     * Locks the input and shows Stop while the countdown runs.
     */
    private void setTimerRunningState() {
        startButton.setText(getString(R.string.stop));
        sleepLabel1.setVisibility(View.GONE);
        sleepLabel2.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Restores the editable idle form with the input reset to 00.
     */
    private void setTimerIdleState() {
        startButton.setText(getString(R.string.start));
        minuteInput.setText("00");
        sleepLabel1.setVisibility(View.VISIBLE);
        sleepLabel2.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * Reads the music stream's maximum index, returning -1 only if the AudioManager call throws
     * and raising anything below 1, including the 0 left by a missing AudioManager, to 1, so the
     * result is never 0.
     */
    private int getMaxVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = 0;
        if (audioManager != null) {
            try {
                maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            } catch (Throwable t) {
                t.printStackTrace();
                return -1;
            }
        }
        if (maxVolume < 1) {
            maxVolume = 1;
        }
        return maxVolume;
    }

    /**
     * Returns 0 when no AudioManager is available.
     */
    private int getCurrentVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = 0;
        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        return currentVolume;
    }

    /**
     * Starts MusicPlayer's sleep timer with a length in milliseconds, as computed by the start
     * button.
     */
    public void seekTo(long pos) {
        MusicPlayer.setSleepTimer(pos);
    }

    public void stopPlayer(Context context) {
        MusicPlayer.cancelSleepTimer();
    }

    /**
     * Fades the view out with the platform fade animation, swaps in the bitmap only when that fade
     * ends, then fades back in.
     */
    public void crossFadeBitmap(final Context context, ImageView imageView, final Bitmap bitmap) {
        final Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation fadeInAnimation) {
                    }

                    public void onAnimationRepeat(Animation fadeInAnimation) {
                    }

                    public void onAnimationEnd(Animation fadeInAnimation) {
                    }
                });
                imageView.startAnimation(fadeIn);
            }
        });
        imageView.startAnimation(fadeOut);
    }

    /**
     * Blurs off the main thread; the result is applied in BlurBackgroundTask.onPostExecute.
     */
    public void loadBlurredBackground(Bitmap coverbitmap) {
        new BlurBackgroundTask().execute(coverbitmap);
    }

    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {
        private BlurBackgroundTask() {
        }

        /**
         * Any exception from the blur yields null, which leaves the background as it was.
         */
        protected Drawable doInBackground(Bitmap... coverbitmap) {
            Drawable result = null;
            try {
                result = BitmapUtils.blurBitmap(coverbitmap[0], NowPlayingActivityClassicalStyle.this, 6);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        protected void onPostExecute(Drawable result) {
            showBlurred(result);
        }

        /**
         * Crossfades from the current background drawable to the blurred one over 200 ms, or sets
         * it directly when the view is empty.
         */
        protected void showBlurred(Drawable drawable) {
            if (drawable != null) {
                if (backgroundImage.getDrawable() != null) {
                    TransitionDrawable td = new TransitionDrawable(new Drawable[]{backgroundImage.getDrawable(), drawable});

                    backgroundImage.setImageDrawable(td);
                    td.startTransition(200);
                } else {
                    backgroundImage.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Result handler for the storage request. On grant, if MusicPlayer reports -1 as the current
     * id it is asked to play and refresh before the controls are bound; on denial the screen
     * closes.
     */
    final PermissionCallback playbackListener = new PermissionCallback() {

        @Override
        public void onPermissionGranted() {
            if (MusicPlayer.getCurrentAudioId() == -1) {
                MusicPlayer.playOrPause();
                MusicPlayer.refresh();
            }
            NowPlayingActivityClassicalStyle.this.initControls();
        }

        @Override
        public void onPermissionDenied() {
            NowPlayingActivityClassicalStyle.this.finish();

        }
    };

    /**
     * Binds immediately when the permission is already held, otherwise defers binding to
     * playbackListener.
     */
    private void checkPermissionAndStart() {
        if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            initControls();
        } else {
            PermissionHelper.askForPermission(NowPlayingActivityClassicalStyle.this, Manifest.permission.READ_EXTERNAL_STORAGE, playbackListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results so PermissionHelper can dispatch to the callback registered in
        // askForPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Persists the speed, applies it to playback and mirrors it in speedText when that view
     * exists.
     */
    private void setPlaybackSpeed(float speed) {
        AppSettings.getInstance(this).setSpeedMusic(speed);
        MusicPlayer.setPlaybackSpeed(speed);
        if (null != speedText) speedText.setText(String.valueOf(speed));
    }

    /**
     * First nudges the stream one step toward the target, then sets the exact index; flags are 0,
     * so no system volume panel is shown, and failures from either AudioManager call are
     * swallowed.
     */
    public void setVolume(int pVolume) {
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = getCurrentVolume();
        if (audioMgr != null) {
            int direction = 1;
            if (pVolume >= currentVolume) {
                direction = 1;
            } else {
                direction = -1;
            }
            try {
                audioMgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
            } catch (Throwable t) {
            }
        }
        if (audioMgr != null) {
            try {
                audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, pVolume, 0);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Fills title and artist from MusicPlayer, or fixed placeholder strings when
     * appState.showPlaceholders is set, then sets the total time and the seek bar max from the
     * duration in milliseconds. It also restarts progressUpdater, removing a pending post first so
     * only one polling chain is queued.
     */
    public void updateTrackTexts() {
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
            totalTimeText.setText(AppUtils.formatDuration(NowPlayingActivityClassicalStyle.this, MusicPlayer.getDuration() / 1000));
        }

        if (songProgressBar != null) {
            songProgressBar.setMax((int) MusicPlayer.getDuration());

            if (progressUpdater != null)
                songProgressBar.removeCallbacks(progressUpdater);
            songProgressBar.postDelayed(progressUpdater, 100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the now-playing screen as closed in settings once the activity is destroyed.
        AppSettings.getInstance(NowPlayingActivityClassicalStyle.this).setNowPlayingClosed(true);
    }

    @Override
    protected void onReceiveExtra() {
    }

    @Override
    public void onResume() {
        // Restarts the loops that onStop removed; the sleep ticker resumes only while the flag is
        // 1, the dialog is reset to idle when it is 0, and both steps wait until their views
        // exist.
        super.onResume();
        if (songProgressBar != null)
            songProgressBar.postDelayed(progressUpdater, 100);
        if (startButton != null && appState != null) {
            if (appState.sessionCount == 1) {
                startButton.postDelayed(sleepTimerTicker, 100);
            }
            if (appState.sessionCount == 0) {
                setTimerIdleState();
            }
        }
    }

    @Override
    protected void onStop() {
        // Removes both pending runnables so neither polls MusicPlayer nor touches views while the
        // screen is not visible.
        super.onStop();
        if (progressUpdater != null && songProgressBar != null) {
            songProgressBar.removeCallbacks(progressUpdater);
        }
        if (sleepTimerTicker != null && startButton != null) {
            startButton.removeCallbacks(sleepTimerTicker);
        }
    }

    public void updatePlayPauseIcon() {
        // Animates only when MusicPlayer.isPlaying differs from the stored value, so the 100 ms
        // poll does not restart the animation each tick.
        if (isPlaying != MusicPlayer.isPlaying()) {
            isPlaying = MusicPlayer.isPlaying();
            if (isPlaying) {
                playPauseDrawable.animateToPause(false);
            } else {
                playPauseDrawable.animateToPlay(false);
            }
        }
    }

    public void showShuffleToast() {
        // Mode 0 shows the off message and 1 the on message; any other mode shows none.
        if (MusicPlayer.getShuffleMode() == 0) {
            Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
        }
        if (MusicPlayer.getShuffleMode() == 1) {
            Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        }
    }

    public void showRepeatToast() {
        // 0 maps to off, 1 to repeat one and 2 to repeat all; other values show no toast.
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

    public void updateShuffleColor() {
        // White for mode 0, the accent colour for mode 1; other values leave the colour unchanged.
        if (MusicPlayer.getShuffleMode() == 0) {
            shuffleButton.setColor(Color.WHITE);
        }
        if (MusicPlayer.getShuffleMode() == 1) {
            shuffleButton.setColor(AppUtils.getAccentColor(this));
        }
    }

    public void updateRepeatIcon() {
        // Same 0, 1, 2 mapping as showRepeatToast, choosing the off, once and repeat icons.
        if (MusicPlayer.getRepeatMode() == 0) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
        }
        if (MusicPlayer.getRepeatMode() == 1) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
        }
        if (MusicPlayer.getRepeatMode() == 2) {
            repeatButton.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private class AlbumArtLoadTask extends AsyncTask<String, Void, Bitmap> {
        private AlbumArtLoadTask() {
        }

        protected Bitmap doInBackground(String... strings) {
            int density = (int) NowPlayingActivityClassicalStyle.this.getResources().getDisplayMetrics().density;
            return BitmapUtils.loadAlbumArt(MusicPlayer.getCurrentAlbumId(), density, 270);
        }

        protected void onPostExecute(Bitmap bitmap) {
            showAlbumArt(bitmap);
        }

        protected void showAlbumArt(Bitmap bitmap) {
            if (bitmap != null) {
                crossFadeBitmap(NowPlayingActivityClassicalStyle.this, rotationImage, bitmap);
                loadBlurredBackground(bitmap);
            } else {
                rotationImage.setImageBitmap(null);
                showCover();
            }
        }
    }

    @SuppressLint({"StaticFieldLeak"})
    private class CoverPathLoadTask extends AsyncTask<String, Void, String> {
        private CoverPathLoadTask() {
        }

        protected String doInBackground(String... strings) {
            if (coverPath != null) {
                coverBitmap = BitmapLoader.decodeSampledBitmap(coverPath, getDensity(), 300);
            }
            return "Executed";
        }

        protected void onPostExecute(String result) {
            showLoadedCover(result);
        }

        protected void showLoadedCover(String result) {
            if (coverBitmap != null) {
                appState.artBitmap = coverBitmap;
                // The crossfade reads its bitmap from PlayerState.getInstance().artBitmap rather
                // than from the local field.
                crossFadeBitmap(NowPlayingActivityClassicalStyle.this, rotationImage, PlayerState.getInstance().artBitmap);
                loadBlurredBackground(coverBitmap);
                coverBitmap = null;
            } else {
                rotationImage.setImageBitmap(null);
                loadDefaultCover();
            }
        }
    }
}

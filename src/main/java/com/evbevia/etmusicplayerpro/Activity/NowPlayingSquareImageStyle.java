/*
 * Runs the now-playing screen in a square-art layout: it shows the current track's title, artist,
 * times, seek position, shuffle and repeat state, and artwork with a blurred copy behind it, and
 * it hosts a sleep-timer dialog and a playback-speed dialog. onCreate either sends a restored
 * instance to the splash screen or sets the layout and, after the storage permission where needed,
 * calls setUpViews, which binds the controls and then builds both dialogs. While the screen is
 * visible, seekBarUpdater polls MusicPlayer every 100 ms. When the audio id differs from
 * appState.lastAudioId or a refresh is requested, it reloads the labels and the artwork. Artwork
 * is decoded or blurred on AsyncTask subclasses off the UI thread and then cross-faded in.
 * Sleep-timer state lives in appState (sessionCount, sessionStart), so it outlives this activity,
 * and a second runnable counts the timer down in the dialog.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.widgets.PlayPauseDrawable;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

public class NowPlayingSquareImageStyle extends BaseActivity{

    /**
     * Binds the main views before the dialogs are built, so startButton and both dialogs stay null
     * until this returns. The dialog handlers attached in findAndBindViews null-check for that
     * reason, and so does onResume.
     */
    private void setUpViews() {
        findAndBindViews();
        setUpSleepDialog();
        setUpSpeedDialog();
    }

    TextView titleText, artistText, currentTimeText, totalTimeText;

    Button closeButton, startButton;

    /**
     * Both dialogs are created inside setUpViews, after the main controls are bound.
     */
    AlertDialog sleepDialog,speedDialog;

    LinearLayout sleepLayout;

    EditText minuteInput;

    /**
     * Seconds left on the sleep timer, recomputed by sleepCountdownRunnable on each tick.
     */
    long sleepRemainingSeconds = 0;

    TextView sleepHintOne, sleepHintTwo;

    MaterialIconView backButton, searchButton, shareButton, sleepIcon, moreIcon, equalizerIcon, shuffleIcon, previousIcon, nextIcon, repeatIcon, addToPlaylistButton;
    /**
     * Single drawable shared by the play/pause button; both the click handler and
     * syncPlayPauseState change its state.
     */
    PlayPauseDrawable playPauseDrawable = new PlayPauseDrawable();
    FloatingActionButton playPauseButton;
    SeekBar seekBar;

    ImageView backgroundImage, rotationImage, playlistButton, rateButton, speedButton;

    TextView speedText;

    /**
     * Truncates the screen density to an int, so a density of 2.75 yields 2; it is passed when
     * decoding the picked gallery image.
     */
    private int getDisplayDensity() {
        return (int) getResources().getDisplayMetrics().density;
    }

    final String defaultImageUri = appState.defaultArtUri;
    String imageUri = defaultImageUri;

    /**
     * Carries the decoded gallery image from CustomImageTask's background step to its UI-thread
     * step; it is set back to null after use.
     */
    Bitmap pathBitmap;

    /**
     * Path of the user-picked background image, set by loadBackgroundImage before CustomImageTask
     * runs.
     */
    String songPath;

    /**
     * Last play state shown by the button; it starts false, so the first poll while music plays
     * switches the icon to pause.
     */
    boolean wasPlaying = false;

    /**
     * Used only when the storage permission must be requested at runtime. On grant, if no track is
     * loaded (id -1), playback is toggled and the player refreshed, and then the views are set up
     * as in the already-granted path. On denial the screen closes.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            if(MusicPlayer.getCurrentAudioId() == -1) {
                MusicPlayer.playOrPause();
                MusicPlayer.refresh();
            }
            setUpViews();
        }

        @Override
        public void onPermissionDenied() {
            finish();
        }
    };

    /**
     * Takes the same setUpViews path as older platforms when the permission is already held;
     * otherwise setup waits for permissionCallback.
     */
    private void checkStoragePermission() {
        if (com.evbevia.etmusicplayerpro.permissions.PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            setUpViews();
        } else {
            com.evbevia.etmusicplayerpro.permissions.PermissionHelper.askForPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
        }
    }

    @Override
    protected void onReceiveExtra() {

    }

    /**
     * Inflates the sleep-timer dialog and wires its start/stop button. appState.sessionCount is
     * the timer state: 0 means idle and 1 means running. Because that state lives in appState, a
     * timer started from an earlier instance of this screen is picked up here and its countdown
     * resumed.
     */
    private void setUpSleepDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.content_alarm, null);

        sleepLayout = (LinearLayout) dialogView.findViewById(R.id.content_alarm);
        minuteInput = (EditText) dialogView.findViewById(R.id.editText_minute);
        closeButton = (Button) dialogView.findViewById(R.id.btnClose);
        startButton = (Button) dialogView.findViewById(R.id.btnStart);
        sleepHintOne = (TextView) dialogView.findViewById(R.id.textView1);
        sleepHintTwo = (TextView) dialogView.findViewById(R.id.textView2);

        if (appState.sessionCount == 0) {
            startButton.setText(getString(R.string.start));
        }

        if (appState.sessionCount == 1) {
            // A timer is already running, so the input is locked and the countdown restarted, with
            // any pending post removed first so that only one chain ticks.
            showSleepTimerRunning();
            if(sleepCountdownRunnable != null)
                startButton.removeCallbacks(sleepCountdownRunnable);
            startButton.postDelayed(sleepCountdownRunnable, 100);
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Idle, so the button starts a timer from the typed minutes. Empty text is
                // ignored. Text that does not parse as a long, including numbers beyond the long
                // range, becomes 0, and any value of 0 or less does nothing.
                if (appState.sessionCount == 0) {
                    if (!minuteInput.getText().toString().equals("")) {
                        long minutes = 0;
                        try {
                            minutes = Long.parseLong(minuteInput.getText().toString());
                        } catch (NumberFormatException e) {
                            minutes = 0;
                        }
                        if (minutes > 0) {
                            // Minutes become milliseconds: for example, 15 minutes gives 15 * 1000
                            // * 60 = 900000 ms.
                            appState.sessionStart = minutes * 1000 * 60;
                            appState.sessionCount = 1;

                            // seekTo does not seek the track. It hands the duration in
                            // milliseconds to MusicPlayer.setSleepTimer.
                            seekTo(appState.sessionStart);

                            if(sleepCountdownRunnable != null)
                                startButton.removeCallbacks(sleepCountdownRunnable);
                            startButton.postDelayed(sleepCountdownRunnable, 100);

                            // Closes the dialog and switches its controls to the running state;
                            // the countdown runnable then overwrites the input with the time left.
                            sleepDialog.cancel();
                            showSleepTimerRunning();
                        }
                    }
                } else {
                    // Running, so the same button stops the timer: it clears the state in appState
                    // and in the player and returns the dialog to idle.
                    appState.sessionCount = 0;
                    cancelSleepTimer(getApplicationContext());
                    showSleepTimerIdle();
                    if(sleepCountdownRunnable != null)
                        startButton.removeCallbacks(sleepCountdownRunnable);
                }

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sleepDialog.cancel();
            }
        });

        builder.setView(dialogView);
        sleepDialog = builder.create();
    }
    /**
     * Inflates the speed dialog with five fixed rates and applies whichever one is checked through
     * setPlaybackSpeed.
     */
    private void setUpSpeedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.content_speed_option, null);

        RadioButton radio10x,radio12x,radio15x,radio18x,radio20x;
        radio10x=(RadioButton)dialogView.findViewById(R.id.speed10x);
        radio12x=(RadioButton)dialogView.findViewById(R.id.speed12x);
        radio15x=(RadioButton)dialogView.findViewById(R.id.speed15x);
        radio18x=(RadioButton)dialogView.findViewById(R.id.speed18x);
        radio20x=(RadioButton)dialogView.findViewById(R.id.speed20x);

        RadioGroup speedGroup=(RadioGroup)dialogView.findViewById(R.id.radioGroupSpeedOption);

        speedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each ternary keeps the previous value unless its own button is the checked one.
                // The result is therefore the rate of the checked button, or 1.0 when none of the
                // five matches, such as when the group reports no selection (-1).
                int id = group.getCheckedRadioButtonId();
                float playbackSpeed=1.0f;
                playbackSpeed=(id == radio10x.getId()) ? 1.0f : playbackSpeed;
                playbackSpeed=(id == radio12x.getId()) ? 1.2f : playbackSpeed;
                playbackSpeed=(id == radio15x.getId()) ? 1.5f : playbackSpeed;
                playbackSpeed=(id == radio18x.getId()) ? 1.8f : playbackSpeed;
                playbackSpeed=(id == radio20x.getId()) ? 2.0f : playbackSpeed;
                setPlaybackSpeed(playbackSpeed);
            }
        });

        // The listener above is already registered, so checking the stored rate here also calls
        // setPlaybackSpeed with it, which reapplies the saved rate each time the dialog is built.
        // The comparisons use exact float equality, so a stored value other than the five listed
        // checks no button and applies nothing.
        Float check_speed= AppSettings.getInstance(this).getSpeedMusic();

        if (check_speed == 1.0f) {
            radio10x.setChecked(true);
        }
        if (check_speed == 1.2f) {
            radio12x.setChecked(true);
        }
        if (check_speed == 1.5f) {
            radio15x.setChecked(true);
        }
        if (check_speed == 1.8f) {
            radio18x.setChecked(true);
        }
        if (check_speed == 2.0f) {
            radio20x.setChecked(true);
        }

        builder.setView(dialogView);
        speedDialog = builder.create();
    }

    /**
     * Running state: the button reads stop, the hints hide, and the minute field is locked because
     * it now shows the countdown.
     */
    private void showSleepTimerRunning() {
        startButton.setText(getString(R.string.stop));
        sleepHintOne.setVisibility(View.GONE);
        sleepHintTwo.setVisibility(View.GONE);
        minuteInput.setEnabled(false);
    }

    /**
     * Idle state: the field resets to 00 and accepts input again.
     */
    private void showSleepTimerIdle() {
        startButton.setText(getString(R.string.start));
        minuteInput.setText("00");
        sleepHintOne.setVisibility(View.VISIBLE);
        sleepHintTwo.setVisibility(View.VISIBLE);
        minuteInput.setEnabled(true);
    }

    /**
     * Finds each control of the main layout and attaches its handler, then wires the seek bar and
     * fills the labels, icons and colours from the player's current state.
     */
    private void findAndBindViews() {
        backButton = (MaterialIconView)findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen with a slide-down exit animation.
                finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
        searchButton = (MaterialIconView)findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingSquareImageStyle.this, SearchLibraryActivity.class);
                // Opens search without an activity transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        playlistButton=(ImageView)findViewById(R.id.btnGotoPlaylist);
        playlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NowPlayingSquareImageStyle.this, PlayingQueueActivity.class);
                startActivity(intent);
            }
        });
        moreIcon = (MaterialIconView)findViewById(R.id.btnMoreOption);
        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The popup menu is built anew on each tap and anchored to the icon at its end
                // edge.
                PopupMenu popupMenu = new PopupMenu(NowPlayingSquareImageStyle.this, moreIcon, Gravity.END);
                popupMenu.inflate(R.menu.more_option_classical);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The track-based actions look up the current track by MusicPlayer's audio
                        // id and do nothing when appState has no song for that id. The handler
                        // returns false in every case.
                        switch (menuItem.getItemId()) {
                            case R.id.option_follow_us:
                                // Opens an external web page; if no app can handle it, the error
                                // is logged and nothing else happens.
                                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage/"));
                                try {
                                    startActivity(webIntent);
                                } catch (ActivityNotFoundException ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            case R.id.option_delete_song:
                                SongInfo songInfo = appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (songInfo != null) {
                                    try {
                                        // Delete takes an array of ids, here holding only the
                                        // current track, and asks for confirmation before removing
                                        // it.
                                        long[] deleteIds = {songInfo.getId()};
                                        com.evbevia.etmusicplayerpro.utils.AppUtils.confirmDeleteSong(NowPlayingSquareImageStyle.this, songInfo.getTitle(), deleteIds);
                                    } catch (IndexOutOfBoundsException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                break;
                            case R.id.popup_song_goto_album:
                                SongInfo song = appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (song != null) {
                                    // The album id and the track path are stored in appState
                                    // before the album detail screen is opened.
                                    appState.sessionId = song.getAlbumId();
                                    appState.sessionTitle = song.getPath();
                                    BitmapLoader.openAlbumDetail(NowPlayingSquareImageStyle.this);
                                }
                                break;
                            case R.id.popup_song_goto_artist:
                                SongInfo song1 = appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                                if (song1 != null) {
                                    // In the same way, the artist id and name are stored in
                                    // appState before the artist detail screen opens.
                                    appState.artistId = song1.getArtistId();
                                    appState.sessionArtist = song1.getArtist();
                                    BitmapLoader.openArtistDetail(NowPlayingSquareImageStyle.this);
                                }
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
        rateButton=(ImageView)findViewById(R.id.btnRate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tries the store app's own URI first; if no app handles it, the same listing
                // opens as a web URL instead. The flags keep the store out of this task's history
                // and give it a task of its own.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent rateApp = new Intent(Intent.ACTION_VIEW, uri);
                rateApp.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(rateApp);
                } catch (ActivityNotFoundException anf) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id="
                                    + getPackageName())));
                }
            }
        });
        // From Marshmallow on, the rate button is hidden and the speed button takes its place. The
        // speed label is filled with the saved rate but kept hidden, and both controls open the
        // speed dialog once it exists.
        if(AppUtils.isAtLeastMarshmallow()){
            rateButton.setVisibility(View.GONE);
            speedButton=(ImageView)findViewById(R.id.btnSpeed);
            speedButton.setVisibility(View.VISIBLE);
            speedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speedDialog !=null)
                        speedDialog.show();
                }
            });
            speedText=(TextView)findViewById(R.id.txtSpeed);
            speedText.setVisibility(View.GONE);
            speedText.setText(String.valueOf(AppSettings.getInstance(this).getSpeedMusic()));
            speedText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(speedDialog !=null)
                        speedDialog.show();
                }
            });
        }
        shareButton = (MaterialIconView)findViewById(R.id.btnShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the current track through the system chooser.
                startActivity(Intent.createChooser(AppUtils.createShareIntent(NowPlayingSquareImageStyle.this, MusicPlayer.getCurrentAudioId()), getString(R.string.share)));
            }
        });
        addToPlaylistButton = (MaterialIconView)findViewById(R.id.btnAddSongToPlaylist);
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist picker appears only when appState knows the current track.
                SongInfo track = appState.getSongById(MusicPlayer.getCurrentAudioId(), NowPlayingSquareImageStyle.this);
                if (track != null) {
                    AddToPlaylistDialog.forSong(track).show(getSupportFragmentManager(), getString(R.string.add_to_playlist));
                }
            }
        });
        equalizerIcon = (MaterialIconView)findViewById(R.id.btnEqualizer);
        equalizerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.openEqualizer(NowPlayingSquareImageStyle.this);
            }
        });
        sleepIcon = (MaterialIconView)findViewById(R.id.btnSleep);

        // The sleep dialog is null until setUpSleepDialog runs after this method, hence the check.
        sleepIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sleepDialog !=null)
                    sleepDialog.show();
            }
        });
        shuffleIcon = (MaterialIconView)findViewById(R.id.btnShuffle);
        shuffleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast and the icons read the mode back from MusicPlayer after the cycle, so
                // they show whatever mode the player settled on.
                MusicPlayer.cycleShuffle();
                showShuffleToast();
                updateShuffleColor();
                updateRepeatIcon();
            }
        });
        previousIcon = (MaterialIconView)findViewById(R.id.btnPlayPreviousSong);
        previousIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The skip runs 200 ms after the tap on a Handler bound to the UI thread; the
                // labels and art follow on the next poll that sees a new audio id.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.previous(NowPlayingSquareImageStyle.this , true);
                    }
                }, 200);
            }
        });
        playPauseButton = (FloatingActionButton)findViewById(R.id.btnPlayPause);
        // The button starts in the state that matches current playback, without animation.
        playPauseButton.setImageDrawable(playPauseDrawable);
        if(MusicPlayer.isPlaying()){
            playPauseDrawable.animateToPause(false);
        }else {
            playPauseDrawable.animateToPlay(false);
        }
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawable animates to play and then to pause right away, and the actual
                // toggle runs 200 ms later. syncPlayPauseState then sets the final icon on the
                // next poll that sees the play state change.
                playPauseDrawable.animateToPlay(true);
                playPauseDrawable.animateToPause(true);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.playOrPause();
                    }
                }, 200);


            }
        });
        nextIcon = (MaterialIconView)findViewById(R.id.btnPlayNextSong);
        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same 200 ms delay as previous; seekBarUpdater picks up the new track.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MusicPlayer.next();
                    }
                }, 200);
            }
        });
        repeatIcon = (MaterialIconView)findViewById(R.id.btnRepeatSong);
        repeatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast and the icon read the mode back after cycling, and both handle only
                // modes 0, 1 and 2.
                MusicPlayer.cycleRepeat();
                showRepeatToast();
                updateRepeatIcon();
                updateShuffleColor();
            }
        });
        titleText = findViewById(R.id.txt_title_playing_song);
        artistText = findViewById(R.id.txt_artist_playing_song);
        currentTimeText = findViewById(R.id.txtCurrentTime);
        totalTimeText = findViewById(R.id.txtTotalTime);
        seekBar = findViewById(R.id.seekBar);
        // refreshAll fills the labels and sets the seek bar's maximum, and through refreshSongInfo
        // it also starts seekBarUpdater.
        setUpSeekBar();
        refreshAll();
    }

    /**
     * Redraws what depends on the current track and modes; onSongChanged handles the artwork
     * separately.
     */
    private void refreshAll() {
        refreshSongInfo();
        updateShuffleColor();
        updateRepeatIcon();
    }

    /**
     * Only user drags seek the player; progress set by seekBarUpdater reports fromUser as false
     * and does not feed back. Progress is in milliseconds because refreshSongInfo sets the maximum
     * to the duration in milliseconds.
     */
    private void setUpSeekBar() {
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser)
                        MusicPlayer.seek(progress);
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
     * Chooses the source when no cached art is available. A non-empty gallery path under that mode
     * is decoded by CustomImageTask, and every other case, including mode 17 with no path saved,
     * loads the default art.
     */
    private void loadBackgroundImage() {
        // Mode 17 uses the image picked by the user, when one is set
        if(AppSettings.getInstance(this).getBackground() == 17){

            String currentImagePath = AppSettings.getInstance(this).getGalleryImage();

            if (!currentImagePath.equals("")) {
                songPath = currentImagePath;
                // The task decodes the path held in songPath; the string array passed here is not
                // read.
                new CustomImageTask().execute(new String[]{""});
                return;
            }
        }

        loadDefaultBackground();
    }
    /**
     * On success, the bitmap is kept in appState.artBitmap and blurred into the background. The
     * art view shows PlayerState's bitmap when one is set, and the loaded one otherwise. A failed
     * load changes nothing on screen.
     */
    private void loadDefaultBackground() {
        ImageLoader.getInstance().loadImage(appState.defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                appState.artBitmap = bitmap;
                if(PlayerState.getInstance().artBitmap == null){
                    crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, bitmap);
                }else {
                    crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, PlayerState.getInstance().artBitmap);
                }
                applyBlurredBackground(bitmap);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }
        });
    }

    /**
     * Reuses art already held in appState. The background cross-fades to appState.defaultArt over
     * 200 ms, and the art view gets PlayerState's bitmap when present or appState.artBitmap
     * otherwise. If either cached value is missing, it goes through loadBackgroundImage instead.
     */
    private void applyCachedBackground() {
        if (appState.defaultArt == null || appState.artBitmap == null) {
            loadBackgroundImage();
            return;
        }

        final Drawable existingDrawable = backgroundImage.getDrawable();
        // A TransitionDrawable needs a starting layer, so the fade is used only when the view
        // already shows something; otherwise the art is set directly.
        if (existingDrawable != null) {
            TransitionDrawable transitionDrawable = new TransitionDrawable( new Drawable[] { backgroundImage.getDrawable(), appState.defaultArt});
            backgroundImage.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(200);
        } else {
            backgroundImage.setImageDrawable(appState.defaultArt);
        }
        if(PlayerState.getInstance().artBitmap == null){
            crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, appState.artBitmap);
        }else {
            crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, PlayerState.getInstance().artBitmap);
        }
    }
    /**
     * Records the new id first so that seekBarUpdater stops treating the track as changed. It then
     * loads art from the album when the album-cover setting is on, and from cached or default art
     * otherwise.
     */
    private void onSongChanged() {
        appState.lastAudioId = MusicPlayer.getCurrentAudioId();

        if (AppSettings.getInstance(this).isUseAlbumCoverBg()) {
            new AlbumArtTask().execute(new String[]{""});
        } else {
            applyCachedBackground();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance goes back through the splash screen
        if (savedInstanceState != null) {
            // setContentView never runs on this path, so no view field is set for this instance
            // before it finishes.
            Intent in = new Intent(this, SplashActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(in);
            finish();
        } else {
            setContentView(R.layout.activity_now_playing_square_image_style);
            // Resetting to 0 makes the first poll of seekBarUpdater see a different audio id,
            // unless the player reports 0 or -1, and so load the art for the current track.
            appState.lastAudioId=0;
            backgroundImage = (ImageView)findViewById(R.id.nowPlayingBackground);
            rotationImage = (ImageView)findViewById(R.id.image_rotation);
            // The playlists are loaded into appState before any view is set up.
            appState.sessionKeyValues=BitmapLoader.getPlaylists(this);

            // The storage permission is requested at runtime only from Marshmallow on; older
            // platforms set up the views at once.
            if (AppUtils.isAtLeastMarshmallow())
                checkStoragePermission();
            else
                setUpViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Records in settings that the now-playing screen is closed, on every destroy, including
        // the restored-instance path that finishes right away.
        AppSettings.getInstance(this).setNowPlayingClosed(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        // Forwards the result to PermissionHelper, which received permissionCallback through
        // askForPermission.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void seekTo(long millis) {
        MusicPlayer.setSleepTimer(millis);
    }

    public void cancelSleepTimer(Context ctx) {
        MusicPlayer.cancelSleepTimer();
    }

    /**
     * Saves the rate before applying it, so the next setUpSpeedDialog checks the matching button.
     * It also updates the label when the label exists, which is only from Marshmallow on.
     */
    private void setPlaybackSpeed(float speed) {
        AppSettings.getInstance(this).setSpeedMusic(speed);
        MusicPlayer.setPlaybackSpeed(speed);
        if(speedText !=null)
            speedText.setText(String.valueOf(speed));
    }

    @Override
    public void onResume() {
        // Restarts the loops stopped in onStop. The null checks cover the case where setup is
        // still waiting for the permission and the views are not bound yet. A running sleep timer
        // resumes its countdown, and an idle one resets the dialog.
        super.onResume();

        if (seekBar != null) {

            seekBar.postDelayed(seekBarUpdater, 100);
        }

        if(startButton!=null && appState!=null) {

            if (appState.sessionCount == 1){
                startButton.postDelayed(sleepCountdownRunnable, 100);
            }

            if (appState.sessionCount == 0) {
                showSleepTimerIdle();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(seekBarUpdater !=null){
            if (seekBar != null)
                seekBar.removeCallbacks(seekBarUpdater);
        }
        if(sleepCountdownRunnable !=null) {
            if (startButton != null)
                startButton.removeCallbacks(sleepCountdownRunnable);
        }
    }
    /**
     * Polls the player every 100 ms on the seek bar's handler. It moves the seek bar and the
     * elapsed time, syncs the play/pause icon, and reloads the labels and art when the track
     * changed or appState.refreshRequested is set. For example, a position of 83500 ms sets
     * progress to 83500 and shows 83 seconds.
     */
    public Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                long currentPosition = MusicPlayer.getPosition();
                seekBar.setProgress((int) currentPosition);
                if (currentTimeText != null) {
                    currentTimeText.setText(AppUtils.formatDuration(NowPlayingSquareImageStyle.this, currentPosition / 1000));
                    syncPlayPauseState();
                }
            }
            // lastAudioId holds the audio id of the track last shown. A mismatch
            // means the track changed, so the labels and art are refreshed. An id of -1 (no track)
            // is skipped.
            if (appState.lastAudioId != MusicPlayer.getCurrentAudioId()) {
                if (MusicPlayer.getCurrentAudioId() != -1) {
                    refreshAll();
                    onSongChanged();
                }
            }
            // refreshRequested lets other code ask for a reload even when the id is unchanged; it
            // is cleared before the reload, so one request causes one reload.
            if (appState.refreshRequested) {
                appState.refreshRequested = false;
                refreshAll();
                onSongChanged();
            }
            // It reposts itself on every run, so the loop ends only when its callbacks are
            // removed, as onStop and refreshSongInfo do.
            seekBar.postDelayed(this, 100);
        }
    };

     /**
      * Counts the sleep timer down while it runs. The time left is sessionStart minus the time
      * elapsed since appState.notificationTime, in whole seconds: with a 10-minute timer (600000
      * ms) and 120000 ms elapsed, it shows 480 seconds. It reposts every 100 ms until the value
      * turns negative and then marks the timer idle. If the timer was stopped elsewhere, it resets
      * the dialog and stops, and it does nothing before the dialog exists.
      */
     public Runnable sleepCountdownRunnable=new Runnable() {
        @Override
        public void run() {
            if (sleepDialog != null) {
                if (appState.sessionCount == 1) {
                    sleepRemainingSeconds = (appState.sessionStart - (System.currentTimeMillis() - appState.notificationTime)) / 1000;
                    if (sleepRemainingSeconds >= 0) {
                        minuteInput.setText(AppUtils.formatDuration(NowPlayingSquareImageStyle.this, sleepRemainingSeconds));
                        startButton.postDelayed(sleepCountdownRunnable, 100);
                    } else {
                        appState.sessionCount = 0;
                        showSleepTimerIdle();
                        if(sleepCountdownRunnable != null)
                            startButton.removeCallbacks(sleepCountdownRunnable);
                    }
                }else{
                    showSleepTimerIdle();
                    if(sleepCountdownRunnable != null)
                        startButton.removeCallbacks(sleepCountdownRunnable);
                }
            }

        }
    };
    /**
     * Changes the icon only when the play state differs from the last one seen, so the drawable is
     * not reset on every 100 ms poll; the change is not animated.
     */
    public void syncPlayPauseState() {
        if (wasPlaying != MusicPlayer.isPlaying()) {
            wasPlaying = MusicPlayer.isPlaying();
            if (wasPlaying)
                playPauseDrawable.animateToPause(false);
            else {
                playPauseDrawable.animateToPlay(false);
            }
        }
    }
    /**
     * Only shuffle modes 0 and 1 produce a toast; any other value shows nothing.
     */
    public void showShuffleToast() {
        if (MusicPlayer.getShuffleMode()==0) {
            Toast.makeText(this, getString(R.string.shuffle_off), Toast.LENGTH_SHORT).show();
        }
        if (MusicPlayer.getShuffleMode()==1) {
            Toast.makeText(this, getString(R.string.shuffle_on), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Modes 0, 1 and 2 map to off, repeat one and repeat all; any other value shows nothing.
     */
    public void showRepeatToast() {
        if (MusicPlayer.getRepeatMode() == 0) {
            Toast.makeText(this, getString(R.string.repeat_off), Toast.LENGTH_SHORT).show();
        }
        if (MusicPlayer.getRepeatMode()==1) {
            Toast.makeText(this, getString(R.string.repeat_one), Toast.LENGTH_SHORT).show();
        }
        if (MusicPlayer.getRepeatMode()==2) {
            Toast.makeText(this, getString(R.string.repeat_all), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shuffle on tints the icon with the accent colour and shuffle off makes it white; any other
     * mode leaves the colour as it is.
     */
    public void updateShuffleColor() {
        if (MusicPlayer.getShuffleMode() == 0) {
            shuffleIcon.setColor(Color.WHITE);
        }
        if (MusicPlayer.getShuffleMode() == 1) {
            shuffleIcon.setColor(AppUtils.getAccentColor(this));
        }
    }
    /**
     * Repeat modes 0, 1 and 2 pick the off, once and repeat icons; any other value keeps the
     * current icon.
     */
    public void updateRepeatIcon() {
        if (MusicPlayer.getRepeatMode() == 0) {
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_OFF);
        }
        if (MusicPlayer.getRepeatMode() == 1) {
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT_ONCE);
        }
        if (MusicPlayer.getRepeatMode() == 2) {
            repeatIcon.setIcon(MaterialDrawableBuilder.IconValue.REPEAT);
        }
    }

    /**
     * Fades the view out, swaps in the bitmap when the fade-out ends, and then fades it back in,
     * so the old image never switches abruptly while visible. Both animations are the platform's
     * stock fade resources.
     */
    public void crossFadeBitmap(Context ctx, final ImageView imageView, final Bitmap bmp) {
        final Animation out = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(ctx, android.R.anim.fade_in);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageBitmap(bmp);
                in.setAnimationListener(new Animation.AnimationListener() {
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

                imageView.startAnimation(in);
            }
        });
        imageView.startAnimation(out);
    }

    /**
     * Blurring runs off the UI thread, and the result cross-fades into the background view.
     */
    public void applyBlurredBackground(Bitmap bitmap) {
        new BlurBackgroundTask().execute(bitmap);
    }

    /**
     * With showPlaceholders set, generic strings replace the title and the artist. The total time
     * is shown in seconds (245000 ms gives 245), while the seek bar maximum stays in milliseconds,
     * the unit getPosition also reports. The updater is removed and posted again so that it runs
     * against the new maximum.
     */
    public void refreshSongInfo() {
        if(!appState.showPlaceholders) {
            if (titleText != null) {
                titleText.setText(MusicPlayer.getTrackName());
            }
            if (artistText != null) {
                artistText.setText(MusicPlayer.getArtistName());
            }
        }else {
            titleText.setText(getString(R.string.songs));
            artistText.setText(getString(R.string.artists));
        }
        if (totalTimeText != null) {
            totalTimeText.setText(AppUtils.formatDuration(this, MusicPlayer.getDuration() / 1000));
        }
        if (seekBar != null) {
            seekBar.setMax((int) MusicPlayer.getDuration());
            if (seekBarUpdater != null)
                seekBar.removeCallbacks(seekBarUpdater);
            seekBar.postDelayed(seekBarUpdater, 100);
        }
    }

    /**
     * Loads the current album's art on a background thread, then shows it and blurs it into the
     * background. When the album has no art, the art view is cleared and cached or default art is
     * used instead.
     */
    private class AlbumArtTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return loadAlbumArtInBackground((String[]) params);
        }
        @Override
        protected void onPostExecute(Object obj) {
            showAlbumArt((Bitmap) obj);
        }

        /**
         * The parameters are not read; the album id comes from MusicPlayer when the task runs, and
         * the density is truncated to an int.
         */
        protected Bitmap loadAlbumArtInBackground(String... unused) {
            int density = (int) getResources().getDisplayMetrics().density;
            return BitmapUtils.loadAlbumArt(MusicPlayer.getCurrentAlbumId(), density,270);
        }
        protected void showAlbumArt(Bitmap bitmap) {
            if (bitmap != null) {
                crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, bitmap);
                applyBlurredBackground(bitmap);
            }else {
                rotationImage.setImageBitmap(null);
                applyCachedBackground();
            }
        }
    }

    /**
     * Decodes the user-picked image at songPath off the UI thread into pathBitmap; the returned
     * string only signals that the decode step finished.
     */
    private class CustomImageTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            return renderCustomImageInBackground((String[]) params);
        }
        @Override
        protected void onPostExecute(Object obj) {
            showCustomImage((String) obj);
        }

        protected String renderCustomImageInBackground(String... unused) {
            if(songPath!=null)
                pathBitmap = BitmapLoader.decodeSampledBitmap(songPath, getDisplayDensity(),300);
            return "Executed";
        }
        /**
         * A decoded image becomes appState.artBitmap and is blurred into the background, while the
         * art view cross-fades to PlayerState's bitmap. pathBitmap is then cleared, so a later
         * failed decode is not hidden by an old image. If decoding gave nothing, the default art
         * is loaded.
         */
        protected void showCustomImage(String text) {
            if(pathBitmap!=null) {
                appState.artBitmap=pathBitmap;
                crossFadeBitmap(NowPlayingSquareImageStyle.this, rotationImage, PlayerState.getInstance().artBitmap);
                applyBlurredBackground(pathBitmap);
                pathBitmap=null;
            }else {
                loadDefaultBackground();
            }

        }
    }

    /**
     * Blurs the first bitmap through BitmapUtils.blurBitmap off the UI thread and fades the result
     * into the background view.
     */
    private class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {
        @Override
        protected Drawable doInBackground(Bitmap... bitmaps) {
            return blurInBackground(bitmaps);
        }
        @Override
        protected void onPostExecute(Drawable blurredDrawable) {
            showBlurredBackground(blurredDrawable);
        }
        /**
         * Any exception is logged and yields null, which leaves the current background in place.
         */
        protected Drawable blurInBackground(Bitmap... bmp) {
            Drawable blurredDrawable = null;
            try {
                blurredDrawable = BitmapUtils.blurBitmap(bmp[0], NowPlayingSquareImageStyle.this, 6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return blurredDrawable;
        }
        /**
         * The blurred image fades in over 200 ms from whatever the view showed before, or is set
         * directly when the view is empty.
         */
        protected void showBlurredBackground(Drawable blurredDrawable) {
            if (blurredDrawable != null) {
                final Drawable existingDrawable = backgroundImage.getDrawable();
                if (existingDrawable != null) {
                    TransitionDrawable transitionDrawable = new TransitionDrawable(
                            new Drawable[] { backgroundImage.getDrawable(), blurredDrawable });
                    backgroundImage.setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(200);
                } else {
                    backgroundImage.setImageDrawable(blurredDrawable);
                }
            }
        }
    }
}

/*
 * Settings screen that edits look-and-behaviour preferences in AppSettings and, on leaving, either
 * just closes or restarts the app from SplashActivity when a change needs a reload. onCreate
 * captures the starting style and background mode, and setupViews captures the starting
 * auto-playlist flag and blur level. Spinners and the seek bar then write most choices straight to
 * AppSettings, while style and background mode stay in fields until exit. The screen background is
 * either a blurred drawable already cached in PlayerState, the image at defaultArtUri loaded
 * through Universal Image Loader, or a gallery image decoded on a worker thread. Each newly loaded
 * image goes through applyBlurredBackground, whose AsyncTask blurs it off the UI thread and sets
 * it on rootScroll.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;
import com.evbevia.etmusicplayerpro.utils.UriUtils;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class NewSettingActivity extends BaseActivity{



    /**
     * Set by changes the blur, style and auto-playlist comparisons cannot see on their own: accent
     * colour, start-screen edit and background change. When true, leaving the screen restarts the
     * app through SplashActivity.
     */
    boolean settingsChanged = false;
    AppSettings settings;
    ScrollView rootScroll;
    LinearLayout classicalSettingLayout;
    SeekBar blurSeekBar;
    Button startScreenButton;
    /**
     * Last bitmap decoded by a blur task on a worker thread and read back in its onPostExecute; a
     * later task run with a null backgroundPath reuses whatever this still holds.
     */
    Bitmap blurredBitmap;
    /**
     * Gallery file path to decode, set from the picker result or from the stored gallery image
     * before a blur task starts.
     */
    String backgroundPath;
    /**
     * Background index: 1 to 16 are built-in drawables, 17 a library image. Written to AppSettings
     * on exit or after a pick, and compared with the stored value in onResume.
     */
    int backgroundMode = 1;
    /**
     * 1 is classical and 2 modern, matching the style spinner position plus one; saved to
     * AppSettings only when the screen is left.
     */
    int style = 1;
    /**
     * Start values for the exit check; a difference from any of them turns a plain close into an
     * app restart.
     */
    boolean initialAutoPlaylist;
    int initialStyle;
    int initialBlurLevel;
    /**
     * Starts true so the onResume right after onCreate skips the background comparison;
     * onActivityResult sets it again for the resume that follows a pick.
     */
    boolean skipNextResume = true;




    /**
     * Opens the system chooser for any image; the answer comes back in onActivityResult, which
     * resolves it to a file path. The view parameter only lets this serve as a click listener.
     */
    private void pickImage(View rootView) {

         Intent intent = new Intent();
         intent.setType("image/*");
         intent.setAction(Intent.ACTION_GET_CONTENT);
         startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);

    }

    /**
     * The chosen built-in background is picked up later by onResume, which compares backgroundMode
     * with the value then stored in AppSettings.
     */
    private void openBackgroundSelect(View rootView){
        startActivity(new Intent(this, BackgroundSelectActivity.class));
    }

    private String getBackgroundUri(int background){

        if(background<1){
            background = 1;
        } else if(background>16){
            background = 16;
        }

        String uri= PlayerState.getInstance().defaultArtUri;

        switch (background){

            case 1:
                uri = "drawable://"+R.drawable.bg1;
                break;
            case 2:
                uri = "drawable://"+R.drawable.f1;
                break;
            case 3:
                uri = "drawable://"+R.drawable.f2;
                break;
            case 4:
                uri = "drawable://"+R.drawable.f3;
                break;
            case 5:
                uri = "drawable://"+R.drawable.f4;
                break;
            case 6:
                uri = "drawable://"+R.drawable.f5;
                break;
            case 7:
                uri = "drawable://"+R.drawable.f6;
                break;
            case 8:
                uri = "drawable://"+R.drawable.f7;
                break;
            case 9:
                uri = "drawable://"+R.drawable.f8;
                break;
            case 10:
                uri = "drawable://"+R.drawable.bg2;
                break;
            case 11:
                uri = "drawable://"+R.drawable.bg3;
                break;
            case 12:
                uri = "drawable://"+R.drawable.bg4;
                break;
            case 13:
                uri = "drawable://"+R.drawable.bg5;
                break;
            case 14:
                uri = "drawable://"+R.drawable.bg6;
                break;
            case 15:
                uri = "drawable://"+R.drawable.bg7;
                break;
            case 16:
                uri = "drawable://"+R.drawable.bg8;
                break;
        }

        return uri;
    }

    /**
     * Wires each control to AppSettings and sets its starting position from the stored value. A
     * spinner's listener also fires for its initial setSelection, so each listener must tolerate
     * writing back the value it was just given.
     */
    private void setupViews(){

        MaterialIconView goBackMI = (MaterialIconView)findViewById(R.id.btnGoBack);
        goBackMI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Style and background mode live only in fields while the screen is open; they are
                // stored first so the check below reads the new style.
                AppSettings.getInstance(NewSettingActivity.this).setBackground(backgroundMode);
                AppSettings.getInstance(NewSettingActivity.this).setNewStyleSetting(style);
                // if settings unchanged, just close this screen
                if (!settingsChanged && initialBlurLevel == settings.getBlurLevel()
                        && (initialStyle == settings.getNewStyleSetting()) && (initialAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyleSetting() != 1)) {
                    // Reached only if nothing flagged a change, blur level and style match their
                    // start values, and the auto-playlist flag is unchanged or the style is not
                    // classical. Example: start style 1, user picks modern, stored style becomes
                    // 2, 2 differs from 1, so the else branch restarts.
                    finish();
                    overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                } else {
                    // reload the application for new changes to take place.

                    appState.defaultArt = null;

                    // start splash activity
                    Intent intent = new Intent(NewSettingActivity.this, SplashActivity.class);
                    // These flags clear the existing task, so the old activities are removed and
                    // the app starts again from SplashActivity with the new settings.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    // finish activity
                    finish();
                }
            }
        });
        // Captured before the auto-playlist spinner's listener can write the setting, so the exit
        // check compares against the value the screen opened with.
        initialAutoPlaylist = settings.isShowAutoPlaylist();

        // Position 0 is classical (style 1) and position 1 modern (style 2).
        String[] styles = new String[]{getString(R.string.classical), getString(R.string.modern)};
        Spinner spinnerStyle = (Spinner)findViewById(R.id.spinnerStyle);
        ArrayAdapter<String> spinnerStyleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, styles);
        spinnerStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerStyle.setAdapter(spinnerStyleAdapter);
        spinnerStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Only updates the field and the visibility of the classical-only settings; break
                // and return both just leave the method. On the initial setSelection the style
                // already matches, so case 0 changes nothing, while case 1 still hides the layout.
                switch (position) {
                    case 0:
                        if (style != 1) {
                            style = 1;
                            if (classicalSettingLayout != null) {
                                classicalSettingLayout.setVisibility(View.VISIBLE);
                                break;
                            }
                        }
                        return;
                    case 1:
                        if (style != 2) {
                            style = 2;
                        }
                        if (classicalSettingLayout != null) {
                            classicalSettingLayout.setVisibility(View.GONE);
                            break;
                        }
                        return;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // A stored style of 1 or 2 becomes position 0 or 1.
        spinnerStyle.setSelection(settings.getNewStyleSetting()-1);

        // The position, not the hex string, is what gets saved as the theme setting.
        String[] items = new String[]{"#ff6f69", "#2704E9", "#00DEB0", "#808000", "#70E904", "#BE09F7","#BE09F7","#2af8cd"};
        Spinner spinnerAccentColor = (Spinner) findViewById(R.id.spinnerAccentColor);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerAccentColor.setAdapter(adapter);
        spinnerAccentColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // This also runs for the initial setSelection, which changes nothing.
                settingsChanged |= position != settings.getThemeSetting();
                // Saved immediately, unlike the style, which waits for exit.
                AppSettings.getInstance(NewSettingActivity.this).setThemeSetting(position);

                // update background color of the selected item
                int actionBarColor = AppUtils.getAccentColor(NewSettingActivity.this);

                // Child 0 is the view showing the current selection; it is recoloured with the
                // accent looked up after the new index was saved. It can be null before the
                // spinner has been laid out.
                if (adapterView.getChildAt(0) != null) {
                    adapterView.getChildAt(0).setBackgroundColor(actionBarColor);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spinnerAccentColor.setSelection(AppSettings.getInstance(NewSettingActivity.this).getThemeSetting());


        // Assigned after the style spinner's listener is attached; that listener's null checks
        // cover the gap, and the style check below sets its starting visibility.
        classicalSettingLayout = (LinearLayout)findViewById(R.id.layoutSpClassicalSetting);
        startScreenButton = (Button)findViewById(R.id.btnEditStartScreen);
        startScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flagged unconditionally, because whatever the tab editor changes is not compared
                // anywhere in this screen.
                settingsChanged = true;
                startActivity(new Intent(NewSettingActivity.this, EditTabViewActivity.class));
            }
        });



        Spinner spinnerNowPlayingStyle = (Spinner)findViewById(R.id.spinnerNowPlayingStyle);
        String[] nowPlayingStyles = new String[]{getString(R.string.circle_image), getString(R.string.square_image)};
        ArrayAdapter<String> spinnerNowPlayingStyleAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, nowPlayingStyles);
        spinnerNowPlayingStyleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerNowPlayingStyle.setAdapter(spinnerNowPlayingStyleAdapter);
        spinnerNowPlayingStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                // Saved as the position (0 circle, 1 square) and not counted as a change, so on
                // its own it never triggers a restart.
                settings.setClassicalNowPlayingStyle(position);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        spinnerNowPlayingStyle.setSelection(settings.getClassicalNowPlayingStyle());

        // Modern style hides the classical-only settings from the start.
        if(style == 2){
            classicalSettingLayout.setVisibility(View.GONE);
        }

        String [] equalizerStyleArray = new String[]{"ET "+getString(R.string.equalizer),getString(R.string.System_Equalizer)};
        Spinner spinnerEqualizer = (Spinner)findViewById(R.id.spinnerEqualizer);
        ArrayAdapter<String> equalizerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, equalizerStyleArray);

        spinnerEqualizer.setAdapter(equalizerArrayAdapter);
        spinnerEqualizer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 selects the app's own equalizer and 1 the system one; the
                // setSelection below maps the stored flag back the same way.
                switch (position){
                    case 0:
                        settings.setSystemEqualizer(false);
                        break;
                    case 1:
                        settings.setSystemEqualizer(true);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinnerEqualizer.setSelection(settings.isSystemEqualizer()?1:0);



        Button btn_etBg = (Button) findViewById(R.id.btnETbg);
        btn_etBg.setText("ET "+getString(R.string.background));
        btn_etBg.setOnClickListener(this::openBackgroundSelect);

        Button btn_libBg = (Button) findViewById(R.id.btnLibraryBg);
        btn_libBg.setOnClickListener(this::pickImage);



        // One adapter serves the three enable/disable spinners below, so in each of them position
        // 0 means enabled and 1 disabled, and setSelection maps true to 0.
        String[] enableDisableArray = new String[]{getString(R.string.enable),getString(R.string.disable)};
        Spinner spinnerScreenLock = (Spinner)findViewById(R.id.spinnerScreenLock);
        ArrayAdapter <String>spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, enableDisableArray);

        spinnerScreenLock.setAdapter(spinnerAdapter);
        spinnerScreenLock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        settings.setAlbumScreenLock(true);
                        // Also applied to the player right away, not only stored.
                        MusicPlayer.setLockScreenEnabled(true);
                        break;
                    case 1:
                        settings.setAlbumScreenLock(false);
                        MusicPlayer.setLockScreenEnabled(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerScreenLock.setSelection(settings.isAlbumScreenLock() ? 0:1);

        Spinner spinnerShowAutoPlaylist = (Spinner)findViewById(R.id.spinnerShowAutoPlaylist);

        spinnerShowAutoPlaylist.setAdapter(spinnerAdapter);
        spinnerShowAutoPlaylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        // Counted at exit only through initialAutoPlaylist, and only while the
                        // style is classical.
                        settings.setShowAutoPlaylist(true);
                        break;
                    case 1:
                        settings.setShowAutoPlaylist(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerShowAutoPlaylist.setSelection(settings.isShowAutoPlaylist() ? 0:1);

        Spinner spinnerUseAlbumArt = (Spinner)findViewById(R.id.spinnerUseAlbumArt);

        spinnerUseAlbumArt.setAdapter(spinnerAdapter);
        spinnerUseAlbumArt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position){
                    case 0:
                        // Stored only; this setting is not part of the exit check.
                        settings.setUseAlbumCoverBg(true);
                        break;
                    case 1:
                        settings.setUseAlbumCoverBg(false);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerUseAlbumArt.setSelection(settings.isUseAlbumCoverBg() ? 0:1);

        initialBlurLevel = settings.getBlurLevel();
        blurSeekBar = (SeekBar) findViewById(R.id.seekbar_blurlevel);
        // The bar shows level minus 6, so a stored level of 10 puts the thumb at 4 and the
        // listener adds 6 back. Progress is set before the listener is attached, so this writes
        // nothing.
        blurSeekBar.setProgress(initialBlurLevel-6);
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for every progress step, including each step of a drag, and each step
                // starts a fresh load.
                settings.setBlurLevel(i+6);
                // Built-in backgrounds, or mode 17 without a stored gallery image, reload from
                // defaultArtUri; a library image is decoded again from its stored path.
                if(backgroundMode != 17 || settings.getGalleryImage().equals("")) {
                    loadBackground();
                } else{

                    backgroundPath = settings.getGalleryImage();

                    new BackgroundBlurTask().execute("");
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: start values and style are read before setupViews, which hides the
        // classical layout when style is 2, and rootScroll is found before any background is
        // applied to it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_setting);

        settings = AppSettings.getInstance(this);

        initialStyle = settings.getNewStyleSetting();
        backgroundMode = settings.getBackground();
        style = initialStyle;

        rootScroll = (ScrollView)findViewById(R.id.activity_new_setting);

        // A blurred drawable already cached in PlayerState is reused as is; otherwise the image at
        // defaultArtUri is loaded and blurred.
        if (PlayerState.getInstance().defaultArt != null) {
            rootScroll.setBackground(PlayerState.getInstance().defaultArt);
        } else {
            // load background
            loadBackground();
        }

        setupViews();

    }

    @Override
    public void onResume() {
        super.onResume();

        // A difference here means the stored background changed while this screen was paused, such
        // as in BackgroundSelectActivity. It is flagged as a change, and its URI becomes the
        // shared defaultArtUri before reloading.
        if(!skipNextResume && backgroundMode != settings.getBackground()){

            backgroundMode = settings.getBackground();
            settingsChanged = true;
            PlayerState.getInstance().defaultArtUri = getBackgroundUri(settings.getBackground());
            loadBackground();

        }

        // Cleared after every resume, so only the first resume after creation or after a picker
        // result is skipped.
        skipNextResume = false;
    }

    /**
     * Loads defaultArtUri through the Universal Image Loader singleton. The options name
     * gradientbg1 as the image for a failure, and the failure callback itself does nothing.
     */
    private void loadBackground() {

        // UIL
        ImageLoader.getInstance().loadImage(PlayerState.getInstance().defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
            // The loaded bitmap is blurred asynchronously for this screen and also kept unblurred
            // in PlayerState.artBitmap.
            @Override
            public void onLoadingComplete(String s, View view, android.graphics.Bitmap bitmap) {

                // set background
                applyBlurredBackground(bitmap);

                // store bitmap
                PlayerState.getInstance().artBitmap = bitmap;
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // unimplemented
            }
        });

    }

    /**
     * Blurs one bitmap on a worker thread and sets the result as the screen background on the UI
     * thread; any exception yields null and leaves the background as it was.
     */
    private class BackgroundDrawableTask extends AsyncTask<Bitmap, Integer, Drawable> {
        protected Drawable blurInBackground(Bitmap... bitmaps) {

            // blur the bitmap
            Drawable drawable;
            try {
                // Only the first bitmap is used, and the last argument is the fixed value 6.
                drawable = BitmapUtils.blurBitmap(bitmaps[0], NewSettingActivity.this, 6);

            } catch (Exception e) {
                e.printStackTrace();
                drawable = null;
            }

            return drawable;
        }

        protected void onBackgroundLoaded(Drawable drawable) {
            // use it as the screen background
            if (drawable != null) {

                // Only the first successful blur is cached for other screens; later ones change
                // this screen but leave the cache alone until it is cleared on exit.
                if (PlayerState.getInstance().defaultArt == null)
                    PlayerState.getInstance().defaultArt = drawable;

                rootScroll.setBackground(drawable);
            }
        }

        @Override
        protected Drawable doInBackground(Bitmap... bitmaps) {
            return blurInBackground(bitmaps);
        }

        /**
         * AsyncTask runs this on the UI thread, which is why the view can be touched from here.
         */
        protected void onPostExecute(Drawable drawable) {
            onBackgroundLoaded(drawable);
        }
    }
    /**
     * The argument is the unblurred bitmap, and the task does the blurring; the parameter shadows
     * the field of the same name.
     */
    public void applyBlurredBackground(Bitmap blurredBitmap) {
        new BackgroundDrawableTask().execute(blurredBitmap);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this before onResume, so the flag makes that onResume skip its
        // comparison and leave the picked image in place.
        skipNextResume = true;

        if (resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {

                    Uri contentURI = data.getData();
                    String path = null;

                    // Before KitKat the content URI is resolved by querying the MediaStore DATA
                    // column; from KitKat on, UriUtils.getPath does it. If the query returns no
                    // cursor, path stays null.
                    if (!AppUtils.isAtLeastKitKat()) {

                        String[] filePathColumn = { Images.Media.DATA };

                        Cursor cursor = getContentResolver().query(data.getData(), filePathColumn,
                                null, null, null);
                        if (cursor != null) {
                            // Only the first row is read.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            path = cursor.getString(columnIndex);
                            cursor.close();
                        }
                    } else {
                        path = UriUtils.getPath(this, contentURI);
                    }

                    // store new background path
                    settings.setGalleryImage(path);
                    // The path is stored even when null, and the blur task then skips decoding.
                    backgroundPath = path;

                    // new blur task
                    new BackgroundBlurTask2().execute("");

                    // Mode 17 lies outside the 1–16 built-in backgrounds and marks a library
                    // image; a new pick restarts the app on exit.
                    backgroundMode = 17;
                    // Flagged so that leaving the screen restarts the app; the stored mode is
                    // updated as well, so onResume finds no difference.
                    settingsChanged = true;
                    settings.setBackground(backgroundMode);
                }

            }
        }
    }

    /**
     * Passed to the bitmap decoder on each load.
     */
    private float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /**
     * Decodes backgroundPath on a worker thread into the shared blurredBitmap and hands it to
     * applyBlurredBackground on the UI thread; started after a gallery pick. AsyncTask makes the
     * field written in doInBackground visible in onPostExecute, and the returned "Executed" string
     * is ignored.
     */
    private class BackgroundBlurTask2 extends AsyncTask<String, Integer, String> {
        protected String loadBlurInBackground(String... strings) {

            // load blurred background
            if (backgroundPath != null)
                blurredBitmap = BitmapLoader.decodeSampledBitmap(backgroundPath, getDensity(), 300);

            return "Executed";
        }

        protected void applyLoadedBlur(String blurLoadString) {
            // If backgroundPath was null, the field still holds any earlier bitmap, and that
            // bitmap is applied again.
            if (blurredBitmap != null) {
                applyBlurredBackground(blurredBitmap);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadBlurInBackground(strings);
        }

        protected void onPostExecute(String s) {
            applyLoadedBlur(s);
        }
    }

    /**
     * Same steps as BackgroundBlurTask2, started from the blur seek bar when a library image is
     * the background.
     */
    private class BackgroundBlurTask extends AsyncTask<String, Integer, String> {
        protected String loadBlurInBackground(String... strings) {

            // load blurred background
            if (backgroundPath != null)
                blurredBitmap = BitmapLoader.decodeSampledBitmap(backgroundPath, getDensity(), 300);

            return "Executed";
        }

        protected void applyLoadedBlur(String blurLoadString) {
            if (blurredBitmap != null) {
                applyBlurredBackground(blurredBitmap);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            return loadBlurInBackground(strings);
        }

        protected void onPostExecute(String s) {
            applyLoadedBlur(s);
        }
    }

    @Override
    public void onBackPressed() {

        // Same exit check as the on-screen back button, stored first so the style comparison sees
        // the new value; the unchanged case uses default back handling without the slide
        // animation.
        AppSettings.getInstance(this).setBackground(backgroundMode);
        AppSettings.getInstance(this).setNewStyleSetting(style);
        // if settings unchanged, call super.onBackPressed()
        if (!settingsChanged && initialBlurLevel == settings.getBlurLevel()
                && (initialStyle == settings.getNewStyleSetting()) && (initialAutoPlaylist == settings.isShowAutoPlaylist() || settings.getNewStyleSetting() != 1)) {

            super.onBackPressed();
        } else {
            // reload the application for new changes to take place.

            appState.defaultArt = null;
            // start splash activity
            Intent intent = new Intent(this, SplashActivity.class);
            // Clearing the task restarts the app from SplashActivity with the new settings, after
            // appState.defaultArt was cleared above.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

            // finish activity
            finish();
        }
    }
}

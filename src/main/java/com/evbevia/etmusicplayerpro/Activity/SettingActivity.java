/*
 * Settings screen that edits the player style, the background theme, the auto-playlist,
 * lock-screen and system-equalizer options kept in AppSettings. onCreate snapshots the stored
 * style and background, then initListeners wires the checkboxes, shows a blurred background and
 * calls bindViews. bindViews reads the stored selections last, so the indicators match them.
 * Checkbox changes are written at once, but style and background choices stay in selectedMode and
 * selectedTheme until the user leaves by the back arrow or the back key. On leaving, the written
 * values are compared with the snapshot, and the screen either simply finishes or restarts the app
 * through SplashActivity so the new look is rebuilt.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;

import net.steamcrafted.materialiconlib.MaterialIconView;

//设置
public class SettingActivity extends BaseActivity {

	MaterialIconView goBackButton;

	CheckBox playlistCheckBox;

	CheckBox lockScreenCheckBox;

	CheckBox equalizerCheckBox;

	AppSettings preferences;

	TextView theme1Text;

	TextView theme2Text;

	TextView theme3Text;

	TextView theme4Text;

	TextView check1Text;

	TextView check2Text;

	TextView check3Text;

	TextView check4Text;

	TextView classicalButton;

	TextView modernButton;

	TextView classicalIndicator;

	TextView modernIndicator;

	/**
	 * Player style chosen on this screen: 1 pairs with classicalIndicator and 2 with
	 * modernIndicator. bindViews overwrites it from AppSettings at its end.
	 */
	int selectedMode = 1;

	/**
	 * Background theme chosen here, 1 to 4 from the four theme views. It also decides whether
	 * loadBackground runs, so clicking the theme that is already selected doesn't reload the
	 * image.
	 */
	int selectedTheme = 1; //选择主题,默认1

	/**
	 * Holds getNewStyleSetting as read in onCreate, before any change. Leaving the screen compares
	 * against it to detect a style change.
	 */
	int savedModeIndex;

	/**
	 * Holds getBackground as read in onCreate. Leaving the screen compares against it to detect a
	 * background change.
	 */
	int savedThemeIndex;

	/**
	 * Auto-playlist flag as it was before the checkbox listener could change it.
	 */
	boolean savedPlaylistFlag;

	ScrollView settingsScrollView;

	/**
	 * Shows exactly one of the two style indicators. A mode other than 1 or 2 leaves both as they
	 * are.
	 */
	private void updateModeIndicator(int modeIndex) {
		switch (modeIndex) //选择播放器样式
		{
		case 1:
			classicalIndicator.setVisibility(View.VISIBLE);
			modernIndicator.setVisibility(View.GONE);
			break;
		case 2:
			classicalIndicator.setVisibility(View.GONE);
			modernIndicator.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Shows the check mark of the chosen theme and hides the other three. Values outside 1 to 4,
	 * such as the stored gallery background 17, leave all four as the layout set them.
	 */
	private void updateThemeIndicator(int themeIndex) {
		switch (themeIndex) //选择主题
		{
		case 1:
			check1Text.setVisibility(View.VISIBLE);
			check2Text.setVisibility(View.GONE);
			check3Text.setVisibility(View.GONE);
			check4Text.setVisibility(View.GONE);
			break;
		case 2:
			check1Text.setVisibility(View.GONE);
            check2Text.setVisibility(View.VISIBLE);
            check3Text.setVisibility(View.GONE);
            check4Text.setVisibility(View.GONE);
			break;
		case 3:
			check1Text.setVisibility(View.GONE);
            check2Text.setVisibility(View.GONE);
            check3Text.setVisibility(View.VISIBLE);
            check4Text.setVisibility(View.GONE);
			break;
		case 4:
			check1Text.setVisibility(View.GONE);
            check2Text.setVisibility(View.GONE);
            check3Text.setVisibility(View.GONE);
            check4Text.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Needs preferences already set by onCreate. Wires the back arrow and the three checkboxes,
	 * sets the screen background, then hands over to bindViews.
	 */
	private void initListeners()
	{
		goBackButton = (MaterialIconView) this.findViewById(R.id.btnGoBack);
		goBackButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Persists the pending choices first, so the checks below read the new values back
				// through preferences.
				AppSettings.getInstance(SettingActivity.this)
				.setBackground(selectedTheme);
				AppSettings.getInstance(SettingActivity.this)
				.setNewStyleSetting(selectedMode);

				// Plain finish only when style and background both match the snapshot and either
				// the playlist flag is unchanged or the style isn't 1. Example: opened with style
				// 1 and background 2, the user picks theme 3; the background differs, so the app
				// restarts. With style 2 and only the playlist box toggled, the screen just
				// finishes.
				if (!(savedModeIndex != preferences.getNewStyleSetting() || savedThemeIndex != preferences.getBackground()))
				{
					if (savedPlaylistFlag == preferences.isShowAutoPlaylist() || preferences.getNewStyleSetting() != 1)
					{
						finish();
						overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
						return;
					}
				}
				// Restart path: clearing the cached drawable makes SplashActivity rebuild it. The
				// flags clear the task, so no older screen keeps the old look.
				appState.defaultArt = null;
				Intent goback = new Intent(SettingActivity.this, SplashActivity.class);
				goback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(goback);
				finish();
			}
		});

		// Snapshot taken before the listener is attached, so a later toggle can be told apart from
		// the value on entry.
		savedPlaylistFlag = preferences.isShowAutoPlaylist();
		playlistCheckBox = (CheckBox) findViewById(R.id.checkbox_allow_show_playlist);
		playlistCheckBox.setChecked(preferences.isShowAutoPlaylist());
		playlistCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			//显示自动播放列表
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				// Written at once, but it only forces a restart on exit when the style is 1.
				SettingActivity.this.preferences
				.setShowAutoPlaylist(isChecked);
			}
		});

		lockScreenCheckBox = (CheckBox) findViewById(R.id.checkbox_allow_setlockscreen);
		lockScreenCheckBox.setChecked(preferences.isAlbumScreenLock());
		lockScreenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked)
			{
				SettingActivity.this.preferences.setAlbumScreenLock(isChecked);
				// Also pushes the change to the player straight away, not only to stored settings.
				MusicPlayer.setLockScreenEnabled(isChecked);
			}
		});

		equalizerCheckBox = (CheckBox) findViewById(R.id.checkbox_allow_systeam_equalizer);
		equalizerCheckBox.setChecked(preferences.isSystemEqualizer());
		equalizerCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						SettingActivity.this.preferences
								.setSystemEqualizer(isChecked);
						// Turning the system equalizer on clears the equalizer flag. Turning it
						// off doesn't set that flag back.
						if (isChecked) {
							SettingActivity.this.preferences.setEqualizer(false);
						}
					}
				});


		settingsScrollView = (ScrollView) this.findViewById(R.id.activity_setting);

		// Reuses the blurred drawable cached in PlayerState when there is one. Otherwise it loads
		// and blurs the image at defaultArtUri.
		if (PlayerState.getInstance().defaultArt != null)
		{
			settingsScrollView.setBackground(PlayerState.getInstance().defaultArt);
		}
		else
		{
			loadBackground();
		}

		bindViews();
	}

	/**
	 * Finds the style and theme views and attaches their click handlers. Then it loads the stored
	 * style and background into selectedMode and selectedTheme and refreshes both indicators. That
	 * read comes last, so the handlers compare against the stored choice.
	 */
	private void bindViews() 
	{
		classicalIndicator = (TextView) findViewById(R.id.chooseClassical);
		modernIndicator = (TextView) findViewById(R.id.choosemorden);

		classicalButton = (TextView) findViewById(R.id.txtclassical);
		classicalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedMode != 1)
				{
					selectedMode = 1;
					updateModeIndicator(selectedMode);
				}
			}
		});

		modernButton = (TextView) findViewById(R.id.txtmodern);
		modernButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedMode != 2)
				{
					selectedMode = 2;
					updateModeIndicator(selectedMode);
				}
			}
		});

		check1Text = (TextView) findViewById(R.id.txtcheck1);
		check2Text = (TextView) findViewById(R.id.txtcheck2);
		check3Text = (TextView) findViewById(R.id.txtcheck3);
		check4Text = (TextView) findViewById(R.id.txtcheck4);

		theme1Text = (TextView) findViewById(R.id.txttheme1);    //theme1
		theme1Text.setText(getString(R.string.background) +  " " + String.valueOf(1));
		theme1Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a real change swaps defaultArtUri and reloads. The selection and its
				// indicator are set either way, and the other three themes follow the same
				// pattern.
				if (selectedTheme != 1)
				{
					PlayerState.getInstance().defaultArtUri = "drawable://" + R.drawable.bg1;
					loadBackground();
				}
				selectedTheme = 1;
				updateThemeIndicator(selectedTheme);
			}
		});

		theme2Text = (TextView) findViewById(R.id.txttheme2);  //theme2
		theme2Text.setText(getString(R.string.background) + " " +  String.valueOf(2));
		theme2Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedTheme != 2)
				{
					PlayerState.getInstance().defaultArtUri = "drawable://" + R.drawable.f1;
					loadBackground();
				}
				selectedTheme = 2;
				updateThemeIndicator(selectedTheme);
			}
		});

		theme3Text = (TextView) findViewById(R.id.txttheme3);      //theme3
		theme3Text.setText(getString(R.string.background) +  " " + String.valueOf(3));
		theme3Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedTheme != 3)
				{
					PlayerState.getInstance().defaultArtUri = "drawable://" + R.drawable.f2;
					loadBackground();
				}
				selectedTheme = 3;
				updateThemeIndicator(selectedTheme);
			}
		});

		theme4Text = (TextView) findViewById(R.id.txttheme4);
		theme4Text.setText(getString(R.string.background) + " " +String.valueOf(4));
		theme4Text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedTheme != 4)
				{
					PlayerState.getInstance().defaultArtUri = "drawable://" + R.drawable.f3;
					loadBackground();
				}
				selectedTheme = 4;
				updateThemeIndicator(selectedTheme);

			}
		});

		selectedMode = AppSettings.getInstance(this).getNewStyleSetting();
		selectedTheme = AppSettings.getInstance(this).getBackground();

		updateThemeIndicator(selectedTheme);
		updateModeIndicator(selectedMode);
	}
	
	/**
	 * Passes defaultArtUri and an options object built with R.drawable.gradientbg1 to ImageLoader.getInstance().loadImage.
	 * The Bitmap callback starts the blur task and keeps the unblurred bitmap in
	 * PlayerState.artBitmap. The callback taking FailReason leaves the current background.
	 */
	private void loadBackground()//执行后台任务
	{
		ImageLoader.getInstance().loadImage(PlayerState.getInstance().defaultArtUri, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener()
				{
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						applyBackground(loadedImage);
						PlayerState.getInstance().artBitmap = loadedImage;
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}
				});
	}

	/**
	 * Blurs a bitmap on a worker thread, then sets the result as this screen's background on the
	 * main thread.
	 */
	private class BackgroundLoadTask extends AsyncTask<Bitmap, Void, Drawable>
	{
		protected Drawable blurInBackground(Bitmap... artwork)//后台背景绘制
		{
			Drawable newDrawable = null;
			try
			{
				// Any exception from the blur is printed and yields null, which
				// onBackgroundDecoded ignores.
				newDrawable = BitmapUtils.blurBitmap(artwork[0], SettingActivity.this, 6);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return newDrawable;
		}

		protected void onBackgroundDecoded(Drawable newDrawable)
		{
			if (newDrawable != null)
			{
				// Only fills an empty cache, so the first blur stays the shared defaultArt. A
				// theme switch here shows a new background without replacing the cached one.
				if (PlayerState.getInstance().defaultArt == null)
				{
					PlayerState.getInstance().defaultArt = newDrawable;
				}

				settingsScrollView.setBackground(newDrawable);

			}
		}

		@Override
		protected Drawable doInBackground(Bitmap... params)
		{
			return blurInBackground(params);
		}

		@Override
		protected void onPostExecute(Drawable result)
		{
			onBackgroundDecoded(result);
		}
	}

	public void applyBackground(Bitmap artwork)//应用背景
	{
		new BackgroundLoadTask().execute(artwork);
	}
	
	/**
	 * Same exit logic as the back arrow, but the plain path goes through
	 * BaseActivity.onBackPressed, which adds the slide-down transition.
	 */
	@Override
    public void onBackPressed() 
	{
		AppSettings.getInstance(SettingActivity.this).setBackground(selectedTheme);
		AppSettings.getInstance(SettingActivity.this).setNewStyleSetting(selectedMode);
		
		if(savedModeIndex == preferences.getNewStyleSetting() && savedThemeIndex == preferences.getBackground()
				&& (savedPlaylistFlag == preferences.isShowAutoPlaylist() || preferences.getNewStyleSetting() != 1))
		{
			super.onBackPressed();
		}
		else
		{
			appState.defaultArt = null;
			
				Intent goback = new Intent(this,
						SplashActivity.class);
				goback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(goback);	
				
			finish();
		}
    }

	
	/**
	 * The snapshot is read before initListeners, so it reflects the settings as they were on
	 * entry.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		preferences = AppSettings.getInstance(this); 
		savedModeIndex = preferences.getNewStyleSetting(); 
		savedThemeIndex = preferences.getBackground();
		initListeners();
	}
}

/*
 * Launch screen that picks the stored background image, blurs it into the shared
 * PlayerState.defaultArt and then opens the next screen. onCreate maps the stored background to a
 * drawable URI. Background 17 first tries the gallery path on a worker thread and falls back to
 * that URI if it gets no bitmap. Every path ends, after splashDelayMs, by starting MainActivity
 * when the style setting is 1 or NowPlayingActivity otherwise, even when loading or blurring
 * fails.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.utils.BitmapUtils;

public class SplashActivity extends AppCompatActivity {
	/**
	 * Delay in milliseconds before the next screen opens. It counts from when the background is
	 * ready or its load has failed.
	 */
	private final int splashDelayMs = 1000;

	String backgroundPath;
	Bitmap backgroundBitmap;
	int themeIndex;

	/**
	 * Clamps position to 1..16 and returns a fixed drawable URI for it, so the initial
	 * defaultArtUri value is always overwritten. Example: 17 clamps to 16, so the gallery
	 * background falls back to the case-16 image.
	 */
	private String themeUri(int position)//主题资源图片的uri
	{
		if (position < 1)
		{
			position = 1;
		} else if (position > 16) {
			position = 16;
		}
		String uri = PlayerState.getInstance().defaultArtUri;
		switch (position) {
		case 1:
			uri = "drawable://" + R.drawable.bg1;
			break;
		case 2:
			uri = "drawable://" + R.drawable.f1;
			break;
		case 3:
			uri = "drawable://" + R.drawable.f2;
			break;
		case 4:
			uri = "drawable://" + R.drawable.f3;
			break;
		case 5:
			uri = "drawable://" + R.drawable.f4;
			break;
		case 6:
			uri = "drawable://" + R.drawable.f5;
			break;
		case 7:
			uri = "drawable://" + R.drawable.f6;
			break;

		case 8:
			uri = "drawable://" + R.drawable.f7;
			break;
		case 9:
			uri = "drawable://" + R.drawable.f8;
			break;

		case 10:
			uri = "drawable://" + R.drawable.bg2;
			break;
		case 11:
			uri = "drawable://" + R.drawable.bg3;
			break;
		case 12:
			uri = "drawable://" + R.drawable.bg4;
			break;
		case 13:
			uri = "drawable://" + R.drawable.bg5;
			break;
		case 14:
			uri = "drawable://" + R.drawable.bg6;
			break;

		case 15:
			uri = "drawable://" + R.drawable.bg7;
			break;
		case 16:
			uri = "drawable://" + R.drawable.bg8;
			break;
		}
		return uri;

	}

	/**
	 * Display density truncated to an int. Example: 2.75 gives 2, so the small art bitmap is 180
	 * by 180 pixels.
	 */
	private int getDensityScale() {
		return (int) (getResources().getDisplayMetrics().density);
	}

	/**
	 * Loads defaultArtUri through ImageLoader.getInstance().loadImage with options built from R.drawable.gradientbg1 and
	 * Bitmap.Config.RGB_565. On success it stores the full bitmap and a copy of 90 times
	 * getDensityScale() pixels square, then hands over to the blur task, which navigates later. On
	 * failure it navigates directly after the delay.
	 */
	private void loadSplashBackground() {
		ImageLoader.getInstance().loadImage(
				PlayerState.getInstance().defaultArtUri,
				new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1)
						.bitmapConfig(Bitmap.Config.RGB_565).build(), new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						applyBackground(loadedImage);
						PlayerState.getInstance().artBitmap = loadedImage;
						PlayerState.getInstance().artBitmapSmall = Bitmap
								.createScaledBitmap(loadedImage,
										getDensityScale() * 90,
										getDensityScale() * 90, false);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Intent mainIntent;
								if (AppSettings.getInstance(SplashActivity.this)
										.getNewStyleSetting() == 1) {
									mainIntent = new Intent(SplashActivity.this,
											MainActivity.class);
								} else {
									mainIntent = new Intent(SplashActivity.this,
											NowPlayingActivity.class);
								}
								mainIntent
										.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(mainIntent);
								SplashActivity.this.finish();
							}
						}, splashDelayMs);
					}
				});

	}

	/**
	 * Decodes the gallery image at backgroundPath on a worker thread. Its String result is unused.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ImageLoadTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... uri) {
			// Skips decoding when no path is stored or, from Marshmallow on, storage read
			// permission is missing. backgroundBitmap then stays null and the theme URI is used
			// instead.
			if (backgroundPath != null
					&& (!AppUtils.isAtLeastMarshmallow() || PermissionHelper
							.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))) {
				backgroundBitmap = BitmapLoader.decodeSampledBitmap(backgroundPath,
						getDensityScale(), 200);
			}
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			if (backgroundBitmap != null) {
				applyBackground(backgroundBitmap);
				PlayerState.getInstance().artBitmap = backgroundBitmap;
				PlayerState.getInstance().artBitmapSmall = Bitmap
						.createScaledBitmap(backgroundBitmap,
								getDensityScale() * 90, getDensityScale() * 90,
								false);
			} else {
				// Fallback that still ends in navigation, using the clamped theme URI set in
				// onCreate.
				loadSplashBackground();
			}
		}
	}

	/**
	 * Blurs the chosen bitmap, caches it, then schedules navigation from the main thread.
	 */
	@SuppressLint("StaticFieldLeak")
	private class SplashBackgroundTask extends AsyncTask<Bitmap, Void, Drawable> {
		protected Drawable blurInBackground(Bitmap... image) {
			Drawable newDrawable = null;
			try {
				newDrawable = BitmapUtils.blurBitmap(image[0],
						SplashActivity.this, 6);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return newDrawable;
		}

		protected void onBackgroundDecoded(Drawable drawable) {
			if (drawable != null) {
				// A gallery background (17) always replaces the cached drawable. Other backgrounds
				// fill the cache only when it is empty.
				if (PlayerState.getInstance().defaultArt == null
						|| AppSettings.getInstance(SplashActivity.this)
								.getBackground() == 17) {
					PlayerState.getInstance().defaultArt = drawable;
				}
			}

			// Delay before opening the next screen.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent mainIntent;

					if (AppSettings.getInstance(SplashActivity.this)
							.getNewStyleSetting() == 1) {
						mainIntent = new Intent(SplashActivity.this,
								MainActivity.class);
					} else {
						mainIntent = new Intent(SplashActivity.this,
								NowPlayingActivity.class);
					}

					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					SplashActivity.this.finish();
				}

			}, splashDelayMs);
		}

		@Override
		protected Drawable doInBackground(Bitmap... params) {
			return blurInBackground(params);
		}

		@Override
		protected void onPostExecute(Drawable result) {
			onBackgroundDecoded(result);
		}
	}

	public void applyBackground(Bitmap image) {
		new SplashBackgroundTask().execute(image);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PermissionHelper.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		// Set on every launch. BaseActivity.onServiceConnected may clear it later.
		PlayerState.getInstance().repeatEnabled = true;
		themeIndex = AppSettings.getInstance(this).getBackground();
		// defaultArtUri is set before either branch, so the gallery path has a fallback URI ready.
		PlayerState.getInstance().defaultArtUri = themeUri(themeIndex);
		if (themeIndex == 17) {
			backgroundPath = AppSettings.getInstance(this).getGalleryImage();
			new ImageLoadTask().execute("");
		} else {
			loadSplashBackground();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}

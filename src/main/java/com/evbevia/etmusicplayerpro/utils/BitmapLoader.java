/*
 * Groups static helpers for images, screen navigation and two small shared-preference stores.
 * decodeSampledBitmap reads a file's bounds first, picks a sample size against a limit, decodes
 * the file, and redraws the result into an RGB_565 copy through copyBitmap. The navigation helpers
 * choose an activity from AppSettings values and start it from the given context. Playlists and
 * folders each live in their own preference file, KEY_PLAYLIST_ADDED and KEY_FOLDER_ADDED, as
 * string pairs. The get methods turn a getAll map into model lists, and the add and remove methods
 * each write one key with apply.
 */
package com.evbevia.etmusicplayerpro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivityClassicalStyle;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingSquareImageStyle;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.model.KeyValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class BitmapLoader {

	public static Bitmap copyBitmap(Bitmap bitmap, Bitmap.Config Config) {
		// The copy has the source's size but the requested config, so drawing the source onto it
		// converts the pixel format; the source bitmap is left untouched.
		Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config);
		Canvas canvas = new Canvas(copy);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return copy;
	}

	/**
	 * Create a Bitmap (preferably scaled), from a given path
	 *
	 * @param path      Path of the file to turn into a Bitmap
	 * @param maxWidth  Factor applied to maxHeight to get the size limit for both sides
	 * @param maxHeight Size limit before the factor is applied
	 * @return Bitmap that was created, or null if the file is missing or the decoding failed
	 */
	public static Bitmap decodeSampledBitmap(String path, float maxWidth, int maxHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final Options options = new Options();
		// This pass only fills outWidth and outHeight without allocating pixels, so the sample
		// size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;

		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = 1;
		// The limit is maxWidth times maxHeight, truncated to int. For example, 1.5 and 400 give
		// 600; a 2400x1800 image then gives 1800/600=3 and 2400/600=4, and the smaller value, 3,
		// is kept, so the image is shrunk less.
		if (options.outHeight > (int) (maxWidth * maxHeight) ||
				options.outWidth > (int) (maxWidth * maxHeight)) {
			final int heightBestSample = Math.round((float) options.outHeight / (float) (int) (maxHeight * maxWidth));
			final int widthBestSample = Math.round((float) options.outWidth / (float) (int) (maxHeight * maxWidth));
			// A side much smaller than the limit can round to 0, as 100/600 does; the decoder
			// treats sample sizes below 1 as 1, so the image is then decoded at full size.
			options.inSampleSize = heightBestSample < widthBestSample ? heightBestSample : widthBestSample;
		}
		options.inJustDecodeBounds = false;
		Bitmap decoded = null;
		File f = new File(path);
		// Existence is checked only before the full decode; the bounds pass above runs on any
		// path.
		if (f.exists()) {
			try {
				decoded = BitmapFactory.decodeFile(path, options);
				// If copyBitmap runs out of memory, decoded still holds the first decode, so that
				// bitmap is returned in its original config.
				if (decoded != null) {
					// Redraw into an RGB_565 copy
					decoded = copyBitmap(decoded, Bitmap.Config.RGB_565);
				}
			} catch (OutOfMemoryError o) {
				o.printStackTrace();
			}
		}

		return decoded;
	}

	/**
	 * The list follows whatever order the map iterates its keys in; each preference key becomes
	 * KeyValue.key and its string becomes value.
	 */
	private static ArrayList<KeyValue> toPlaylistEntries(Map<String, String> map) {

		ArrayList<KeyValue> list = new ArrayList<>();

		for (String key : map.keySet()) {
			KeyValue pair = new KeyValue();
			pair.key = key;
			pair.value = map.get(key);
			list.add(pair);
		}

		return list;
	}

	public static void openNowPlaying(Activity activity) {
		Intent openNowPlaying;
		// With the defaults of 1 and 0, the classical-style now-playing screen is opened.
		if (AppSettings.getInstance(activity).getNewStyleSetting() == 1) {
			if (AppSettings.getInstance(activity).getClassicalNowPlayingStyle() == 0) {
				openNowPlaying = new Intent(activity, NowPlayingActivityClassicalStyle.class);
			} else {
				openNowPlaying = new Intent(activity, NowPlayingSquareImageStyle.class);
			}
		} else {
			openNowPlaying = new Intent(activity, NowPlayingActivity.class);
			// Flags are added only on this older-style branch; the two newer screens start without
			// them.
			openNowPlaying.addFlags(335544320);
		}
		activity.startActivity(openNowPlaying);
		activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_stay_x);
	}

	public static void openArtistDetail(Context viewType) {
		PlayerState.getInstance().repeatDefault = true;
		viewType.startActivity(new Intent(viewType, ArtistDetailActivity.class));
	}

	public static ArrayList<KeyValue> getPlaylists(Context context) {
		Map prefs = getPlaylistPrefs(context);
		return toPlaylistEntries(prefs);
	}

	public static void addFolder(Context context, CheckableItem folder) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("KEY_FOLDER_ADDED", 0).edit();
			// The entry is keyed by folder.value, so adding the same folder again replaces its
			// text instead of creating a duplicate.
			editor.putString(folder.value, folder.text);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addPlaylist(Context context, KeyValue playlist) {
		try {
			// The map is read before this write, so its size and its key check describe the store
			// without the new entry.
			Map prefs = getPlaylistPrefs(context);
			SharedPreferences.Editor editor = context.getSharedPreferences("KEY_PLAYLIST_ADDED", 0).edit();
			editor.putString(playlist.key, playlist.value);
			editor.apply();
			// Drop one stored entry once 2000 were already saved and this key is a new one
			if (prefs.size() >= 2000 && !prefs.containsKey(playlist.key)) {
				// Which entry is dropped depends on the snapshot's key iteration, not on age.
				removePlaylist(context, prefs.keySet().toArray()[0].toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void removePlaylist(Context context, String id) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("KEY_PLAYLIST_ADDED", 0).edit();
			editor.remove(id);
			editor.apply();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Matches on the stored value (the playlist name), not on the key, whereas containsFolder
	 * matches on the folder's key field.
	 */
	public static boolean containsPlaylist(ArrayList<KeyValue> cur, String name) {
		for (KeyValue entry : cur) {
			if (entry.value.equals(name)) {
				return true;
			}
		}
		return false;
	}

	private static ArrayList<CheckableItem> toFolderEntries(Map<String, String> map) {
		ArrayList<CheckableItem> list = new ArrayList<>();

		for (String key : map.keySet()) {
			CheckableItem pair = new CheckableItem();
			pair.value = key;
			// The reverse of addFolder: the preference key goes back into value and the stored
			// string into text.
			pair.text = map.get(key);
			list.add(pair);
		}

		return list;
	}

	public static void openAlbumDetail(Context viewType) {
		viewType.startActivity(new Intent(viewType, AlbumDetailActivity.class));
	}

	public static void removeFolder(Context context, String id) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences("KEY_FOLDER_ADDED", 0).edit();
			editor.remove(id);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean containsFolder(ArrayList<CheckableItem> cur, String id) {
		for (CheckableItem entry : cur) {
			if (entry.value.equals(id)) {
				return true;
			}
		}
		return false;
	}

	public static ArrayList<CheckableItem> getFolders(Context context) {
		Map prefs = getFolderPrefs(context);
		return toFolderEntries(prefs);
	}

	private static Map getPlaylistPrefs(Context context) {
		return context.getSharedPreferences("KEY_PLAYLIST_ADDED", 0).getAll();
	}

	private static Map getFolderPrefs(Context context) {
		return context.getSharedPreferences("KEY_FOLDER_ADDED", 0).getAll();
	}
}

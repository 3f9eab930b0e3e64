/*
 * Keeps the app's saved options and a snapshot of playback state in the default shared
 * preferences, with one typed getter and setter pair per key. getInstance builds a single instance
 * on the application context, and the constructor fills the static prefs field that every method
 * reads. Each setter opens an editor, writes one key and calls apply, so getters see the new value
 * at once while the disk write finishes in the background. A getter never fails on a missing key;
 * it returns its own default instead. Custom equalizer presets are the one compound value:
 * setCustomPreset packs them into a single string and getCustomPreset splits them back out.
 */
package com.evbevia.etmusicplayerpro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.evbevia.etmusicplayerpro.EqualizerPro.EqualizerPreset;

import java.util.ArrayList;

public final class AppSettings {

	/**
	 * Created lazily by getInstance and then kept for the life of the process, so the context
	 * passed to later calls is ignored.
	 */
	private static AppSettings instance;

	/**
	 * Static, so every instance shares it; calling the public constructor again replaces it for
	 * all of them.
	 */
	private static SharedPreferences prefs;

	public AppSettings(final Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static final AppSettings getInstance(final Context context) {
		if (instance == null) {
			// The application context is used so the cached static instance does not hold on to
			// the caller's activity.
			instance = new AppSettings(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Common write path for the three sort-order setters; it does the same single-key write and
	 * apply as the other setters.
	 */
	private void putString(final String key, final String value) {
		final Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
	}

	public int getLaughCount() {
		return prefs.getInt("key_laugh_count", 0);
	}

	public int getBlurLevel() {
		// BitmapUtils.blurBitmap also reads this value and uses it as a decode sample size; the
		// decoder rounds the default 11 down to 8.
		return prefs.getInt("key_blur_level", 11);
	}

	public boolean isEqualizer() {
		// Keys are case-sensitive, so KEY_EQUALIZER and key_equalizer_system are two separate
		// flags.
		return prefs.getBoolean("KEY_EQUALIZER", false);
	}

	public long getAlarmSetting() {
		return prefs.getLong("key_alarm_setting", 0);
	}

	public long getAlarmStartSetting() {
		return prefs.getLong("key_alarm_start_setting", 0);
	}

	public long getPlayingId() {
		// Returns -1 when no track id has been stored yet.
		return prefs.getLong("key_playing_id", -1);
	}

	public long getLastAddedCutoff() {
		return prefs.getLong("last_added_cutoff", 0);
	}

	/**
	 * No range check is made here; any float is stored as given, and getSpeedMusic reads it back
	 * with 1f when unset.
	 */
	public void setSpeedMusic(float speed) {
		final Editor editor = prefs.edit();
		editor.putFloat("key_speed_music", speed);
		editor.apply();
	}

	public void setTrackTagIndex(int index) {
		final Editor editor = prefs.edit();
		editor.putInt("key_index_tracktag", index);
		editor.apply();
	}

	public void setAlarmSetting(long time) {
		final Editor editor = prefs.edit();
		editor.putLong("key_alarm_setting", time);
		editor.apply();
	}

	public void setGalleryImage(String path) {
		final Editor editor = prefs.edit();
		editor.putString("key_gallery_image", path);
		editor.apply();
	}

	/**
	 * Each preset is written as name#value###. Only one trailing character is removed, so A/1 and
	 * B/2 store "A#1###B#2##". An empty or null list removes the stored presets.
	 */
	public void setCustomPreset(final ArrayList<EqualizerPreset> customEq) {
		// A null list and an empty list take the same branch, so clearing the list leaves no key
		// and getCustomPreset then returns an empty list.
		if (customEq != null && customEq.size() != 0) {
			StringBuilder str = new StringBuilder();
			for (EqualizerPreset eq : customEq) {
				str.append(eq.getName()).append("#").append(eq.getBandLevels()).append("###");
			}
			// Removes only one of the three trailing separator characters; the other two are
			// harmless when reading, because split drops trailing empty strings.
			str.deleteCharAt(str.length() - 1);
			final Editor editor = prefs.edit();
			editor.putString("key_customize_preset", str.toString());
			editor.apply();
		} else {
			prefs.edit().remove("key_customize_preset").apply();
		}

	}

	public void setSystemEqualizer(boolean equalizer) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_equalizer_system", equalizer);
		editor.apply();
	}

	public boolean isSystemEqualizer() {
		return prefs.getBoolean("key_equalizer_system", false);
	}

	public void setClassicalNowPlayingStyle(int style) {
		final Editor editor = prefs.edit();
		editor.putInt("key_classical_nowplaying_style", style);
		editor.apply();
	}

	public void setAlarmStartSetting(long time) {
		final Editor editor = prefs.edit();
		editor.putLong("key_alarm_start_setting", time);
		editor.apply();
	}

	public void setPlayingTitle(final String getTitle) {
		final Editor editor = prefs.edit();
		editor.putString("key_playing_title", getTitle);
		editor.apply();
	}

	public void setPlaying(boolean isPlaying) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_playing_state", isPlaying);
		editor.apply();
	}

	public boolean isAlbumNotShown() {
		return prefs.getBoolean("key_album_not_show", false);
	}

	public int getTrackTagIndex() {
		return prefs.getInt("key_index_tracktag", 123456);
	}

	public void setFolderSortOrder(int order) {
		final Editor editor = prefs.edit();
		editor.putInt("folder_sort_order", order);
		editor.apply();
	}

	public void setPlayingId(long order) {
		final Editor editor = prefs.edit();
		editor.putLong("key_playing_id", order);
		editor.apply();
	}

	public void setPlayingArtist(final String getArtist) {
		final Editor editor = prefs.edit();
		editor.putString("key_playing_artist", getArtist);
		editor.apply();
	}

	public void setPaused(boolean paused) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_pause", paused);
		editor.apply();
	}

	public int getClassicalNowPlayingStyle() {
		return prefs.getInt("key_classical_nowplaying_style", 0);

	}

	public void setNewStyleSetting(int NewStyleSetting) {
		final Editor editor = prefs.edit();
		editor.putInt("key_new_style_setting", NewStyleSetting);
		editor.apply();
	}

	public void setArtistSortOrder(final String sortOrder) {
		putString("artist_sort_order", sortOrder);
	}

	public void setUseAlbumCoverBg(boolean style) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_use_album_cover_bg", style);
		editor.apply();
	}

	public void setBackground(int index) {
		final Editor editor = prefs.edit();
		editor.putInt("key_bg", index);
		editor.apply();
	}

	public void setAlbumSortOrder(final String sortOrder) {
		putString("album_sort_order", sortOrder);
	}

	public void setShowAutoPlaylist(boolean showAutoplaylist) {
		final Editor editor = prefs.edit();
		editor.putBoolean("toggle_show_auto_playlist", showAutoplaylist);
		editor.apply();
	}

	public boolean isPlaying() {
		// Reads the flag written by setPlaying; it stays false until the first write.
		return prefs.getBoolean("key_playing_state", false);
	}

	public void setThemeSetting(int theme) {
		final Editor editor = prefs.edit();
		editor.putInt("key_theme_setting", theme);
		editor.apply();
	}

	public void setSongSortOrder(final String sortOrder) {
		putString("song_sort_order", sortOrder);
	}

	public void setAlbumScreenLock(boolean lock) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_album_screen_lock", lock);
		editor.apply();
	}

	public boolean isArtistGrid() {
		return prefs.getBoolean("toggle_artist_grid", false);

	}

	public void setLaughCount(int count) {
		final Editor editor = prefs.edit();
		editor.putInt("key_laugh_count", count);
		editor.apply();
	}

	public void setForceNext(boolean forceNext) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_force_next", forceNext);
		editor.apply();
	}

	public boolean isAlbumGrid() {
		// Unlike the artist toggle, the album grid toggle defaults to true when unset.
		return prefs.getBoolean("toggle_album_grid", true);

	}

	public final String getGalleryImage() {
		return prefs.getString("key_gallery_image", "");
	}

	public void setBlurLevel(int key) {
		final Editor editor = prefs.edit();
		editor.putInt("key_blur_level", key);
		editor.apply();
	}

	public void setEqualizer(boolean equalizer) {
		final Editor editor = prefs.edit();
		editor.putBoolean("KEY_EQUALIZER", equalizer);
		editor.apply();
	}

	public final ArrayList<EqualizerPreset> getCustomPreset() {
		ArrayList<EqualizerPreset> equalizerCustom = new ArrayList<>();
		// Worked example: "A#1###B#2##" splits on ### into "A#1" and "B#2##". Each of these then
		// splits on # into exactly two parts, since trailing empty strings are dropped, which
		// gives presets A/1 and B/2.
		String s = prefs.getString("key_customize_preset", "");
		if (s != null && !s.equals("")) {
			String[] eqs = s.split("###");
			for (int i = 0; i < eqs.length; i++) {
				String[] eq = eqs[i].split("#");
				// A name or band level that contains # splits into more than two parts, and that
				// preset is skipped without any error.
				if (eq.length == 2) {
					equalizerCustom.add(new EqualizerPreset(eq[0], eq[1]));
				}
			}
		}
		return equalizerCustom;
	}

	public final String getPlayingTitle() {
		return prefs.getString("key_playing_title", "");
	}

	public final String getPlayingArtist() {
		return prefs.getString("key_playing_artist", "");
	}

	public final String getArtistSortOrder() {
		return prefs.getString("artist_sort_order", "artist_key");
	}

	public final String getArtistSongSortOrder() {
		return prefs.getString("artist_song_sort_order", "title_key");
	}

	public final String getAlbumSortOrder() {
		return prefs.getString("album_sort_order", "album_key");
	}

	public final String getAlbumSongSortOrder() {
		return prefs.getString("album_song_sort_order", "track, title_key");
	}

	public final String getSongSortOrder() {
		return prefs.getString("song_sort_order", "title_key");
	}

	public boolean isXposedTrackSelector() {
		return prefs.getBoolean("toggle_xposed_trackselector", false);

	}

	public int getFolderSortOrder() {
		return prefs.getInt("folder_sort_order", 1);

	}

	public int getNewStyleSetting() {
		return prefs.getInt("key_new_style_setting", 1);
	}

	public boolean isUseAlbumCoverBg() {
		return prefs.getBoolean("key_use_album_cover_bg", true);
	}

	public int getBackground() {
		return prefs.getInt("key_bg", 1);
	}

	public float getSpeedMusic() {
		return prefs.getFloat("key_speed_music", 1f);
	}

	public int getThemeSetting() {
		return prefs.getInt("key_theme_setting", 2);
	}

	public boolean isShowAutoPlaylist() {
		return prefs.getBoolean("toggle_show_auto_playlist", false);
	}

	public boolean isAlbumScreenLock() {
		return prefs.getBoolean("key_album_screen_lock", false);
	}

	public boolean isForceNext() {
		return prefs.getBoolean("key_force_next", false);
	}

	public void setNowPlayingClosed(boolean closed) {
		final Editor editor = prefs.edit();
		editor.putBoolean("key_nowplaying_closed", closed);
		editor.apply();
	}

	// 1 turns the radial menu's library item into a rate item.
	public int getRadialShortcutMode() {
		return prefs.getInt("key_radial_shortcut_mode", 0);
	}

}

/*
 * Shared base for player screens: it applies the stored theme, binds to the music service through
 * MusicPlayer and relays player broadcasts to PlaybackListener objects. The receiver is created in
 * onCreate, registered in onStart and unregistered in onDestroy, where the service binding is also
 * released. On connect, the static MusicPlayer.service is set. If nothing is current, the whole
 * song library is then queued and played.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevia.etmusicplayerpro.IMusicService;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.listeners.PlaybackListener;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity implements
		ServiceConnection {
	/**
	 * Listeners notified on meta and refresh broadcasts. Null entries are skipped, and the list is
	 * cleared in onDestroy.
	 */
	private final ArrayList<PlaybackListener> listeners = new ArrayList<>();

	/**
	 * Static with a weak reference, so a pending broadcast never keeps a finished activity alive.
	 * It dispatches by action and then always calls onReceiveExtra.
	 */
	private static final class PlaybackReceiver extends BroadcastReceiver
	{
		private final WeakReference<BaseActivity> activityRef;

		public PlaybackReceiver(final BaseActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final BaseActivity baseActivity = activityRef.get();
			if (baseActivity != null)
			{
				// playstatechanged does nothing here. Other registered actions, such as
				// playlistchanged and trackerror, only reach onReceiveExtra.
				if (action.equals("com.evbevia.etmusicplayerpro.metachanged"))
				{
					baseActivity.notifyMetaChanged();
				}
				else if (action.equals("com.evbevia.etmusicplayerpro.playstatechanged"))
				{

				}
				else if (action.equals("com.evbevia.etmusicplayerpro.refresh"))
				{
					baseActivity.notifyRefresh();
				}
				baseActivity.onReceiveExtra();
			}
		}
	}

	public void notifyMetaChanged()
	{
		for (final PlaybackListener listener : listeners)
		{
			if (listener != null)
			{
				listener.onMetaChanged();
			}
		}
	}

	/**
	 * Binds again only when the static service reference is null, as after onServiceDisconnected.
	 * It also replaces the receiver object.
	 */
	public void rebindService()
	{
		if (MusicPlayer.service == null)
		{
			this.serviceBinding = MusicPlayer.bind(this, this);
			this.playbackReceiver = new PlaybackReceiver(this);
		}
	}

	/**
	 * Hook that runs after every broadcast reaching a live activity.
	 */
	protected void onReceiveExtra(){}

	public void notifyRefresh()
	{
		for (final PlaybackListener listener : listeners)
		{
			if (listener != null)
			{
				listener.onRefresh();
			}
		}
	}

	final Handler handler = new Handler();

	PlayerState appState = PlayerState.getInstance();

	private MusicPlayer.ServiceToken serviceBinding;

	public static String sharedTitle = "";

	/**
	 * True between onCreate and the first onResume, so the bind done in onCreate isn't repeated on
	 * that resume.
	 */
	private boolean needsReconnect = false;

	private PlaybackReceiver playbackReceiver;

	long[] queue;

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		finish();
		overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set appropriate theme
		int themeIndex = AppSettings.getInstance(this).getThemeSetting(); //主题设置
		// setTheme runs before super.onCreate so views are built with it. Values outside 0 to 7
		// keep the activity's default theme.
		if (themeIndex == 0) {
			setTheme(R.style.DarkTheme0);
		}
		if (themeIndex == 1) {
			setTheme(R.style.DarkTheme1);
		}
		if (themeIndex == 2) {
			setTheme(R.style.DarkTheme2);
		}
		if (themeIndex == 3) {
			setTheme(R.style.DarkTheme3);
		}
		if (themeIndex == 4) {
			setTheme(R.style.DarkTheme4);
		}
		if (themeIndex == 5) {
			setTheme(R.style.DarkTheme5);
		}
		if (themeIndex == 6) {
			setTheme(R.style.DarkTheme6);
		}
		if (themeIndex == 7) {
			setTheme(R.style.DarkTheme7);
		}

		PermissionHelper.init(this);
		super.onCreate(savedInstanceState);

		appState.themeIndex = themeIndex;
		needsReconnect = true;

		// Bind Service
		serviceBinding = MusicPlayer.bind(this, this);
		playbackReceiver = new PlaybackReceiver(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (serviceBinding != null)
		{
			MusicPlayer.unbind(serviceBinding);
			serviceBinding = null;
		}

		// unregisterReceiver throws if the receiver isn't registered, so any failure here is
		// ignored.
		try
		{
			unregisterReceiver(playbackReceiver);
		}
		catch (final Throwable ignored)
		{
		}

		listeners.clear();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!needsReconnect)
			rebindService();

		needsReconnect = false;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service)
	{
		// Shared by every screen: set on connect and cleared on disconnect.
		MusicPlayer.service = IMusicService.ServiceBinder.asInterface(service);

		if (AppUtils.isAtLeastMarshmallow())
		{
			//检测存储读取权限
			if (PermissionHelper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				long[] list = getQueueIds();
				// With no current track, every song id is enqueued from index 0 and playback is
				// started.
				if ((MusicPlayer.getCurrentAudioId() == -1) && (list != null))
				{
					MusicPlayer.playAll(this, list, 0, -1, AppUtils.PlaySource.NA, false);
					MusicPlayer.play();
				}
				// On API 26 and later, with getLaughCount above zero, a current track that isn't
				// playing and repeatEnabled still true, the flag set by SplashActivity is cleared.
				if ((android.os.Build.VERSION.SDK_INT >= 26) && (AppSettings.getInstance(this).getLaughCount() > 0) && !MusicPlayer.isPlaying() && (MusicPlayer.getCurrentAudioId() != -1) && (list != null) && appState.repeatEnabled)
				{
					appState.repeatEnabled = false;
				}
			}
		}
		else
		{
			long[] list = getQueueIds();
			if ((MusicPlayer.getCurrentAudioId() == -1) && (list != null))
			{
				MusicPlayer.playAll(this, list, 0, -1, AppUtils.PlaySource.NA, false);
				MusicPlayer.play();
			}
		}
	}

	// Empty hook for subclasses
	public void onPlaybackUpdate()
	{
	}

	@Override
	public void onServiceDisconnected(final ComponentName name)
	{
		MusicPlayer.service = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		IntentFilter f = new IntentFilter();
		f.addAction("com.evbevia.etmusicplayerpro.playstatechanged");
		f.addAction("com.evbevia.etmusicplayerpro.metachanged");
		f.addAction("com.evbevia.etmusicplayerpro.refresh");
		f.addAction("com.evbevia.etmusicplayerpro.playlistchanged");
		f.addAction("com.evbevia.etmusicplayerpro.trackerror");
		// Each start after a stop registers again, so the registration of the last start is
		// dropped first; as in onDestroy, one that isn't there is ignored.
		try
		{
			unregisterReceiver(playbackReceiver);
		}
		catch (final Throwable ignored)
		{
		}
		registerReceiver(playbackReceiver, f);
	}

	/**
	 * Returns the ids of all songs from SongLoader2 in its order, or null for a null or empty
	 * result, so callers skip enqueueing. Example: songs with ids 5, 9 and 2 give [5, 9, 2].
	 */
	public long[] getQueueIds() {
		ArrayList<SongInfo> songList = SongLoader2.getAllSongs(this);

		if (songList == null)
			return null;

		if(songList.size() == 0)
			return null;

		long[] ret = new long[songList.size()];

		for (int i = 0; i < songList.size(); i++) {
			ret[i] = songList.get(i).getId();
		}

		return ret;
	}
}

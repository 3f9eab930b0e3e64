/*
 * Plays a queue of MediaStore audio ids on one MediaPlayer, and a MediaSession exposes it to media
 * buttons and the lock screen. Track changes go through open(), which reads the track's metadata,
 * loads it synchronously and, if asked, plays it. notifyChange then broadcasts the event, copies
 * title and play state into AppSettings, and refreshes the widgets. It also rebuilds the session
 * and notification and saves the queue. Effects live on the player's audio session and are
 * reconfigured from shared preferences. onCreate builds the player, session and preferences every
 * other method relies on.
 */
package com.evbevia.etmusicplayerpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.media.audiofx.Virtualizer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;

import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.NowPlayingActivity;
import com.evbevia.etmusicplayerpro.providers.PlayHistoryStore;
import com.evbevia.etmusicplayerpro.providers.TopTracksStore;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.widgets.destop.BaseAppWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.BigWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.SmallWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.StandardWidget;
import com.evbevia.etmusicplayerpro.widgets.destop.WhiteWidget;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the queue of MediaStore audio ids with one MediaPlayer, whose audio session carries the
 * effects. It announces changes by broadcast, refreshes the widgets and keeps the queue in
 * SharedPreferences. MusicPlayer is its static facade.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Broadcast actions and start commands are this prefix plus a short name, for example PREFIX +
     * "next".
     */
    static final String PREFIX = "com.evbevia.etmusicplayerpro.";
    /**
     * Set in onCreate and cleared in onDestroy; MusicPlayer falls back to it when no screen is
     * bound.
     */
    static MusicService instance;

    /**
     * Returning this service object lets bound callers in the same process call its methods
     * directly.
     */
    private final IBinder binder = new IMusicService.ServiceBinder() {
        @Override
        public MusicService getService() {
            return MusicService.this;
        }
    };
    /**
     * Built when the service is constructed on the main thread, so the sleep stop and the posted
     * skips run there.
     */
    private final Handler handler = new Handler();
    /**
     * Runs when the sleep timer fires: it pauses playback and clears the saved timer settings.
     */
    private final Runnable sleepStop = () -> {
        pause();
        cancelSleepTimer();
    };
    /**
     * Handles PREFIX + appwidgetupdate. The name extra picks which widget redraws the given ids;
     * any other name is ignored.
     */
    private final BroadcastReceiver widgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("com.evbevia.etmusicplayerproapp_widget_name");
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if ("app_widget_big".equals(name)) BigWidget.getInstance().refreshWidget(MusicService.this, ids, MusicService.this);
            else if ("app_widget_standard".equals(name)) StandardWidget.getInstance().refreshWidget(MusicService.this, ids, MusicService.this);
            else if ("app_widget_white".equals(name)) WhiteWidget.getInstance().refreshWidget(MusicService.this, ids, MusicService.this);
        }
    };
    private MediaPlayer player;
    private MediaSession session;
    private SharedPreferences state;
    private ArrayList<Long> queue = new ArrayList<>();
    private ArrayList<Long> original; // the order before shuffling, kept while shuffle is on
    /**
     * pos indexes queue and is -1 when there is no current track. shuffleMode is 0 or 1, and
     * repeatMode runs from 0 to 2. errors counts failed tracks in a row since the last successful
     * start.
     */
    private int pos = -1, shuffleMode, repeatMode, errors;
    private long audioId = -1, albumId = -1;
    private String title, artist, album;
    /**
     * prepared is true only while player holds a prepared source; without it, position and
     * duration read 0 and seek does nothing.
     */
    private boolean prepared, lockScreen;
    /**
     * Playback rate applied through PlaybackParams at each start and on setPlaybackSpeed.
     */
    private float speed;
    private Equalizer equalizer;
    private BassBoost bassBoost;
    private Virtualizer virtualizer;
    private LoudnessEnhancer loudness;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so MusicPlayer can reach the service even while no screen is bound.
        instance = this;
        state = getSharedPreferences("MusicService", MODE_PRIVATE);
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        session = new MediaSession(this, "MusicService");
        // Media buttons and lock-screen controls arrive here and go through the same methods as
        // the app's own calls.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() { play(); }

            @Override
            public void onPause() { pause(); }

            @Override
            public void onSkipToNext() { next(); }

            // Skip-back from the session always moves to the previous track and never just
            // restarts the current one.
            @Override
            public void onSkipToPrevious() { previous(true); }

            @Override
            public void onSeekTo(long ms) { seek(ms); }
        });
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setActive(true);
        speed = AppSettings.getInstance(this).getSpeedMusic();
        lockScreen = AppSettings.getInstance(this).isAlbumScreenLock();
        // initEffects reads the player's audio session id, so it must follow the player's
        // creation.
        initEffects();
        try {
            restore();
        } catch (SecurityException e) { // no storage permission yet: refresh() restores later
            // A partly restored queue is dropped, so pos can never point past it.
            queue = new ArrayList<>();
            original = null;
            pos = -1;
        }
        registerReceiver(widgetReceiver, new IntentFilter(PREFIX + "appwidgetupdate"));
        // Announces the player's session to apps that control audio effects; onDestroy sends the
        // matching close.
        sendBroadcast(new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId())
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the sticky service, and other actions are
        // ignored.
        String action = intent == null ? null : intent.getAction();
        if ((PREFIX + "next").equals(action)) next();
        else if ((PREFIX + "previous").equals(action)) previous(true);
        else if ((PREFIX + "togglepause").equals(action)) playOrPause();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // State is saved before the player is released, because saveState reads the playback
        // position from it.
        saveState();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(widgetReceiver);
        sendBroadcast(new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, player.getAudioSessionId())
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName()));
        // Effects whose constructor failed are null and are skipped.
        for (AudioEffect effect : new AudioEffect[]{equalizer, bassBoost, virtualizer, loudness}) {
            if (effect != null) effect.release();
        }
        session.release();
        player.release();
        instance = null;
        super.onDestroy();
    }

    // Queue

    public void playAll(long[] ids, int start, boolean forceShuffle) {
        // An empty list leaves the current queue and playback untouched.
        if (ids.length == 0) return;
        queue = toList(ids);
        // A new queue drops any saved pre-shuffle order.
        original = null;
        // start is clamped into the array, so with 4 ids, start 10 becomes 3 and -2 becomes 0.
        pos = Math.max(0, Math.min(start, ids.length - 1));
        if (forceShuffle) shuffleMode = 1;
        // With shuffle on, the chosen track moves to index 0 and the rest is shuffled, so pos
        // becomes 0.
        if (shuffleMode == 1) shuffleQueue(true);
        open(pos, true);
    }

    public void playNext(long[] ids) {
        // Inserts right after the current track; with no current track (pos -1) this is index 0.
        insert(pos + 1, ids);
    }

    public void addToQueue(long[] ids) {
        insert(queue.size(), ids);
    }

    private void insert(int at, long[] ids) {
        queue.addAll(at, toList(ids));
        // In shuffle mode the new ids are appended to the end of the unshuffled order, whatever
        // their place in queue.
        if (original != null) original.addAll(toList(ids));
        // With nothing loaded, the first queue entry opens and plays; otherwise only the queue is
        // saved.
        if (pos < 0) open(0, true);
        else saveState();
    }

    public int removeTrack(long id) {
        int removed = 0;
        boolean current = false;
        // Walking backward keeps earlier indices valid, and each removal before pos shifts it
        // down. For example, [a,b,a,c] with pos 3 and id a becomes [b,c] with pos 1.
        for (int i = queue.size() - 1; i >= 0; i--) {
            // queue.get(i) is unboxed here, so values are compared rather than references.
            if (queue.get(i) != id) continue;
            queue.remove(i);
            removed++;
            if (i < pos) pos--;
            else if (i == pos) current = true;
        }
        if (original != null) original.removeAll(Collections.singleton(id));
        // If the current track was removed, the track that slid into its index opens, or the first
        // one if it was last. Its play state follows whether playback was running.
        if (queue.isEmpty()) resetQueue();
        else if (current) open(pos < queue.size() ? pos : 0, isPlaying());
        else saveState();
        return removed;
    }

    public void moveQueueItem(int from, int to) {
        // pos follows the moved item or shifts by one when the move crosses it. From 1 to 4 with
        // pos 3 gives pos 2, and from 5 to 2 with pos 3 gives pos 4.
        queue.add(to, queue.remove(from));
        if (pos == from) pos = to;
        else if (from < pos && to >= pos) pos--;
        else if (from > pos && to <= pos) pos++;
        saveState();
    }

    public void setQueuePosition(int index) {
        // index must lie within the queue, since open reads queue.get(index).
        open(index, true);
    }

    public int getQueuePosition() {
        return pos;
    }

    public long[] getQueue() {
        // Returns a fresh array, so changing it does not change the queue.
        long[] ids = new long[queue.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = queue.get(i);
        return ids;
    }

    public void resetQueue() {
        player.reset();
        prepared = false;
        queue = new ArrayList<>();
        original = null;
        pos = -1;
        // readMeta(-1) clears the metadata without a query; notifyChange then pushes the empty
        // state to the widgets, session and saved state.
        readMeta(-1);
        notifyChange("metachanged");
    }

    /**
     * Loads a file path or a content://media URI without starting it. A file the media store knows
     * becomes a one-item queue.
     */
    public void openFile(String path) {
        Uri uri = path.startsWith("content://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        String segment = uri.getLastPathSegment();
        long id = -1;
        if (path.startsWith("content://media") && segment != null && TextUtils.isDigitsOnly(segment)) {
            id = Long.parseLong(segment);
        } else {
            Cursor c = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, new String[]{Media._ID}, Media.DATA + "=?", new String[]{path}, null);
            if (c != null) {
                if (c.moveToFirst()) id = c.getLong(0);
                c.close();
            }
        }
        queue = new ArrayList<>();
        original = null;
        // A known id becomes a one-item queue that is opened but not started.
        if (id >= 0) {
            queue.add(id);
            open(0, false);
        } else {
            // An unknown file plays outside the queue: pos stays -1, but load sets prepared, so
            // play() can still start it.
            pos = -1;
            readMeta(-1);
            load(uri);
            notifyChange("metachanged");
        }
    }

    // Transport

    private void open(int index, boolean play) {
        // Metadata is read and metachanged is broadcast even when loading fails. A failure skips
        // ahead only when play is true, and only a loaded track is played and recorded in history
        // and top tracks.
        pos = index;
        readMeta(queue.get(index));
        boolean loaded = load(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, audioId));
        notifyChange("metachanged");
        if (!play) return;
        if (!loaded) {
            skip();
            return;
        }
        play();
        PlayHistoryStore.getInstance(this).addSongId(audioId);
        TopTracksStore.getInstance(this).bumpSongCount(audioId);
    }

    private boolean load(Uri uri) {
        // prepare() is synchronous, so the calling thread waits until the source is ready.
        player.reset();
        try {
            player.setDataSource(this, uri);
            player.prepare();
            prepared = true;
        } catch (Exception e) {
            prepared = false;
            // Listeners get trackerror, and prepared stays false, so position, duration and seek
            // stay inert.
            send("trackerror");
        }
        return prepared;
    }

    private void readMeta(long id) {
        // A negative id skips the query. A missing row leaves every text field null and albumId
        // -1, though audioId still takes the id.
        Cursor c = id < 0 ? null : getContentResolver().query(Media.EXTERNAL_CONTENT_URI,
                new String[]{Media.TITLE, Media.ARTIST, Media.ALBUM, Media.ALBUM_ID}, Media._ID + "=?", new String[]{String.valueOf(id)}, null);
        audioId = id;
        albumId = -1;
        title = artist = album = null;
        if (c == null) return;
        if (c.moveToFirst()) {
            title = c.getString(0);
            artist = c.getString(1);
            album = c.getString(2);
            albumId = c.getLong(3);
        }
        c.close();
    }

    public void play() {
        // An unprepared player is reloaded from audioId first, but only when pos is set; after
        // onError resets the player, play() reloads the same track.
        if (!prepared && (pos < 0 || !load(ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, audioId)))) return;
        if (player.isPlaying()) return;
        // PlaybackParams needs API 23; on older devices the speed setting has no effect.
        if (Build.VERSION.SDK_INT >= 23) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        player.start();
        // A successful start clears the failure run that skip() counts.
        errors = 0;
        notifyChange("playstatechanged");
    }

    public void pause() {
        if (!isPlaying()) return;
        player.pause();
        notifyChange("playstatechanged");
    }

    public void playOrPause() {
        if (isPlaying()) pause();
        else play();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public void next() {
        advance(true);
    }

    public void previous(boolean force) {
        // Without force, a track past 3000 ms restarts. Otherwise the previous index opens,
        // wrapping from the first track to the last.
        if (!force && getPosition() > 3000) seek(0);
        else if (!queue.isEmpty()) open(pos > 0 ? pos - 1 : queue.size() - 1, true);
    }

    private void advance(boolean wrap) {
        // With wrap, the end of the queue goes back to index 0. Without it, playback stops at the
        // end and only playstatechanged is sent.
        if (pos + 1 < queue.size()) open(pos + 1, true);
        else if (wrap && !queue.isEmpty()) open(0, true);
        else notifyChange("playstatechanged");
    }

    // After a track fails, the next one plays, at most once per queued track in a row.
    private void skip() {
        // Once errors reaches the queue size nothing more is tried, so a 3-track queue gives up
        // after its third failure in a row. Posting lets the current open() return before the next
        // load starts.
        if (++errors < queue.size()) handler.post(() -> advance(repeatMode == 2));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Repeat-one starts the completed player again from the beginning, with no metachanged
        // broadcast.
        if (repeatMode == 1) player.start();
        else advance(repeatMode == 2);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        player.reset();
        prepared = false;
        send("trackerror");
        skip();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    public void seek(long ms) {
        // ms is clamped to 0 through the duration before the int cast.
        if (prepared) player.seekTo((int) Math.max(0, Math.min(ms, getDuration())));
    }

    public long getPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public long getAudioId() {
        return audioId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTrackName() {
        return title;
    }

    public String getArtistName() {
        return artist;
    }

    // Shuffle and repeat

    public int getShuffleMode() {
        return shuffleMode;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void cycleShuffle() {
        if (shuffleMode == 0) {
            shuffleMode = 1;
            // Turning shuffle on with a current track moves it to the front of a shuffled queue.
            if (pos >= 0) shuffleQueue(true);
        } else {
            shuffleMode = 0;
            if (original != null) {
                long current = pos >= 0 ? queue.get(pos) : -1;
                // Turning shuffle off restores the saved order and finds the current track in it,
                // so track 42 at shuffled index 0 maps back to its old index. If nothing was
                // saved, only the mode changes.
                queue = original;
                original = null;
                // With no current track, indexOf(-1) finds nothing and pos stays -1.
                pos = queue.indexOf(current);
            }
        }
        saveState();
    }

    public void cycleRepeat() {
        // Steps 0, 1, 2 and back to 0.
        repeatMode = (repeatMode + 1) % 3;
        saveState();
    }

    /**
     * Shuffles the whole queue and plays it from the start.
     */
    public void shuffle() {
        if (queue.isEmpty()) return;
        shuffleMode = 1;
        shuffleQueue(false);
        open(0, true);
    }

    // With keepCurrent the playing track moves to the front and the rest is shuffled.
    private void shuffleQueue(boolean keepCurrent) {
        // The unshuffled order is captured only once, so repeated shuffles keep the order from
        // before the first one.
        if (original == null) original = new ArrayList<>(queue);
        // remove with an int index returns the removed Long, so pos must be a valid index when
        // keepCurrent is true.
        Long current = keepCurrent ? queue.remove(pos) : null;
        Collections.shuffle(queue);
        if (current != null) queue.add(0, current);
        pos = 0;
    }

    // State

    private void notifyChange(String what) {
        // The saved state is written last, so it includes whatever this change touched.
        send(what);
        AppSettings settings = AppSettings.getInstance(this);
        settings.setPlayingTitle(title);
        settings.setPlayingArtist(artist);
        settings.setPlaying(isPlaying());
        settings.setPlayingId(albumId);
        for (BaseAppWidget widget : new BaseAppWidget[]{BigWidget.getInstance(), StandardWidget.getInstance(), WhiteWidget.getInstance(), SmallWidget.getInstance()}) {
            widget.onPlaybackChanged(this, PREFIX + what, this);
        }
        updateSession();
        saveState();
    }

    private void send(String what) {
        sendBroadcast(new Intent(PREFIX + what).setPackage(getPackageName()));
    }

    public void saveState() {
        // The queue is stored as a comma-joined id list. A null original removes its key, because
        // putString with null removes the entry.
        state.edit().putString("queue", TextUtils.join(",", queue))
                .putString("original", original == null ? null : TextUtils.join(",", original))
                .putInt("pos", pos).putLong("seek", getPosition())
                .putInt("shuffle", shuffleMode).putInt("repeat", repeatMode).apply();
    }

    private void restore() {
        // An empty saved string splits into no ids, giving an empty queue.
        queue = toList(state.getString("queue", ""));
        String saved = state.getString("original", null);
        original = saved == null ? null : toList(saved);
        shuffleMode = state.getInt("shuffle", 0);
        repeatMode = state.getInt("repeat", 0);
        int index = state.getInt("pos", -1);
        long seek = state.getLong("seek", 0);
        // Only an in-range saved index reloads its track, paused, and seeks to the saved position.
        if (index >= 0 && index < queue.size()) {
            open(index, false);
            seek(seek);
        }
    }

    /**
     * Restores the saved queue when none is loaded (it cannot be read before the storage
     * permission is granted), then tells the screens to reload.
     */
    public void refresh() {
        // A non-empty queue is kept as it is, and the screens are still told to reload.
        if (queue.isEmpty()) restore();
        send("refresh");
    }

    private static ArrayList<Long> toList(long[] ids) {
        ArrayList<Long> list = new ArrayList<>();
        for (long id : ids) list.add(id);
        return list;
    }

    private static ArrayList<Long> toList(String ids) {
        ArrayList<Long> list = new ArrayList<>();
        for (String id : TextUtils.split(ids, ",")) list.add(Long.parseLong(id));
        return list;
    }

    // Media session (lock screen, media buttons) and the notification that keeps playback in the
    // foreground

    public void setLockScreenEnabled(boolean enabled) {
        lockScreen = enabled;
        updateSession();
    }

    /**
     * Runs on every notifyChange and lock-screen change. While paused, the service leaves the
     * foreground and drops its notification; while playing, it posts a media-style notification
     * tied to the session.
     */
    private void updateSession() {
        MediaMetadata.Builder meta = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration());
        // Album art reaches the session only when the lock-screen setting is on; otherwise the key
        // is left out.
        if (lockScreen) meta.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt());
        session.setMetadata(meta.build());
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO)
                .setState(isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, getPosition(), speed).build());
        if (!isPlaying()) {
            stopForeground(true);
            return;
        }
        Notification.Builder builder;
        // Channels exist only from API 26, and creating the same channel id again is allowed.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("playback", getString(R.string.app_title), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        // A style setting of 1 opens MainActivity on tap; any other value opens
        // NowPlayingActivity.
        Intent screen = new Intent(this, AppSettings.getInstance(this).getNewStyleSetting() == 1 ? MainActivity.class : NowPlayingActivity.class);
        startForeground(1, builder.setSmallIcon(R.drawable.ic_play_white).setContentTitle(title).setContentText(artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE))
                .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken())).build());
    }

    private Bitmap albumArt() {
        // The album-art URI is the media store's albumart path plus albumId; any failure to open
        // or decode it yields null.
        try (InputStream in = getContentResolver().openInputStream(
                ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId))) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) { // no art for this album
            return null;
        }
    }

    // Sleep timer: the screens restore a running timer from the alarm settings and the start time.

    public void setSleepTimer(long ms) {
        // A new timer replaces any pending one, and its duration and start time are saved for the
        // screens.
        handler.removeCallbacks(sleepStop);
        handler.postDelayed(sleepStop, ms);
        long now = System.currentTimeMillis();
        AppSettings.getInstance(this).setAlarmSetting(ms);
        AppSettings.getInstance(this).setAlarmStartSetting(now);
        PlayerState.getInstance().notificationTime = now;
    }

    public void cancelSleepTimer() {
        handler.removeCallbacks(sleepStop);
        AppSettings.getInstance(this).setAlarmSetting(0);
        AppSettings.getInstance(this).setAlarmStartSetting(0);
        PlayerState.getInstance().sessionCount = 0;
    }

    public void setPlaybackSpeed(float value) {
        speed = value;
        // While paused, only the field changes; play() applies it at the next start.
        if (isPlaying() && Build.VERSION.SDK_INT >= 23) player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    // Audio effects on the player's session

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    /**
     * The effects are built in order with priority 0. If one constructor throws, it and every
     * later effect stay null, and each use checks for null.
     */
    private void initEffects() {
        int id = player.getAudioSessionId();
        try {
            equalizer = new Equalizer(0, id);
            // Runs right after the equalizer exists, before any other effect can fail.
            publishEqualizer();
            bassBoost = new BassBoost(0, id);
            virtualizer = new Virtualizer(0, id);
            loudness = new LoudnessEnhancer(id);
        } catch (RuntimeException e) { // the device lacks an effect; the ones made so far stay
        }
        refreshAudioEffects();
    }

    // Writes the device equalizer's bands, range and presets, which the equalizer screen reads.
    private void publishEqualizer() {
        // Each preset is applied in turn to read its band levels, so the equalizer ends on the
        // last preset. refreshAudioEffects then rewrites the bands from preferences. Levels are
        // joined by ';' and preset names by '|'.
        short bands = equalizer.getNumberOfBands(), presets = equalizer.getNumberOfPresets();
        // Two values: the lowest and highest band level in millibels.
        short[] range = equalizer.getBandLevelRange();
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        StringBuilder freqs = new StringBuilder(), names = new StringBuilder();
        for (short b = 0; b < bands; b++) freqs.append(b == 0 ? "" : ";").append(equalizer.getCenterFreq(b));
        for (short p = 0; p < presets; p++) {
            names.append(p == 0 ? "" : "|").append(equalizer.getPresetName(p));
            equalizer.usePreset(p);
            StringBuilder levels = new StringBuilder();
            for (short b = 0; b < bands; b++) levels.append(b == 0 ? "" : ";").append(equalizer.getBandLevel(b));
            editor.putString("equalizer.preset." + p, levels.toString());
        }
        editor.putString("equalizer.number_of_bands", String.valueOf(bands))
                .putString("equalizer.center_freqs", freqs.toString())
                .putString("equalizer.band_level_range", range[0] + ";" + range[1])
                .putString("equalizer.number_of_presets", String.valueOf(presets))
                .putString("equalizer.preset_names", names.toString()).apply();
    }

    public void refreshAudioEffects() {
        // The equalizer switch in AppSettings decides whether any effect is on.
        setEffectsEnabled(AppSettings.getInstance(this).isEqualizer());
    }

    /**
     * Applies the equalizer screen's audiofx.* settings; false turns every effect off.
     */
    public void setEffectsEnabled(boolean on) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (equalizer != null) {
            equalizer.setEnabled(on);
            // Levels are ';'-separated numbers, parsed as floats and cut to short. Entries past
            // the device's band count are ignored, and empty entries keep the current level.
            String[] levels = prefs.getString("audiofx.eq.bandlevels", "").split(";");
            for (short b = 0; b < levels.length && b < equalizer.getNumberOfBands(); b++) {
                if (!levels[b].isEmpty()) equalizer.setBandLevel(b, (short) Float.parseFloat(levels[b]));
            }
        }
        if (bassBoost != null) {
            bassBoost.setEnabled(on && prefs.getBoolean("audiofx.bass.enable", false));
            // Strengths are stored as strings, and 0 is used when none was saved.
            bassBoost.setStrength(Short.parseShort(prefs.getString("audiofx.bass.strength", "0")));
        }
        if (virtualizer != null) {
            virtualizer.setEnabled(on && prefs.getBoolean("audiofx.virtualizer.enable", false));
            virtualizer.setStrength(Short.parseShort(prefs.getString("audiofx.virtualizer.strength", "0")));
        }
        if (loudness != null) {
            loudness.setEnabled(on && prefs.getBoolean("audiofx.enhancer.enable", false));
            // The target gain is read as an int, unlike the string-stored strengths above.
            loudness.setTargetGain(prefs.getInt("audiofx.enhancer.value.targetGain", 0));
        }
    }
}

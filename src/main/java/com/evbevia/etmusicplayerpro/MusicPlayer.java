package com.evbevia.etmusicplayerpro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Playlists;
import android.widget.Toast;

import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Static access to the playback service for screens, adapters and widgets. Every call works
 * without a service: reads then give -1 ids, 0 times and modes, null texts and false.
 */
public class MusicPlayer {
    /**
     * Set by BaseActivity while bound. Without it, calls reach the service running in this process,
     * as the widgets need when no screen is bound.
     */
    public static IMusicService service;

    /**
     * The context and connection of one binding, handed back to unbind.
     */
    public static final class ServiceToken {
        final Context context;
        final ServiceConnection connection;

        ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /**
     * Starts the service, so it outlives the screens, and binds the connection to it. Returns null
     * when it cannot be bound.
     */
    public static ServiceToken bind(Context context, ServiceConnection connection) {
        Intent intent = new Intent(context, MusicService.class);
        context.startService(intent);
        return context.bindService(intent, connection, 0) ? new ServiceToken(context, connection) : null;
    }

    public static void unbind(ServiceToken token) {
        token.context.unbindService(token.connection);
    }

    private static MusicService s() {
        return service != null ? service.getService() : MusicService.instance;
    }

    // Queue. The source arguments are passed by every caller as -1 and PlaySource.NA.

    public static void playAll(Context context, long[] ids, int startPos, long sourceId, AppUtils.PlaySource source, boolean forceShuffle) {
        if (s() != null) s().playAll(ids, startPos, forceShuffle);
    }

    public static void playNext(Context context, long[] ids, long sourceId, AppUtils.PlaySource source) {
        if (s() != null) s().playNext(ids);
    }

    public static void addToQueue(Context context, long[] ids, long sourceId, AppUtils.PlaySource source) {
        if (s() != null) s().addToQueue(ids);
    }

    public static int removeTrack(long audioId) {
        return s() == null ? 0 : s().removeTrack(audioId);
    }

    public static void moveQueueItem(int from, int to) {
        if (s() != null) s().moveQueueItem(from, to);
    }

    public static void setQueuePosition(int index) {
        if (s() != null) s().setQueuePosition(index);
    }

    public static int getQueuePosition() {
        return s() == null ? -1 : s().getQueuePosition();
    }

    public static long[] getQueue() {
        return s() == null ? new long[0] : s().getQueue();
    }

    public static void resetQueue() {
        if (s() != null) s().resetQueue();
    }

    public static void openFile(String path) {
        if (s() != null) s().openFile(path);
    }

    public static void refresh() {
        if (s() != null) s().refresh();
    }

    public static void saveState() {
        if (s() != null) s().saveState();
    }

    // Transport

    public static void play() {
        if (s() != null) s().play();
    }

    public static void playOrPause() {
        if (s() != null) s().playOrPause();
    }

    public static void next() {
        if (s() != null) s().next();
    }

    /**
     * Goes to the previous track; without force a track past its first 3 seconds restarts instead.
     */
    public static void previous(Context context, boolean force) {
        if (s() != null) s().previous(force);
    }

    public static void seek(long ms) {
        if (s() != null) s().seek(ms);
    }

    public static boolean isPlaying() {
        return s() != null && s().isPlaying();
    }

    public static long getPosition() {
        return s() == null ? 0 : s().getPosition();
    }

    public static long getDuration() {
        return s() == null ? 0 : s().getDuration();
    }

    public static long getCurrentAudioId() {
        return s() == null ? -1 : s().getAudioId();
    }

    public static long getCurrentAlbumId() {
        return s() == null ? -1 : s().getAlbumId();
    }

    public static String getTrackName() {
        return s() == null ? null : s().getTrackName();
    }

    public static String getArtistName() {
        return s() == null ? null : s().getArtistName();
    }

    // Shuffle (0 off, 1 on) and repeat (0 off, 1 the current track, 2 all)

    public static int getShuffleMode() {
        return s() == null ? 0 : s().getShuffleMode();
    }

    public static int getRepeatMode() {
        return s() == null ? 0 : s().getRepeatMode();
    }

    public static void cycleShuffle() {
        if (s() != null) s().cycleShuffle();
    }

    public static void cycleRepeat() {
        if (s() != null) s().cycleRepeat();
    }

    public static void shuffle() {
        if (s() != null) s().shuffle();
    }

    // Sleep timer, speed, lock screen, effects

    public static void setSleepTimer(long durationMs) {
        if (s() != null) s().setSleepTimer(durationMs);
    }

    public static void cancelSleepTimer() {
        if (s() != null) s().cancelSleepTimer();
    }

    public static void setPlaybackSpeed(float speed) {
        if (s() != null) s().setPlaybackSpeed(speed);
    }

    public static void setLockScreenEnabled(boolean enabled) {
        if (s() != null) s().setLockScreenEnabled(enabled);
    }

    public static int getAudioSessionId() {
        return s() == null ? 0 : s().getAudioSessionId();
    }

    public static void refreshAudioEffects() {
        if (s() != null) s().refreshAudioEffects();
    }

    public static void setEffectsEnabled(boolean enabled) {
        if (s() != null) s().setEffectsEnabled(enabled);
    }

    // Playlists in the media store

    /**
     * Returns the new playlist's id, or -1 when the name is taken or the insert fails.
     */
    public static long createPlaylist(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID}, Playlists.NAME + "=?", new String[]{name}, null);
        if (c != null) {
            boolean taken = c.getCount() > 0;
            c.close();
            if (taken) return -1;
        }
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name);
        Uri uri = resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values);
        if (uri == null) return -1;
        context.sendBroadcast(new Intent(MusicService.PREFIX + "playlistchanged").setPackage(context.getPackageName()));
        return ContentUris.parseId(uri);
    }

    /**
     * Appends the songs the playlist lacks after its last entry and toasts how many were added.
     */
    public static void addSongsToPlaylist(Context context, long[] ids, long playlistId) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Playlists.Members.getContentUri("external", playlistId);
        HashSet<Long> present = new HashSet<>();
        int order = 0;
        Cursor c = resolver.query(uri, new String[]{Playlists.Members.AUDIO_ID, Playlists.Members.PLAY_ORDER}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                present.add(c.getLong(0));
                order = Math.max(order, c.getInt(1) + 1);
            }
            c.close();
        }
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (long id : ids) {
            if (!present.add(id)) continue;
            ContentValues values = new ContentValues();
            values.put(Playlists.Members.AUDIO_ID, id);
            values.put(Playlists.Members.PLAY_ORDER, order++);
            rows.add(values);
        }
        int added = resolver.bulkInsert(uri, rows.toArray(new ContentValues[0]));
        context.sendBroadcast(new Intent(MusicService.PREFIX + "playlistchanged").setPackage(context.getPackageName()));
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, added, added), Toast.LENGTH_SHORT).show();
    }
}

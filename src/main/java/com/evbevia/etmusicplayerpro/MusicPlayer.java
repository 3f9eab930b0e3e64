/*
 * Gives screens, adapters and widgets static calls into the playback service, and writes playlists
 * straight to the media store. Each playback call resolves the service through musicService().
 * That is the bound interface if one is set, otherwise the instance the service records in this
 * process. When neither exists, the call does nothing or returns a fixed default. bind starts and
 * binds the service and returns a token that unbind later needs. The playlist methods use the
 * ContentResolver directly and send a playlistchanged broadcast inside this package.
 */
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
        /**
         * Kept so unbind can call unbindService on the same context with the same connection that
         * bindService used.
         */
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
        // Starting the service keeps it running after the last screen unbinds; the bind flags are
        // 0, so bindService itself never creates the service.
        Intent intent = new Intent(context, MusicService.class);
        context.startService(intent);
        // A false from bindService yields null, and unbind dereferences its token, so callers must
        // not hand it a null token.
        return context.bindService(intent, connection, 0) ? new ServiceToken(context, connection) : null;
    }

    public static void unbind(ServiceToken token) {
        token.context.unbindService(token.connection);
    }

    private static MusicService musicService() {
        // MusicService.instance is set in the service's onCreate and cleared in its onDestroy, so
        // the fallback is null whenever the service is not running in this process.
        return service != null ? service.getService() : MusicService.instance;
    }

    // Queue. The source arguments are passed by every caller as -1 and PlaySource.NA.

    public static void playAll(Context context, long[] ids, int startPos, long sourceId, AppUtils.PlaySource source, boolean forceShuffle) {
        // Only the ids, start index and shuffle flag reach the service; the context, source id and
        // source are dropped.
        if (musicService() != null) musicService().playAll(ids, startPos, forceShuffle);
    }

    public static void playNext(Context context, long[] ids, long sourceId, AppUtils.PlaySource source) {
        if (musicService() != null) musicService().playNext(ids);
    }

    public static void addToQueue(Context context, long[] ids, long sourceId, AppUtils.PlaySource source) {
        if (musicService() != null) musicService().addToQueue(ids);
    }

    public static int removeTrack(long audioId) {
        // Returns how many queue entries held the id, for example 2 when it was queued twice.
        return musicService() == null ? 0 : musicService().removeTrack(audioId);
    }

    public static void moveQueueItem(int from, int to) {
        if (musicService() != null) musicService().moveQueueItem(from, to);
    }

    public static void setQueuePosition(int index) {
        if (musicService() != null) musicService().setQueuePosition(index);
    }

    public static int getQueuePosition() {
        // -1 also comes from a running service with nothing loaded, since its position is -1 after
        // a reset.
        return musicService() == null ? -1 : musicService().getQueuePosition();
    }

    public static long[] getQueue() {
        // Without a service this is an empty array, never null, so callers can loop over it
        // directly.
        return musicService() == null ? new long[0] : musicService().getQueue();
    }

    public static void resetQueue() {
        if (musicService() != null) musicService().resetQueue();
    }

    public static void openFile(String path) {
        if (musicService() != null) musicService().openFile(path);
    }

    public static void refresh() {
        if (musicService() != null) musicService().refresh();
    }

    public static void saveState() {
        if (musicService() != null) musicService().saveState();
    }

    // Transport

    public static void play() {
        if (musicService() != null) musicService().play();
    }

    public static void playOrPause() {
        if (musicService() != null) musicService().playOrPause();
    }

    public static void next() {
        if (musicService() != null) musicService().next();
    }

    /**
     * Goes to the previous track; without force a track past its first 3 seconds restarts instead.
     */
    public static void previous(Context context, boolean force) {
        // The context is not passed on; only the force flag reaches the service.
        if (musicService() != null) musicService().previous(force);
    }

    public static void seek(long ms) {
        if (musicService() != null) musicService().seek(ms);
    }

    public static boolean isPlaying() {
        return musicService() != null && musicService().isPlaying();
    }

    public static long getPosition() {
        return musicService() == null ? 0 : musicService().getPosition();
    }

    public static long getDuration() {
        return musicService() == null ? 0 : musicService().getDuration();
    }

    public static long getCurrentAudioId() {
        return musicService() == null ? -1 : musicService().getAudioId();
    }

    public static long getCurrentAlbumId() {
        return musicService() == null ? -1 : musicService().getAlbumId();
    }

    public static String getTrackName() {
        return musicService() == null ? null : musicService().getTrackName();
    }

    public static String getArtistName() {
        return musicService() == null ? null : musicService().getArtistName();
    }

    // Shuffle (0 off, 1 on) and repeat (0 off, 1 the current track, 2 all)

    public static int getShuffleMode() {
        return musicService() == null ? 0 : musicService().getShuffleMode();
    }

    public static int getRepeatMode() {
        return musicService() == null ? 0 : musicService().getRepeatMode();
    }

    public static void cycleShuffle() {
        if (musicService() != null) musicService().cycleShuffle();
    }

    public static void cycleRepeat() {
        if (musicService() != null) musicService().cycleRepeat();
    }

    /**
     * Unlike cycleShuffle, this reshuffles the whole queue and restarts playback from its first
     * entry.
     */
    public static void shuffle() {
        if (musicService() != null) musicService().shuffle();
    }

    // Sleep timer, speed, lock screen, effects

    public static void setSleepTimer(long durationMs) {
        // The duration counts from now, and a new call replaces any timer still pending in the
        // service.
        if (musicService() != null) musicService().setSleepTimer(durationMs);
    }

    public static void cancelSleepTimer() {
        if (musicService() != null) musicService().cancelSleepTimer();
    }

    public static void setPlaybackSpeed(float speed) {
        // The service applies the speed at once only while a track is playing; otherwise the next
        // play() applies it.
        if (musicService() != null) musicService().setPlaybackSpeed(speed);
    }

    public static void setLockScreenEnabled(boolean enabled) {
        if (musicService() != null) musicService().setLockScreenEnabled(enabled);
    }

    public static int getAudioSessionId() {
        return musicService() == null ? 0 : musicService().getAudioSessionId();
    }

    public static void refreshAudioEffects() {
        if (musicService() != null) musicService().refreshAudioEffects();
    }

    public static void setEffectsEnabled(boolean enabled) {
        // With false every effect is disabled; with true the equalizer turns on and each other
        // effect follows its own enable setting.
        if (musicService() != null) musicService().setEffectsEnabled(enabled);
    }

    // Playlists in the media store

    /**
     * Returns the new playlist's id, or -1 when the name is taken or the insert fails.
     */
    public static long createPlaylist(Context context, String name) {
        ContentResolver resolver = context.getContentResolver();
        // Looks for a playlist with exactly this name; a null cursor skips the check and goes
        // straight to the insert.
        Cursor c = resolver.query(Playlists.EXTERNAL_CONTENT_URI, new String[]{Playlists._ID}, Playlists.NAME + "=?", new String[]{name}, null);
        if (c != null) {
            boolean taken = c.getCount() > 0;
            c.close();
            // A duplicate name returns -1 before anything is written.
            if (taken) return -1;
        }
        ContentValues values = new ContentValues();
        values.put(Playlists.NAME, name);
        Uri uri = resolver.insert(Playlists.EXTERNAL_CONTENT_URI, values);
        // insert returns null when the provider refuses the row.
        if (uri == null) return -1;
        // setPackage keeps the change broadcast inside this app.
        context.sendBroadcast(new Intent(MusicService.PREFIX + "playlistchanged").setPackage(context.getPackageName()));
        // The id is the last path segment of the returned URI, for example .../playlists/42 gives
        // 42.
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
        // A null cursor leaves the set empty and order at 0, so every id is appended from play
        // order 0.
        Cursor c = resolver.query(uri, new String[]{Playlists.Members.AUDIO_ID, Playlists.Members.PLAY_ORDER}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                present.add(c.getLong(0));
                // order ends one past the highest play order seen, so with members at orders 0, 1
                // and 5, new songs start at 6.
                order = Math.max(order, c.getInt(1) + 1);
            }
            c.close();
        }
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (long id : ids) {
            // HashSet.add returns false both for ids already in the playlist and for repeats
            // within ids, so each audio id is inserted at most once; ids {7, 7, 9} with 9 present
            // add only one row for 7.
            if (!present.add(id)) continue;
            ContentValues values = new ContentValues();
            values.put(Playlists.Members.AUDIO_ID, id);
            values.put(Playlists.Members.PLAY_ORDER, order++);
            rows.add(values);
        }
        // bulkInsert returns the number of rows written, which is 0 when every id was already
        // present.
        int added = resolver.bulkInsert(uri, rows.toArray(new ContentValues[0]));
        context.sendBroadcast(new Intent(MusicService.PREFIX + "playlistchanged").setPackage(context.getPackageName()));
        // added serves both as the plural quantity and as the format argument.
        Toast.makeText(context, context.getResources().getQuantityString(R.plurals.NNNtrackstoplaylist, added, added), Toast.LENGTH_SHORT).show();
    }
}

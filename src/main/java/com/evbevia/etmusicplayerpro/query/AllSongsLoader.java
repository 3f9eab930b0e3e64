/*
 * Returns songs added to the media store recently, newest first. queryRecentSongs selects music
 * rows with a non-empty title added after a cutoff, and SongLoader2.readSongs turns the cursor
 * into SongInfo objects.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;

public class AllSongsLoader {
    /**
     * Column indexes 0 to 8 follow the projection in queryRecentSongs, as SongLoader2.readSongs reads them.
     */
    public static ArrayList<SongInfo> getRecentSongs(Context context) {
        return SongLoader2.readSongs(context, queryRecentSongs(context), null);
    }

    public static final Cursor queryRecentSongs(Context context) {
        // The media store keeps date added in seconds, so the current time is converted from
        // milliseconds.
        final long currentTime = System.currentTimeMillis() / 1000;
        // four weeks, in seconds
        final long recentCutoff = currentTime - 2419200L;
        final long cutoff = AppSettings.getInstance(context).getLastAddedCutoff();
        // The later of the two cutoffs wins. Example: now at 5,000,000 s gives a four-week line of
        // 2,580,800. A settings cutoff of 3,000,000 narrows the list to that point. A settings
        // cutoff of 1,000,000 leaves the four-week line in force.
        long useRecent = recentCutoff;
        if (cutoff > useRecent) {
            useRecent = cutoff;
        }
        // The comparison is strictly greater-than, so a song added exactly at the cutoff second is
        // not returned.
        return context.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        BaseColumns._ID,// 0
                        MediaStore.Audio.Media.TITLE,// 1
                        MediaStore.Audio.Media.ARTIST,// 2
                        MediaStore.Audio.Media.ALBUM,// 3
                        MediaStore.Audio.Media.DURATION,// 4
                        MediaStore.Audio.Media.TRACK,// 5
                        MediaStore.Audio.Media.ARTIST_ID, // 6
                        MediaStore.Audio.Media.ALBUM_ID, // 7
                        MediaStore.Audio.Media.DATA // 8
                },
                MediaStore.Audio.Media.IS_MUSIC + "=1"
                        + " AND " + MediaStore.Audio.Media.TITLE + " != ''" + " AND " + MediaStore.Audio.Media.DATE_ADDED + ">"
                        + useRecent,
                null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC"
        );
    }
}

/*
 * Loads albums from the platform media store into TrackEntry objects, either every album or those
 * whose title matches a search term, in the album sort order kept in app settings. getAlbums and
 * searchAlbums both get a cursor from queryAlbums and hand it to readAlbums, which turns rows into
 * entries and closes the cursor. readAlbums also reads the shared PlayerState session items. An
 * album whose session count reaches its position is dropped, and each remaining album has its
 * position lowered by the matching counts, so the entry objects themselves are changed.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.CountedItem;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class AlbumLoader {
    /**
     * The projection order is a contract: readAlbums reads columns by index 0 to 5 as id, album,
     * artist, artist id, number of songs and first year. A null selection and null values return
     * every album.
     */
    public static Cursor queryAlbums(final Context context, final String selection, final String[]
            selectionValues) {
        String sortOrder = AppSettings.getInstance(context).getAlbumSortOrder();
        return context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,

                new String[]{BaseColumns._ID, MediaStore.Audio.Artists.Albums.ALBUM, MediaStore.Audio.Artists.Albums.ARTIST, MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Artists.Albums.NUMBER_OF_SONGS, MediaStore.Audio.Artists.Albums.FIRST_YEAR}, selection,
                selectionValues,
                sortOrder
        );
    }
    public static List<TrackEntry> getAlbums(final Context context) {
        Cursor cursor = queryAlbums(context, null, null);
        List<TrackEntry> results = readAlbums(cursor);
        return results;
    }
    public static List<TrackEntry> searchAlbums(final Context context, final String searchString, int
            limit) {
        // Titles that start with the term come first. The second pass, if still under the limit,
        // uses "%_" to require at least one character before the term, and leaves out what the first found.
        Cursor cursor = queryAlbums(context, MediaStore.Audio.Media.ALBUM + " LIKE ?", new
                String[]{searchString + "%"}
        );
        List<TrackEntry> results = readAlbums(cursor);
        // The second query runs only when the first left room under the limit, so a prefix search
        // that already fills the limit costs one query.
        if (results.size() < limit) {
            final Cursor mixedCursor = queryAlbums(context, MediaStore.Audio.Media.ALBUM + " LIKE ? AND " + MediaStore.Audio.Media.ALBUM + " NOT LIKE ?",
                    new String[]{
                            "%_" + searchString + "%", searchString + "%"
                    }
            );
            results.addAll(readAlbums(mixedCursor));
        }
        // Example: with limit 10, 4 prefix matches and 9 inner matches give 13 entries, cut to the
        // first 10. subList returns a view backed by the combined list, not a copy.
        if (results.size() >= limit) {
            results = results.subList(0, limit);
        }
        return results;
    }

    /**
     * A null cursor gives an empty list. The cursor is always closed before the method returns, so
     * callers must not reuse it.
     */
    public static List<TrackEntry> readAlbums(Cursor cursor) {
        List<TrackEntry> results = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The constructor arguments follow the column order of the projection in
                // queryAlbums.
                results.add(new TrackEntry(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getLong(3),
                        cursor.getInt(4),
                        cursor.getInt(5)
                ));
            } while (cursor.moveToNext());
        }
        if(cursor!=null) {
            cursor.close();
        }

        // When session counts exist, a filtered list built for this call is returned.
        if(results.size()>0 && PlayerState.getInstance().sessionItems.size()>0) {
            ArrayList<TrackEntry> filtered = new ArrayList<>();
            for (TrackEntry t : results) {
                addIfVisible(t, filtered);
            }
            return filtered;
        }
        return results;
    }

    /**
     * Each session item with the same id subtracts its count from the entry's position. Example:
     * position 8 with one matching count of 3 is kept and becomes 5. The entry is changed in
     * place, not copied.
     */
    static void addIfVisible(TrackEntry t, List<TrackEntry> filtered){
        if(isVisible(t)) {

            for (CountedItem c:PlayerState.getInstance().sessionItems) {
                if(c.getId()==t.getId()){
                    t.setPosition(t.getPosition()-c.getCount());
                }
            }
            filtered.add(t);
        }
    }

    /**
     * The entry is hidden when any session item with its id has a count greater than or equal to
     * its position. With no matching item, it always stays visible.
     */
    static boolean isVisible(TrackEntry t){
        for (CountedItem c:PlayerState.getInstance().sessionItems) {
            if(c.getId()==t.getId() && c.getCount()>=t.getPosition()){
                return false;
            }
        }
        return true;
    }
}

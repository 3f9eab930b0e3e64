/*
 * Loads artists from the platform media store into QueueEntry objects, either every artist or
 * those whose name matches a search term, in the artist sort order kept in app settings.
 * getArtists and searchArtists both get a cursor from queryArtists and pass it to readArtists,
 * which builds the entries and closes the cursor. readArtists then applies the shared PlayerState
 * session songs. An artist whose count reaches its position is dropped, and every kept artist has
 * its position lowered by the matching counts, changing the entry objects themselves.
 */
package com.evbevia.etmusicplayerpro.query;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evbevia.etmusicplayerpro.model.CountedRecord;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ArtistQuery {

    /**
     * readArtists reads the projection by index: 0 id, 1 name, 2 number of albums, 3 number of
     * tracks. A null selection returns every artist.
     */
    public static Cursor queryArtists(final Context context, final String selection, final String[] selectionValues) {
        String sortOrder = AppSettings.getInstance(context).getArtistSortOrder();
        return context.getContentResolver().query(
                MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                new String[]{BaseColumns._ID, MediaStore.Audio.ArtistColumns.ARTIST,
                        MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS},
                selection,
                selectionValues,
                sortOrder
        );
    }

    public static List<QueueEntry> getArtists(final Context context) {
        Cursor cursor = queryArtists(context, null, null);
        List<QueueEntry> results = readArtists(cursor);
        return results;
    }

    public static List<QueueEntry> searchArtists(final Context context, final String searchString, int limit) {
        // Names that start with the term come first. The second pass, if still under the limit,
        // uses "%_" to require at least one character before the term, and leaves out what the first found.
        Cursor cursor = queryArtists(context, MediaStore.Audio.Media.ARTIST + " LIKE ?", new
                String[]{
                searchString + "%"
        });
        List<QueueEntry> results = readArtists(cursor);
        // The second pass runs only when prefix matches did not reach the limit.
        if (results.size() < limit) {
            final Cursor mixedCursor = queryArtists(context, MediaStore.Audio.Media.ARTIST + " LIKE ? AND " + MediaStore.Audio.Media.ARTIST + " NOT LIKE ?",
                    new String[]{
                            "%_" + searchString + "%", searchString + "%"
                    }
            );
            results.addAll(readArtists(mixedCursor));
        }
        // Example: with limit 5, 3 prefix matches and 4 inner matches give 7 entries, cut to the
        // first 5. subList returns a view backed by the combined list.
        if (results.size() >= limit) {
            results = results.subList(0, limit);
        }
        return results;
    }

    /**
     * A null cursor gives an empty list, and the cursor is always closed here. Filtering applies
     * only when both the result list and the session songs are non-empty.
     */
    public static List<QueueEntry> readArtists(Cursor cursor) {
        List<QueueEntry> results = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The constructor arguments follow the projection order in queryArtists.
                results.add(new QueueEntry(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3)
                ));
            } while (cursor.moveToNext());
        }
        if(cursor!=null) {
            cursor.close();
        }
        // When session counts exist, a filtered list built for this call is returned.
        if(results.size()>0 && PlayerState.getInstance().sessionSongs.size()>0) {
            ArrayList<QueueEntry> filtered = new ArrayList<>();
            for (QueueEntry t : results) {
                addIfVisible(t, filtered);
            }
            return filtered;
        }
        return results;
    }

    /**
     * Each session song with the entry's id subtracts its count from the entry's position.
     * Example: position 6 and a count of 2 leave the entry kept at position 4.
     */
    static void addIfVisible(QueueEntry t, List<QueueEntry> filtered){
        if(isVisible(t)) {

            for (CountedRecord c:PlayerState.getInstance().sessionSongs) {
                if(c.getId()==t.getId()){
                    t.setPosition(t.getPosition()-c.getCount());
                }
            }
            filtered.add(t);
        }
    }

    /**
     * The entry is hidden as soon as one session song with the same id has a count at or above the
     * entry's position. Example: position 4 with a count of 4 is hidden.
     */
    static boolean isVisible(QueueEntry t){
        for (CountedRecord c:PlayerState.getInstance().sessionSongs) {
            if(c.getId()==t.getId() && c.getCount()>=t.getPosition()){
                return false;
            }
        }
        return true;
    }



}

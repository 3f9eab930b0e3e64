/*
 * Tests the query, repository and store classes against the MediaStore rows placed by
 * MediaStoreSeed. The tests cover listing, search limits, lookup by id, hidden folders, playlists,
 * smart playlists and the share provider. setUp resets the app's singletons before seeding, so
 * cached state from an earlier test cannot leak into the queries. Results are mostly compared as
 * joined title strings, so order is part of each expectation.
 */
package com.evbevia.etmusicplayerpro.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.model.MediaEntry;
import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.providers.MusicPlayerProvider;
import com.evbevia.etmusicplayerpro.providers.PlayHistoryStore;
import com.evbevia.etmusicplayerpro.providers.TopTracksStore;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.testutil.AppHost;
import com.evbevia.etmusicplayerpro.testutil.MediaStoreSeed;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Singletons are reset before the seed runs, so the queries do not reuse an earlier test's
        // cached state.
        AppHost.resetSingletons();
        MediaStoreSeed.setUp();
    }

    /**
     * Joins titles with List.toString, e.g. "[Blue Street, Slow River]", so both order and
     * duplicates count in the comparisons.
     */
    private static String titles(List<SongInfo> songs) {
        ArrayList<String> titles = new ArrayList<>();
        for (SongInfo song : songs) titles.add(song.getTitle());
        return titles.toString();
    }

    @Test
    public void libraryListsAndSlots() throws Exception {
        ArrayList<SongInfo> songs = SongLoader2.getAllSongs(context);
        assertEquals("[Blue Street, Evening Tide, Late Train, Morning Light, Paper Planes, Slow River]", titles(songs));
        SongInfo blue = songs.get(0);
        assertEquals("Night Roads", blue.getPath());
        assertEquals("Jazz", blue.getAlbum());
        assertTrue(blue.getComposer().endsWith("Music/Jazz"));
        assertTrue(new File(blue.getFolder()).isFile());
        assertEquals(5, blue.getDurationSeconds());
        assertEquals("[Blue Street, Slow River]", titles(SongRepository.getSongsForArtist(context, blue.getArtistId())));
        // Album songs come in the loader's order, not by title: Slow River comes before Late
        // Train.
        assertEquals("[Blue Street, Slow River, Late Train]", titles(AlbumSongLoader.getSongsForAlbum(context, blue.getAlbumId())));

        List<TrackEntry> albums = AlbumLoader.getAlbums(context);
        assertEquals(3, albums.size());
        assertEquals("Daybreak", albums.get(0).getTitle());
        assertEquals(2, albums.get(0).getPosition());
        List<QueueEntry> artists = ArtistQuery.getArtists(context);
        assertEquals("Anna Berg", artists.get(0).getTitle());
        assertEquals(2, artists.get(0).getDuration());
        assertEquals(3, artists.get(0).getPosition());
        assertEquals(2, AlbumRepository.getAlbumsForArtist(context, artists.get(0).getId()).size());

        List<MediaEntry> genres = GenreRepository.getGenres(context);
        assertEquals(3, genres.size());
        for (MediaEntry genre : genres) {
            // Each genre's getPosition must equal the number of songs GenreSongLoader returns for
            // it.
            assertEquals(genre.getPosition(), GenreSongLoader.getSongsForGenre(context, genre.getId()).size());
        }
        // Evening Tide is the only title without "l", so five match. Late Train, which starts with
        // "l", comes first; the rest follow by title.
        assertEquals("[Late Train, Blue Street, Morning Light, Paper Planes, Slow River]", titles(SongLoader2.searchSongs(context, "l", 10)));
        // With a limit of 1, only Slow River is returned. It is the only title starting with "s";
        // Blue Street contains "s" elsewhere.
        assertEquals("[Slow River]", titles(SongLoader2.searchSongs(context, "s", 1)));
        assertEquals(2, AlbumLoader.searchAlbums(context, "o", 7).size());
        assertEquals(3, ArtistQuery.searchArtists(context, "a", 7).size());
        assertEquals(6, AllSongsLoader.getRecentSongs(context).size());

        // Requested order and the repeated id are kept, and the unknown id 9999 is dropped: three
        // songs for four ids.
        long[] ids = {songs.get(2).getId(), songs.get(0).getId(), songs.get(2).getId(), 9999};
        assertEquals("[Late Train, Blue Street, Late Train]", titles(SongLoader2.getSongs(context, ids)));

        // The provider's share URI must answer an OpenableColumns query with the file's name and
        // byte size.
        Cursor shared = context.getContentResolver().query(MusicPlayerProvider.getShareUri(context, new File(blue.getFolder())), null, null, null, null);
        assertTrue(shared.moveToFirst());
        assertEquals("Blue Street.wav", shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(new File(blue.getFolder()).length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        shared.close();
    }

    @Test
    public void hiddenFolders() {
        // Hides the Jazz folder, the parent of Blue Street's file. This removes Blue Street, Late
        // Train and Slow River from every listing below.
        BitmapLoader.addFolder(context, new CheckableItem("Jazz", new File(SongLoader2.getAllSongs(context).get(0).getFolder()).getParent()));
        ArrayList<SongInfo> songs = SongLoader2.getAllSongs(context);
        assertEquals("[Evening Tide, Morning Light, Paper Planes]", titles(songs));
        assertEquals(1, PlayerState.getInstance().sessionItems.size());
        assertEquals(2, PlayerState.getInstance().sessionSongs.size());
        List<TrackEntry> albums = AlbumLoader.getAlbums(context);
        assertEquals(2, albums.size());
        List<QueueEntry> artists = ArtistQuery.getArtists(context);
        assertEquals(2, artists.size());
        assertEquals(2, artists.get(0).getPosition());
        assertEquals(3, AllSongsLoader.getRecentSongs(context).size());
        // A hidden song is not found by search either.
        assertEquals(0, SongLoader2.searchSongs(context, "Blue", 10).size());
    }

    @Test
    public void playlists() {
        // With true, the list has four entries, including id −2 at index 1 and Favourites last.
        // After Favourites is deleted, the false call returns none.
        List<Playlist> playlists = PlaylistRepository.getPlaylists(context, true);
        assertEquals(4, playlists.size());
        assertEquals(-2, playlists.get(1).getId());
        assertEquals("Favourites", playlists.get(3).getName());
        long id = playlists.get(3).getId();
        assertEquals("[Morning Light, Blue Street]", titles(PlaylistSongsLoader.getSongsInPlaylist(context, id)));
        assertEquals(2, AppUtils.getPlaylistSongCount(context, id));
        // Moving the member at 0 to 1 swaps the two songs.
        assertTrue(MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), id, 0, 1));
        assertEquals("[Blue Street, Morning Light]", titles(PlaylistSongsLoader.getSongsInPlaylist(context, id)));
        SongInfo blue = PlaylistSongsLoader.getSongsInPlaylist(context, id).get(0);
        // Removal is by the song's audio id within this playlist.
        AppUtils.removeFromPlaylist(context, blue.getId(), id);
        assertEquals("[Morning Light]", titles(PlaylistSongsLoader.getSongsInPlaylist(context, id)));

        // One play recorded in the history store and one count bump in the top-tracks store each
        // make Blue Street the only item of the matching smart playlist.
        PlayHistoryStore.getInstance(context).addSongId(blue.getId());
        TopTracksStore.getInstance(context).bumpSongCount(blue.getId());
        assertEquals("[Blue Street]", titles(SongLoader2.getSongs(context, new SmartPlaylist(context, AppUtils.SmartPlaylistType.RecentlyPlayed).getItems())));
        assertEquals("[Blue Street]", titles(SongLoader2.getSongs(context, new SmartPlaylist(context, AppUtils.SmartPlaylistType.TopTracks).getItems())));
        // Removing the song from history empties the recently played smart playlist.
        PlayHistoryStore.getInstance(context).removeItem(blue.getId());
        assertEquals(0, new SmartPlaylist(context, AppUtils.SmartPlaylistType.RecentlyPlayed).getItems().length);

        PlaylistRepository.deletePlaylist(context, id);
        assertEquals(0, PlaylistRepository.getPlaylists(context, false).size());
    }
}

/*
 * Backs a mixed search results list in which songs, albums, artists and plain string section
 * headers share one RecyclerView, with each item's class choosing the row layout and the bind
 * logic. setItems swaps the whole list, getItemViewType maps each item to a type code,
 * createHolder inflates a layout for that code and bindItem fills it and wires its popup menu. Row
 * taps either play a song, or store an album or artist id in the shared PlayerState singleton and
 * then open a detail screen. Album and artist menu choices load that entry's songs on a background
 * task into the shared songs field, then act on them on the main thread.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.query.AlbumSongLoader;
import com.evbevia.etmusicplayerpro.query.SongRepository;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter {
    /**
     * Filled by AlbumSongsTask or ArtistSongsTask from a background thread and read by getSongIds
     * and the playlist and share actions after the load; it holds whichever album or artist was
     * loaded last.
     */
    List<SongInfo> songs = new ArrayList<>();
    private Activity activity;
    PlayerState navState;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * adapter; AlbumSongsTask uses it for its delayed actions.
     */
    Handler handler = new Handler();
    /**
     * Set when a row's menu is opened, recording the row the menu belongs to; the song delete
     * action passes it on together with this adapter.
     */
    int clickedPosition;
    /**
     * Ids of the album or artist whose menu was opened last; the loading tasks read these fields
     * in the background, so each must be set before its task starts, as the menu listeners do.
     */
    long albumId, artistId;
    /**
     * Holds raw objects of mixed classes; it starts as an empty immutable list, which setItems
     * replaces rather than clears because its old size is zero.
     */
    private List items = Collections.emptyList();

    public SearchResultsAdapter(Activity activity) {
        this.activity = activity;
        // PlayerState is a shared singleton used to hand the selected album or artist to the
        // detail activities, which are started without intent extras.
        navState = PlayerState.getInstance();
    }

    /**
     * One holder class serves every row type; findViewById returns null for views absent from the
     * inflated layout, so only the fields matching the row's layout are set, and bindItem touches
     * just those.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView songTitle, songArtist;
        protected LinearLayout endLayout;
        protected TextView songCounts, artistName, albumTitle, albumArtist, sectionHeader;
        protected ImageView albumMenuButton, artistMenuButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            songTitle = itemView.findViewById(R.id.msong_title);
            songArtist = itemView.findViewById(R.id.msong_artist);
            endLayout = itemView.findViewById(R.id.end_layout);
            songCounts = itemView.findViewById(R.id.m_artist_album_song_count);
            artistName = itemView.findViewById(R.id.m_artist_name);
            albumMenuButton = itemView.findViewById(R.id.m_album_popupmenu);
            albumTitle = itemView.findViewById(R.id.album_title);
            albumArtist = itemView.findViewById(R.id.album_artist);
            artistMenuButton = itemView.findViewById(R.id.m_artist_popupmenu);
            sectionHeader = itemView.findViewById(R.id.section_header);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The type code comes from getItemViewType, so 0 is a song, 1 an album and 2 an
            // artist; header rows (10) and any other type fall through with no action.
            switch (getItemViewType()) {
                case 0:
                    // The song id is looked up when the delayed runnable runs, 100 ms after the
                    // tap, using the holder's position at that moment; it is played as a one-item
                    // list starting at index 0.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                long[] songsId = new long[]{((SongInfo) items.get(getAdapterPosition())).getId()};
                                MusicPlayer.playAll(activity, songsId, 0, -1, AppUtils.PlaySource.NA, false);
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 100);
                    break;
                case 1:
                    // The album's id and title go into the shared state before the detail activity
                    // starts, since openAlbumDetail passes no extras.
                    navState.sessionId = ((TrackEntry) items.get(getAdapterPosition())).getId();
                    navState.sessionTitle = ((TrackEntry) items.get(getAdapterPosition())).getTitle();
                    openAlbumDetail();
                    break;
                case 2:
                    // Artist rows set navState.artistId and sessionArtist to pass the
                    // artist's id and title to the detail screen.
                    navState.artistId = ((QueueEntry) items.get(getAdapterPosition())).getId();
                    navState.sessionArtist = ((QueueEntry) items.get(getAdapterPosition())).getTitle();
                    openArtistDetail();
                    break;
            }
        }
    }

    private void showSongMenu(final ItemViewHolder holder, final int position) {
        // The listener is set anew on every bind, replacing the one left from the row this holder
        // showed before, and it captures the bound position and the holder.
        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, holder.endLayout, Gravity.END);
                popupMenu.inflate(R.menu.option_song_search);
                // The item and its id array are read when the menu opens, from the position
                // captured at bind time.
                final SongInfo song = (SongInfo) items.get(position);
                final long[] songIds = new long[]{song.getId()};
                clickedPosition = position;
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_song_play:
                                // The array holds one id, so playback starts at index 0.
                                MusicPlayer.playAll(activity, songIds, 0, -1, AppUtils.PlaySource.NA, false);
                                BitmapLoader.openNowPlaying(activity);
                                break;
                            case R.id.popup_song_play_next:
                                MusicPlayer.playNext(activity, songIds, -1L, AppUtils.PlaySource.NA);
                                break;
                            case R.id.popup_song_addto_queue:
                                MusicPlayer.addToQueue(activity, songIds, -1L, AppUtils.PlaySource.NA);
                                break;
                            case R.id.popup_song_addto_playlist:
                                AddToPlaylistDialog.forSong(song).show(((AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                                break;
                            case R.id.popup_song_share:
                                activity.startActivity(Intent.createChooser(AppUtils.createShareIntent(activity, song.getId()), activity.getString(R.string.share)));
                                break;
                            case R.id.popup_song_delete:
                                // Receives this adapter and the stored row position along with the
                                // song's title and its one-item id array.
                                AppUtils.confirmDeleteSong(activity, song.getTitle(), songIds, SearchResultsAdapter.this, clickedPosition);
                                break;
                        }
                        // Returning false reports the click as not consumed, whichever item was
                        // chosen.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Wires the album row's menu button; any choice starts AlbumSongsTask with the chosen menu
     * item id, so the album's songs are loaded first and the action is picked after the load.
     */
    private void showAlbumMenu(final ItemViewHolder holder, final int position) {
        holder.albumMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPosition = position;
                // albumId must be set here, before the task starts, because the task reads the
                // field rather than taking the id as a parameter.
                albumId = ((TrackEntry) items.get(position)).getId();
                final PopupMenu popupMenu = new PopupMenu(activity, holder.albumMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_album_search);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        new AlbumSongsTask().execute(item.getItemId());
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Works like the album menu, but stores the artist id and runs ArtistSongsTask.
     */
    private void showArtistMenu(final ItemViewHolder holder, final int position) {
        holder.artistMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedPosition = position;
                artistId = ((QueueEntry) items.get(position)).getId();
                final PopupMenu popupMenu = new PopupMenu(activity, holder.artistMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_artist_search);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        new ArtistSongsTask().execute(item.getItemId());
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Passes nothing in the intent; AlbumDetailActivity is started after onClick has written the
     * album's id and title into navState.
     */
    private void openAlbumDetail() {
        Intent intent = new Intent(activity, AlbumDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Like openAlbumDetail, relies on navState.artistId and sessionArtist being set just before
     * the call.
     */
    private void openArtistDetail() {
        Intent intent = new Intent(activity, ArtistDetailActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return (items.size());
    }

    // 0 = song, 1 = album, 2 = artist, 10 = section header, 3 = anything else
    @Override
    public int getItemViewType(int position) {
        // The checks run in order and the first matching class wins; for example a String item
        // such as a header label yields 10, and an item of none of the four classes yields 3,
        // which createHolder renders with the song layout.
        return items.get(position) instanceof SongInfo
                ? 0
                : items.get(position) instanceof TrackEntry
                ? 1
                : items.get(position) instanceof QueueEntry
                ? 2
                : items.get(position) instanceof String
                ? 10
                : 3;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Every holder comes from createHolder, so the cast to ItemViewHolder holds.
        releaseViewHolder((ItemViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ItemViewHolder) holder, position);
    }

    public void releaseViewHolder(ItemViewHolder holder) {

    }

    /**
     * Fills the views for the row's type and, for songs, albums and artists, rebinds the menu
     * listener with this position; rows of type 3 are left unfilled.
     */
    public void bindItem(ItemViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 0:
                SongInfo song = (SongInfo) items.get(position);
                holder.songTitle.setText(song.getTitle());
                // The second line shows the song's getPath value.
                holder.songArtist.setText(song.getPath());
                showSongMenu(holder, position);
                break;
            case 1:
                TrackEntry album = (TrackEntry) items.get(position);
                holder.albumTitle.setText(album.getTitle());
                holder.albumArtist.setText(album.getPath());
                showAlbumMenu(holder, position);
                break;
            case 2:
                QueueEntry artist = (QueueEntry) items.get(position);
                holder.artistName.setText(artist.getTitle());
                // The album count comes from the artist's getDuration value and the song count
                // from getPosition, each rendered through a plural resource before the two are
                // combined into one line.
                String albumCount = AppUtils.getQuantityText(activity, R.plurals.Nalbums, artist.getDuration());
                String songCount = AppUtils.getQuantityText(activity, R.plurals.Nsongs, artist.getPosition());
                holder.songCounts.setText(AppUtils.combineTwoStrings(activity, albumCount, songCount));
                showArtistMenu(holder, position);
                break;
            case 10:
                String header = (String) items.get(position);
                holder.sectionHeader.setText(header);
                break;
        }
    }

    /**
     * Replaces the whole list and reports it as a removal of every old row followed by an
     * insertion of every new one; for example, going from 5 items to 3 notifies removal of 5 rows
     * starting at 0, then insertion of 3 rows starting at 0.
     */
    public void setItems(List items) {
        int oldSize = this.items.size();

        // A null list becomes an empty one, so the adapter then shows no rows and the insertion
        // notice covers zero items.
        if (items == null) {
            items = new ArrayList();
        }
        // With no old rows there is nothing to announce as removed, and the initial empty list is
        // simply replaced.
        if (oldSize == 0) {
            this.items = items;
        } else {
            // The old list is emptied before the reference moves to the new one; the removal
            // notice follows the swap and uses the size saved beforehand.
            this.items.clear();
            this.items = items;
            notifyItemRangeRemoved(0, oldSize);
        }

        notifyItemRangeInserted(0, items.size());
    }

    /**
     * Inflates one layout per type code and wraps it in the shared holder class; unknown codes,
     * including 3, get the song layout.
     */
    public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_m_song, parent, false);
                return new ItemViewHolder(v);
            case 1:
                v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_m_album_search, parent, false);
                return new ItemViewHolder(v);
            case 2:
                v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_m_artist_list, parent, false);
                return new ItemViewHolder(v);
            case 10:
                // The header layout is inflated with no parent, unlike the other rows.
                v = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.item_m_search_header, null);
                return new ItemViewHolder(v);
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent, false);
                return new ItemViewHolder(v);
        }
    }

    /**
     * Assumes the item at this position is a SongInfo; the song's id goes to
     * MusicPlayer.removeTrack before the row leaves the list.
     */
    public void removeItem(int position) {
        long songId = ((SongInfo) items.get(position)).getId();
        MusicPlayer.removeTrack(songId);
        // The row is announced as removed, then the shifted tail as changed, so every later row is
        // rebound with its new index.
        notifyItemRemoved(position);
        items.remove(position);
        // For example, with 6 items and position 2, 5 items remain after the removal, and rows 2
        // to 4 (a count of 3) are marked changed.
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * Copies the ids of the last loaded album or artist songs in list order; for songs with ids 7
     * and 12 it returns [7, 12], and for an empty load it returns an empty array.
     */
    public long[] getSongIds() {
        long[] songIds = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++) {
            songIds[i] = songs.get(i).getId();
        }

        return songIds;
    }

    /**
     * Loads every song of artistId off the main thread, then runs the chosen menu action on the
     * main thread; the menu item id passes through doInBackground unchanged as the task's result.
     */
    private class ArtistSongsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... menuId) {
            // Only the first argument is used; both callers pass exactly one menu id to execute.
            int id = menuId[0];
            songs = SongRepository.getSongsForArtist(activity, artistId);

            return id;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Menu ids that match no case do nothing; play, play next and queue take their ids
            // from getSongIds, while the playlist dialog and share use the loaded songs list
            // itself.
            switch (result) {
                case R.id.popup_song_play:
                    MusicPlayer.playAll(activity, getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                    break;
                case R.id.popup_song_play_next:
                    MusicPlayer.playNext(activity, getSongIds(), -1L, AppUtils.PlaySource.NA);
                    break;
                case R.id.popup_song_addto_queue:
                    MusicPlayer.addToQueue(activity, getSongIds(),-1L, AppUtils.PlaySource.NA);
                    break;
                case R.id.popup_song_addto_playlist:
                    AddToPlaylistDialog.forSongs(songs).show(((AppCompatActivity) activity).getSupportFragmentManager(),
                            activity.getString(R.string.add_to_playlist));
                    break;
                case R.id.popup_share:
                    AppUtils.shareSongs(activity, songs);
                    break;

            }
        }
    }

    /**
     * Album counterpart of ArtistSongsTask, loading the songs for albumId through AlbumSongLoader.
     */
    private class AlbumSongsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... menuId) {
            int id = menuId[0];
            songs = AlbumSongLoader.getSongsForAlbum(activity, albumId);

            return id;
        }

        // Playback and playlist actions are posted with a short delay
        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case R.id.popup_song_play:
                    // The runnable calls getSongIds only when it runs, so it uses whatever songs
                    // holds 50 ms later.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.playAll(activity, getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_play_next:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.playNext(activity, getSongIds(), -1L, AppUtils.PlaySource.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_queue:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.addToQueue(activity, getSongIds(),-1L, AppUtils.PlaySource.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_playlist:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddToPlaylistDialog.forSongs(songs).show(((AppCompatActivity) activity).getSupportFragmentManager(),
                                    "ADD_PLAYLIST");
                        }
                    }, 50);
                    break;
                // Sharing runs at once, without going through the handler.
                case R.id.popup_share:
                    AppUtils.shareSongs(activity, songs);
                    break;

            }
        }
    }
}

/*
 * Shows genres as animated rows in a RecyclerView, where a tap opens the genre's detail screen, a
 * long press starts multi-select, and a popup menu offers per-genre actions. A tap outside
 * selection mode writes the genre's name and id into the shared PlayerState singleton, then starts
 * GenresDetailActivity 50 ms later. A menu choice starts a GenreSongsTask, which loads the genre's
 * songs off the UI thread and then posts the matching action on handler after a delay. Each action
 * first copies its songs into the songs field, because getSongIds and removeItem read that field.
 * Selection lives in each MediaEntry's active flag, which getSelectedCount, getSelectedGenres and
 * the selected-song helpers read back.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.BaseActivity;
import com.evbevia.etmusicplayerpro.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.query.GenreSongLoader;
import com.evbevia.etmusicplayerpro.model.MediaEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

public class GenresAdapter extends RecyclerView.Adapter {

    /**
     * The adapter owns this list. setGenres copies entries into it and does not keep the caller's
     * list, so later changes to the caller's list are not seen here.
     */
    private List<MediaEntry> genres = new ArrayList<>();
    /**
     * Holds the index bound last. The next bind compares against it to pick the entry animation: a
     * higher index slides up from the bottom, and a lower or equal one slides down from the top.
     */
    private int lastPosition = 0;
    private Activity activity;
    /**
     * A Handler built with no Looper argument binds to the thread that constructs the adapter, so
     * every delayed menu action runs on that thread.
     */
    final Handler handler = new Handler();
    /**
     * genreId and selectedPosition hold the row whose popup menu was opened last. Each background
     * task keeps its own copy of them, so opening a second menu before the first action runs
     * leaves that action on its own row.
     */
    long genreId;
    int selectedPosition;
    /**
     * This adapter writes selectionMode on a long press, and genreName and genreId just before it
     * opens the detail screen.
     */
    PlayerState playerState;

    public GenresAdapter(Activity activity) {
        this.activity = activity;
        playerState = PlayerState.getInstance();
    }

    /**
     * This holds songs of the genre whose delayed menu action ran last. It stays null until a menu
     * action has run once, so getSongIds and removeItem would throw before that.
     */
    private List<SongInfo> songs;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        return createGenreViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return (genres != null) ? genres.size() : 0;
    }

    // Creates the view holder
    public GenreViewHolder createGenreViewHolder(final ViewGroup parent, int viewType) {
        // The view is stored in the shared itemView field, declared further down, which every call
        // overwrites. Only the returned holder keeps its own view.
        itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_genres, parent, false);
        return new GenreViewHolder(itemView);

    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((GenreViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // clears the running animation of a recycled row
        clearItemAnimation((GenreViewHolder) holder);
    }

    public void clearItemAnimation(GenreViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    // Configures the row's title and song count
    public void bindItem(final GenreViewHolder holder, final int index) {

        // The count text is the entry's getPosition value followed by the localized word for
        // songs.
        holder.titleView.setText(genres.get(index).getTitle());
        holder.songCountView.setText(genres.get(index).getPosition() + " " + activity.getString(R.string.songs));

        // animate the item
        Animation animation = AnimationUtils.loadAnimation(activity, (index > lastPosition)
                ? R.anim.up_from_bottom
                : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        // A color of 0 is fully transparent, so a recycled row that was highlighted for another
        // entry loses its highlight.
        holder.rowView.setBackgroundColor(genres.get(index).isActive() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);
        lastPosition = index;
        holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The first long press turns selection mode on. Nothing in this adapter turns it
                // off again.
                if (!playerState.selectionMode) {
                    playerState.selectionMode = true;
                }
                // tells the following click that the long press already toggled this row
                genres.get(index).selected = true;
                genres.get(index).setActive(!genres.get(index).isActive());
                holder.rowView.setBackgroundColor(genres.get(index).isActive() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onPlaybackUpdate();
                }
                // Returning false also lets the row's click fire. Because of the selected flag,
                // the row then flips only once per long press and not twice.
                return false;
            }
        });
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!playerState.selectionMode) {

                    // The genre is read from genres by index only when the 50 ms delay ends, not
                    // at tap time.
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    playerState.genreName = genres.get(index).getTitle();
                                    playerState.genreId = genres.get(index).getId();
                                    openGenreDetail();

                                }
                            }, 50);

                } else if (!genres.get(index).selected) {
                    // In selection mode a plain tap toggles the row, except for the tap that
                    // directly follows a long press.
                    genres.get(index).setActive(!genres.get(index).isActive());
                    holder.rowView.setBackgroundColor(genres.get(index).isActive() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onPlaybackUpdate();
                    }
                }
                // The flag is cleared on every click, so only the first click after a long press
                // is skipped.
                genres.get(index).selected = false;
            }
        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                selectedPosition = index;
                genreId = genres.get(index).getId();
                PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_genres);

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The menu item id is the task's parameter and comes back unchanged as its
                        // result, which tells onPostExecute which action to run.
                        new GenreSongsTask().execute(item.getItemId());
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * This task runs on a background thread. It loads every song of its genre, then dispatches the
     * chosen menu action on the UI thread.
     */
    private class GenreSongsTask extends AsyncTask<Integer, Integer, Integer> {

        // The row and genre of the menu that started this task, and the genre's songs; each
        // delayed action puts the songs back into the shared field before it reads it.
        private final int row = selectedPosition;
        private final long genre = genreId;
        private List<SongInfo> genreSongs;

        protected Integer loadGenreSongs(Integer... params) {

            int menuId = params[0];
            // This runs on the background thread. AsyncTask makes genreSongs, written here,
            // visible to onPostExecute on the UI thread.
            genreSongs = GenreSongLoader.getSongsForGenre(activity, genre);

            return menuId;
        }

        protected void handleMenuResult(Integer id) {
            // An id that matches no case does nothing, and the loaded songs are dropped.
            switch (id) {

                case R.id.popup_share:
                    // Every action is delayed, 500 ms here and 1000 ms for play. Each one acts on
                    // this task's row and songs, whatever menu was opened meanwhile.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            AppUtils.shareSongs(activity, songs);
                        }
                    }, 500);
                    break;

                case R.id.popup_song_delete:

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            // The title is looked up again by row when the delay ends, so a list
                            // change during the delay can point at another genre. The adapter and
                            // row are passed so that a successful delete can call removeItem.
                            AppUtils.confirmDeleteGenre(activity, genres.get(row).getTitle(), getSongIds(),
                                    GenresAdapter.this, row);
                        }
                    }, 500);

                    break;
                case R.id.popup_song_addto_queue:

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            MusicPlayer.addToQueue(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);


                    break;
                case R.id.popup_song_addto_playlist:

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            // The cast needs the adapter's activity to be an AppCompatActivity, or
                            // it throws ClassCastException when the delay ends.
                            AddToPlaylistDialog.forSongs(songs).show(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 500);

                    break;
                case R.id.popup_song_play_next:

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            MusicPlayer.playNext(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);

                    break;
                case R.id.popup_song_play:

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songs = genreSongs;
                            // Start index 0 begins playback at the genre's first loaded song.
                            MusicPlayer.playAll(activity, getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                        }
                    }, 1000);

                    // The now-playing screen opens as soon as the task finishes, about one second
                    // before the delayed playAll runs.
                    BitmapLoader.openNowPlaying(activity);
                    break;
            }
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return loadGenreSongs(params);
        }

        @Override
        protected void onPostExecute(Integer id) {
            handleMenuResult(id);
        }

    }


    /**
     * The intent carries no extras, so the detail screen has to take the genre from the
     * PlayerState fields that the tap handler set just before.
     */
    private void openGenreDetail() {


        Intent intent = new Intent(activity, GenresDetailActivity.class);
        activity.startActivity(intent);


    }

    /**
     * A null argument is treated as an empty list.
     */
    public void setGenres(List<MediaEntry> mediaEntries) {

        if (mediaEntries == null) mediaEntries = new ArrayList<>();

        int previousSize = genres.size();

        if (previousSize != 0) {
            genres.clear();
            genres.addAll(mediaEntries);
            // Every old row is reported removed and then every new row inserted. For example, 4
            // old and 6 new entries report 4 removed at 0, then 6 inserted at 0.
            notifyItemRangeRemoved(0, previousSize);
        } else {

            genres.addAll(mediaEntries);
        }
        notifyItemRangeInserted(0, genres.size());

    }

    /**
     * Each song of the genre acted on last is passed to MusicPlayer.removeTrack by id before the
     * row is dropped. position must be a valid index into genres.
     */
    public void removeItem(int position) {
        for (int i = 0; i < songs.size(); i++) {

            MusicPlayer.removeTrack(songs.get(i).getId());
        }
        // The row is reported as removed, the entry is dropped, and the shifted tail is reported
        // as changed so it rebinds with its new positions. For example, removing index 2 from 6
        // rows reports 1 row removed and 3 changed.
        notifyItemRemoved(position);
        genres.remove(position);
        notifyItemRangeChanged(position, genres.size() - position);

    }


    /**
     * rowView is the inflated root itself, so the row's click, long-press and background color
     * apply to the whole item.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView songCountView;
        View rowView;
        ImageView menuButton;


        public GenreViewHolder(View view) {
            super(view);

            this.rowView = view;
            this.titleView = ((TextView) view.findViewById(R.id.mgenres_title));
            this.songCountView = ((TextView) view.findViewById(R.id.mgenres_totoalSong));
            this.menuButton = ((ImageView) view.findViewById(R.id.mgenres_popupmenu));
        }
    }

    private View itemView;

    /**
     * Copies the song ids of the genre acted on last, in list order. An empty songs list gives an
     * empty array.
     */
    public long[] getSongIds() {
        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }

        return ret;
    }

    /**
     * Counts the entries whose active flag is set, which is the flag the long press and
     * selection-mode taps toggle.
     */
    public int getSelectedCount() {

        if (genres == null) {
            return 0;
        }
        int count = 0;

        for (MediaEntry genre : genres) if (genre.isActive()) count++;

        return count;
    }

    public List<MediaEntry> getSelectedGenres() {
        List<MediaEntry> selectedGenres = new ArrayList<>();

        if (genres == null) return selectedGenres;

        for (MediaEntry item : genres) if (item.isActive()) selectedGenres.add(item);


        return selectedGenres;
    }

    /**
     * Runs one GenreSongLoader query per selected genre on the calling thread. Results are
     * appended in selection order, and a song in two selected genres is added twice.
     */
    public ArrayList<SongInfo> getSelectedSongs() {
        ArrayList<SongInfo> songs = new ArrayList<>();
        for (MediaEntry genre : getSelectedGenres()) {
            songs.addAll(GenreSongLoader.getSongsForGenre(activity, genre.getId()));
        }

        return songs;

    }

    public long[] getSelectedSongIds() {
        ArrayList<SongInfo> songs = getSelectedSongs();
        if (songs.size() == 0) return new long[0];

        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }

        return ret;
    }


}

/*
 * Backs a RecyclerView list of songs in which each row shows a title, a second line and a
 * duration, and carries tap, long-press and overflow-menu handlers. Outside selection mode, a tap
 * plays the whole list from the tapped row, with a one-second guard against repeated taps. A long
 * press switches the shared PlayerState into selection mode, and later taps toggle each song's
 * active flag, which getSelectedCount, getSelectedSongs and getSelectedSongIds read back.
 * Overflow-menu actions run through a Handler after a short delay and act on the row position
 * captured at bind time.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.AlbumDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.ArtistDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.BaseActivity;
import com.evbevia.etmusicplayerpro.Activity.DataActivity;
import com.evbevia.etmusicplayerpro.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.GenresDetailActivity;
import com.evbevia.etmusicplayerpro.Activity.MainActivity;
import com.evbevia.etmusicplayerpro.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Also implements INameableAdapter so the scrollbar library can ask for a letter per row through
 * getCharacterForElement.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> implements INameableAdapter {

    /**
     * Shared PlayerState singleton, read for showPlaceholders and selectionMode and written by the
     * long-press and menu handlers.
     */
    private PlayerState appState;
    /**
     * One timestamp for the whole adapter, so the one-second tap guard applies across all rows,
     * not per row.
     */
    private long lastClickTime = 0;
    private List<SongInfo> songs = new ArrayList<>();
    /**
     * Starts at -1, and removeSong only ever shifts it down; with -1 no removed position is
     * smaller, so it stays -1.
     */
    private int anchorPosition = -1;
    private int highlightedPosition = -1;
    private View inflatedView;
    /**
     * Position of the most recent bind, compared against the next bind to choose the slide
     * direction; starting at 0 means a first bind at position 0 slides down from the top.
     */
    private int lastBoundPosition = 0;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the adapter must
     * be built on a thread with a Looper for the delayed menu actions to run there.
     */
    final android.os.Handler handler = new android.os.Handler();
    private Activity activity;


    public SongAdapter(Activity activity) {
        this.activity = activity;
        appState = PlayerState.getInstance();
    }
    /**
     * Keeps the caller's list itself, so the clear and addAll calls in updateSongs and the remove
     * in removeSong change that same list.
     */
    public SongAdapter(Activity activity, List<SongInfo> songs) {
        this.songs = songs;
        appState = PlayerState.getInstance();
        this.activity = activity;
    }


    /**
     * True only for a position that get() can read, from 0 to size - 1.
     */
    private boolean isValidIndex(List<SongInfo> songArrList, int position) {
        boolean flag ;
        if (songArrList.size() <= position || position < 0) {
            flag = false;
        } else {
            flag = true;
        }
        return flag;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so getSongIds then returns an empty array.
        if (songs != null){
            return songs.size();
        }else {
            return 0;
        }
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindSongRow(holder, position);
    }

    @Override
    public void onViewRecycled(SongViewHolder holder) {
        this.releaseViewHolder(holder);
    }

    /**
     * Caches the row's child views once per inflation so each bind only sets text and listeners.
     */
    public static class SongViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView artistView;
        TextView durationView;
        LinearLayout endLayout;
        View rowView;


        public SongViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;
            titleView = itemView.findViewById(R.id.msong_title);
            artistView = itemView.findViewById(R.id.msong_artist);
            endLayout = itemView.findViewById(R.id.end_layout);
            durationView = itemView.findViewById(R.id.txtDuration);

        }

        /**
         * Returns the holder's current adapter position, which RecyclerView reports as -1 when the
         * holder is not bound to a row.
         */
        public int getSongPosition() {
            return getAdapterPosition();
        }
    }

    public void releaseViewHolder(SongViewHolder holder) {
        super.onViewRecycled(holder);
        // Stops the slide animation started in bindSongRow so a recycled view does not carry it
        // into its next row.
        holder.itemView.clearAnimation();
    }

    /**
     * Runs on every bind, so the listeners are replaced each time and close over this bind's
     * songPosition and holder.
     */
    public void bindSongRow(SongViewHolder holder, final int songPosition) {
        if (!appState.showPlaceholders) {
            holder.titleView.setText(songs.get(songPosition).getTitle());
            // Parsed as ArtistDetailActivity OR (not AlbumDetailActivity AND sort order "album"),
            // and a true result shows the song path. For example, in an artist screen the path is
            // shown; in MainActivity with sort order "album" the path is shown; in an album
            // screen, or in MainActivity with any other order, the artist is shown.
            if (activity instanceof ArtistDetailActivity || !(activity instanceof AlbumDetailActivity) && AppSettings.getInstance(this.activity).getSongSortOrder().equals("album")) {
                holder.artistView.setText(this.songs.get(songPosition).getPath());
            } else {
                holder.artistView.setText(songs.get(songPosition).getArtist());
            }
        } else {
            // Placeholder rows labelled with the bound position
            holder.titleView.setText(this.activity.getString(R.string.songs) + " " + String.valueOf(songPosition));
            holder.artistView.setText(this.activity.getString(R.string.artists) + " " + String.valueOf(songPosition));
        }
        // The duration comes from the real song even in placeholder mode, so the list must still
        // hold an entry at this position.
        holder.durationView.setText(AppUtils.formatDuration(this.activity, songs.get(songPosition).getDurationSeconds()));
        // A colour value of 0 is fully transparent, so inactive rows show whatever lies behind
        // them.
        holder.rowView.setBackgroundColor(songs.get(songPosition).isActive() ? ContextCompat.getColor(this.activity, R.color.multiselected) : 0);

        // Slide in from below when scrolling down, from above when scrolling up
        Animation animation = AnimationUtils.loadAnimation(this.activity, songPosition > lastBoundPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        // Updated after the direction is chosen, so the next bind compares against this one.
        // Binding 5 after 4 slides up from the bottom, and binding 3 after 4 slides down from the
        // top.
        lastBoundPosition = songPosition;

        holder.rowView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!appState.selectionMode) {
                    appState.selectionMode = true;
                }

                // Returning false below leaves the press unconsumed, so the click listener also
                // fires on release. Marking selected here makes that click skip its own toggle and
                // then clear the flag, so the long press toggles active exactly once.
                songs.get(songPosition).selected = true;
                songs.get(songPosition).setActive(!songs.get(songPosition).isActive());
                holder.rowView.setBackgroundColor(songs.get(songPosition).isActive() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                // Only BaseActivity hosts are told of the change; other activities get no
                // callback.
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onPlaybackUpdate();
                }

                return false;
            }
        });

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode this branch is skipped, so taps only toggle rows and never
                // start playback.
                if (!appState.selectionMode) {
                    // Ignore repeated taps within one second
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - lastClickTime >= 1000) {
                        lastClickTime = currentTimeMillis;
                        // Passes the ids of the entire list plus the tapped index, so playback
                        // covers every song, starting from this one.
                        MusicPlayer.playAll(activity, getSongIds(), songPosition, -1L, AppUtils.PlaySource.NA, false);
                    }
                } else if (isValidIndex(songs, songPosition) && !songs.get(songPosition).selected) {
                    songs.get(songPosition).setActive(!songs.get(songPosition).isActive());
                    holder.rowView.setBackgroundColor(songs.get(songPosition).isActive() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onPlaybackUpdate();
                    }
                }
                // Runs after either branch, so the long-press marker lasts for at most one click.
                // A stale position is caught and only logged.
                try {
                    songs.get(songPosition).selected = false;


                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        });

        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(activity, holder.endLayout, Gravity.END);

                // These six activity types get one menu and AlbumDetailActivity gets another. A
                // host of any other type inflates nothing and shows an empty popup.
                if (activity instanceof ArtistDetailActivity || activity instanceof MainActivity || activity instanceof DataActivity ||
                        activity instanceof GenresDetailActivity || activity instanceof FolderDetailActivity || activity instanceof PlaylistDetailActivity) {
                    popupMenu.inflate(R.menu.option_song_has_edit_tab);
                }
                if (activity instanceof AlbumDetailActivity) {
                    popupMenu.inflate(R.menu.song_option_album);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.popup_song_play:
                                // Playback is posted 1000 ms later, while openNowPlaying runs at
                                // once, so the now-playing screen is opened before the queue is
                                // started.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicPlayer.playAll(activity, getSongIds(), songPosition, -1L, AppUtils.PlaySource.NA, false);
                                    }
                                }, 1000);

                                BitmapLoader.openNowPlaying(activity);
                                break;

                            case R.id.popup_song_play_next:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Wraps the single song id in a one-element array because
                                        // playNext takes an array of ids.
                                        long[] list = new long[]{(songs.get(songPosition).getId())};
                                        MusicPlayer.playNext(activity, list, -1L, AppUtils.PlaySource.NA);
                                    }
                                }, 200);
                                break;

                            case R.id.popup_song_addto_queue:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        long[] list = new long[]{(songs.get(songPosition).getId())};
                                        MusicPlayer.addToQueue(activity, list, -1L, AppUtils.PlaySource.NA);
                                    }
                                }, 200);
                                break;

                            case R.id.popup_song_addto_playlist:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Casts the host to AppCompatActivity for its support
                                        // FragmentManager, so this action requires an
                                        // AppCompatActivity host.
                                        AddToPlaylistDialog.forSong(songs.get(songPosition)).show(((AppCompatActivity) activity).getSupportFragmentManager(), activity.getString(R.string.add_to_playlist));
                                    }
                                }, 200);

                                break;

                            case R.id.popup_song_goto_album:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Both values are stored in the shared PlayerState before
                                        // openAlbumDetail is called, which receives only the
                                        // activity. The title stored is the song's path, not an
                                        // album name.
                                        appState.sessionId = songs.get(songPosition).getAlbumId();
                                        appState.sessionTitle = songs.get(songPosition).getPath();

                                        BitmapLoader.openAlbumDetail(activity);
                                    }
                                }, 200);

                                break;
                            case R.id.popup_song_goto_artist:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Same pattern as the album case: the artist id and name
                                        // go into PlayerState first, and then the artist screen is
                                        // opened with only the activity.
                                        appState.artistId = songs.get(songPosition).getArtistId();
                                        appState.sessionArtist = songs.get(songPosition).getArtist();

                                        BitmapLoader.openArtistDetail(activity);
                                    }
                                }, 200);

                                break;
                            case R.id.popup_song_share:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        activity.startActivity(Intent.createChooser(AppUtils.createShareIntent(activity, songs.get(songPosition).getId()), activity.getString(R.string.share)));
                                    }
                                }, 200);

                                break;

                            case R.id.popup_song_delete:
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The position is read 200 ms after the tap. If the list
                                        // has shrunk meanwhile, the IndexOutOfBoundsException is
                                        // logged and no confirmation appears.
                                        try {
                                            long[] deleteIds = {songs.get(songPosition).getId()};

                                            // Passes this adapter and the row position along with
                                            // the id and title to the confirmation helper.
                                            AppUtils.confirmDeleteSong(activity, songs.get(songPosition).getTitle(), deleteIds, SongAdapter.this, songPosition);
                                        } catch (IndexOutOfBoundsException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, 200);

                                break;
                        }
                        // Returning false reports the item as unhandled, after the action has
                        // already been posted.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Replaces the contents of the existing list instead of swapping references, then reports all
     * old rows removed and all new ones inserted. For example, with 5 old and 3 new songs this
     * reports removal of (0, 5) and insertion of (0, 3); with 0 old songs only the insertion is
     * reported.
     */
    public void updateSongs(List<SongInfo> songs) {
        if (songs == null) {
            songs = new ArrayList<>();
        }

        int oldSize = this.songs.size();
        if (oldSize != 0) {
            this.songs.clear();
            this.songs.addAll(songs);

            notifyItemRangeRemoved(0, oldSize);
        } else {
            this.songs.addAll(songs);
        }

        notifyItemRangeInserted(0, songs.size());
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching (false) because RecyclerView attaches the row itself. The
        // field keeps only the latest inflated view.
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent, false);
        return new SongViewHolder(inflatedView);
    }

    @Override
    public Character getCharacterForElement(int i) {
        // Any index outside the list, and a null or empty list, falls through to '#'.
        if (songs != null && songs.size() != 0  && songs.size() > i) {
            try {
                // An empty title raises StringIndexOutOfBoundsException and a null title raises
                // NullPointerException; both are caught and give '#'.
                return songs.get(i).getTitle().charAt(0);
            } catch (StringIndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }

        }
        return '#';
    }

    public long[] getSongIds() {
        // Ids follow list order, so index i here matches row i and the songPosition handed to
        // playAll.
        long[] ret = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }

    public int getSelectedCount() {
        if (songs == null) {
            return 0;
        } else {
            int selected = 0;

            for (SongInfo song : songs) {
                if (song.isActive()) {
                    selected++;
                }
            }

            return selected;
        }
    }

    public void removeSong(int position) {
        // Keeps anchorPosition on the same song when an earlier row disappears. For example, with
        // an anchor at 4, removing row 2 moves it to 3.
        if (position < anchorPosition) {
            anchorPosition--;
        }

        // The track is removed from MusicPlayer before the row leaves this list, while
        // songs.get(position) still refers to it.
        MusicPlayer.removeTrack(songs.get(position).getId());

        // Reports the row as removed and every row after it as changed, so shifted rows rebind
        // with fresh positions.
        notifyItemRemoved(position);
        songs.remove(position);
        // The count is taken after the removal. For example, with 10 songs and removal at 3, 9
        // remain and the changed range is (3, 6).
        notifyItemRangeChanged(position, songs.size() - position);
    }

    /**
     * Collects songs whose active flag is set, which is the same flag the row highlight and
     * getSelectedCount use.
     */
    public ArrayList<SongInfo> getSelectedSongs() {
        ArrayList<SongInfo> selectedSongs = new ArrayList<>();

        for (SongInfo song : songs) {
            if (song.isActive()) {
                selectedSongs.add(song);
            }
        }

        return selectedSongs;
    }

    public long[] getSelectedSongIds() {
        ArrayList<SongInfo> selectedSongs = getSelectedSongs();
        // Both the list and the count come from the active flag, so selectedSize equals
        // selectedSongs.size() and the loop below stays in range.
        int selectedSize = getSelectedCount();

        if (selectedSize > 0) {
            long[] selectedSongIds = new long[selectedSize];

            for (int j = 0; j < selectedSize; j++) {
                selectedSongIds[j] = selectedSongs.get(j).getId();
            }

            return selectedSongIds;
        } else {
            // With no active songs, the result is an empty array, never null.
            return new long[]{};
        }
    }
}

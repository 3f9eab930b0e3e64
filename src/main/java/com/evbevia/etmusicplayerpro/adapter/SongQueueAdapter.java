/*
 * Backs a reorderable RecyclerView song list that serves both the playing-queue screen and the
 * playlist-detail screen, and it branches on which of those two activity types it was given. Each
 * row shows title, artist and duration, and in the queue screen the current track is highlighted.
 * A per-row popup menu sends actions to MusicPlayer, to helper utilities and to the shared
 * PlayerState singleton. Pressing the drag handle starts a drag through the DragStartListener.
 * Each onItemMove swaps the rows and mirrors the swap into the player queue or the MediaStore
 * playlist, and it records the touched positions, which onDragFinished rebinds. Removals update
 * the local list, the player or playlist, and the tracked playing index.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.PlayingQueueActivity;
import com.evbevia.etmusicplayerpro.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.NonScrollLayout;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.helpers.DragStartListener;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchAdapter;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchViewHolder;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.evbevia.etmusicplayerpro.widgets.MusicVisualizer;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class SongQueueAdapter extends RecyclerView.Adapter<SongQueueAdapter.SongViewHolder> implements ItemTouchAdapter, INameableAdapter {

    /**
     * Backing list for the rows. setSongs refills this same instance in place, and getSongs hands
     * it out directly.
     */
    private List<SongInfo> songs = new ArrayList<>();
    private Activity activity;
    /**
     * Index of the playing row, where -1 means none. It is shifted down when an earlier row is
     * removed, and it follows the row through a drag swap.
     */
    private int playingIndex = -1;
    private int offset = 0;
    /**
     * Positions touched during the current drag, with no duplicates. flushChangedPositions rebinds
     * them and then replaces the list with an empty one.
     */
    private List<Integer> changedPositions = new ArrayList<>();
    /**
     * Shared PlayerState singleton. Display flags are read from it, and selections and edit flags
     * are written to it so other screens can use them.
     */
    PlayerState settings;
    private int lastPlayingIndex = -1;
    /**
     * Receives the holder when the drag handle is pressed, so a drag can only start from the
     * handle.
     */
    private final DragStartListener dragStartListener;

    public SongQueueAdapter(Activity activity, DragStartListener dragStartListener) {
        this.activity = activity;
        this.dragStartListener = dragStartListener;
        settings = PlayerState.getInstance();

    }

    @Override
    public int getItemCount() {
        if (songs != null)
            return this.songs.size();

        return 0;
    }

    @Override
    public SongQueueAdapter.SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongQueueAdapter.SongViewHolder holder, int position) {
        bindSongRow(holder, position);
    }

    /**
     * Sets text, colours and listeners on every bind, because a recycled holder still carries the
     * state of its previous row.
     */
    public void bindSongRow(SongQueueAdapter.SongViewHolder holder, int position) {
        // When showPlaceholders is set, rows show a generic label with the row index instead of the song's
        // own title and artist.
        if (!settings.showPlaceholders) {
            holder.titleView.setText(songs.get(position).getTitle());
            holder.artistView.setText(songs.get(position).getArtist());
        } else {
            holder.titleView.setText(activity.getString(R.string.songs)+" "+ String.valueOf(position));
            holder.artistView.setText(activity.getString(R.string.artists)+" "+ String.valueOf(position));

        }

        // Duration is formatted from whole seconds and is shown even in placeholder mode.
        holder.durationView.setText(AppUtils.formatDuration(activity, songs.get(position).getDurationSeconds()));


        // Highlighting applies only on the queue screen; on other screens the text colours come
        // from the inflated layout.
        if (activity instanceof PlayingQueueActivity) {
            // Both the id and the position must match, so another copy of the same song elsewhere
            // in the queue stays unhighlighted.
            if (songs.get(position).getId() == MusicPlayer.getCurrentAudioId() && position == MusicPlayer.getQueuePosition()) {
                int accentColor = getAccentColor();
                holder.titleView.setTextColor(accentColor);
                holder.artistView.setTextColor(accentColor);
                if (MusicPlayer.isPlaying()) {
                    holder.visualizer.setVisibility(View.VISIBLE);
                    holder.visualizer.setColor(accentColor);
                } else {
                    holder.visualizer.setVisibility(View.GONE);
                }
            } else {
                // This reset is needed because a recycled row may still hold the accent colour and
                // a visible visualizer. Theme index 1 uses dark text, and every other theme uses
                // white.
                if (settings.themeIndex == 1) {
                    holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.blackl1));
                    holder.artistView.setTextColor(ContextCompat.getColor(activity, R.color.blackl1));
                } else {
                    holder.titleView.setTextColor(Color.WHITE);
                    holder.artistView.setTextColor(Color.WHITE);
                }
                holder.visualizer.setVisibility(View.GONE);
            }
        }

        // The listeners capture the position at bind time, so the menu actions act on the row as
        // it was when last bound.
        setupMenuClick(holder, position);
        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Only ACTION_DOWN starts a drag. Returning false lets the touch go on to the
                // view's other handlers.
                if (event.getActionMasked() ==
                        MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Builds the popup anchored at the row's end area, with its end edge aligned. The menu
     * resource is chosen by activity type.
     */
    private void setupMenuClick(SongQueueAdapter.SongViewHolder holder, int position) {

        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, holder.endLayout,
                        Gravity.END);

                if (activity instanceof PlaylistDetailActivity) {
                    //popup menu of the playlist detail (editable or automatic playlist)
                    if (settings.playlistType==3)
                    popupMenu.inflate(R.menu.song_option_playlist_detail);
                    else popupMenu.inflate(R.menu.song_option_auto_playlist_detail);

                }

                if (activity instanceof PlayingQueueActivity) {
                    //popup menu of the Queue List
                    popupMenu.inflate(R.menu.song_option_queue);

                }


                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_song_play_next:

                                // The position is bounds-checked before use. The song is then
                                // added to the local list at the player's queue position plus one.
                                // For example, with queue position 2 and row 5, a copy goes in at
                                // index 3 and the original moves to index 6.
                                if (position >= 0 && position < songs.size()) {
                                    long[] ids = {songs.get(position).getId()};
                                    MusicPlayer.playNext(activity, ids, -1L, AppUtils.PlaySource.NA);

                                    int insertPosition = MusicPlayer.getQueuePosition() + 1;
                                    // The tail from the insert point is notified as removed and
                                    // then re-inserted around the list change, so the rows after
                                    // it rebind.
                                    notifyItemRangeRemoved(insertPosition, songs.size());
                                    songs.add(insertPosition, songs.get(position));
                                    notifyItemRangeInserted(insertPosition, songs.size());
                                }
                                break;
                            case R.id.popup_song_goto_album:

                                // openAlbumDetail receives only the activity, so the album id and
                                // song path reach it through the shared state set just before.
                                settings.sessionId = songs.get(position).getAlbumId();
                                settings.sessionTitle = songs.get(position).getPath();
                                BitmapLoader.openAlbumDetail(activity);

                                break;
                            case R.id.popup_song_goto_artist:
                                // Same pattern as the album case: the artist id and name are
                                // stored in the shared state before the screen opens.
                                settings.artistId = songs.get(position).getArtistId();
                                settings.sessionArtist = songs.get(position).getArtist();
                                BitmapLoader.openArtistDetail(activity);
                                break;
                            case R.id.popup_song_play:
                                // Plays the whole list in its shown order, starting at this row.
                                // The playlist screen also opens now-playing.
                                MusicPlayer.playAll(activity, getSongIds(), position, -1L, AppUtils.PlaySource.NA, false);
                                if (activity instanceof PlaylistDetailActivity) {
                                    BitmapLoader.openNowPlaying(activity);
                                }
                                break;
                            case R.id.popup_song_addto_playlist:
                                // The cast to AppCompatActivity is required for the support
                                // fragment manager and throws ClassCastException for any other
                                // activity type.
                                AddToPlaylistDialog.forSong(songs.get(position)).show(((AppCompatActivity) activity).getSupportFragmentManager(), activity.getString(R.string.add_to_playlist));

                                break;
                            case R.id.popup_song_share:
                                activity.startActivity(Intent
                                        .createChooser(AppUtils.createShareIntent(activity, songs.get(position).getId()), activity.getString(R.string.share)));
                                break;
                            case R.id.popup_song_addto_queue:
                                long[] id = {songs.get(position).getId()};
                                MusicPlayer.addToQueue(activity, id, -1L, AppUtils.PlaySource.NA);
                                break;
                            case R.id.popup_song_delete:
                                // A stale position that no longer exists in the list throws
                                // IndexOutOfBoundsException, which is caught and logged so the
                                // menu click does not crash.
                                try {
                                    long[] ids = {songs.get(position).getId()};

                                    AppUtils.confirmDeleteSong(activity, songs.get(position).getTitle(), ids, SongQueueAdapter.this, position);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                break;

                            case R.id.popup_song_remove:
                                // The list is marked as hand-edited, and playingIndex shifts down
                                // when an earlier row goes. For example, with playingIndex 4,
                                // removing row 1 makes it 3. The song leaves the player queue or
                                // the playlist depending on the screen.
                                settings.listEditedByHand = true;
                                if (position < playingIndex) {
                                    playingIndex--;
                                }

                                if (activity instanceof PlayingQueueActivity) {
                                    MusicPlayer.removeTrack(songs.get(position).getId());
                                }
                                if (activity instanceof PlaylistDetailActivity) {
                                    AppUtils.removeFromPlaylist(activity, songs.get(position).getId(), settings.playlistId);
                                    settings.playlistsChanged=true;
                                }
                                notifyItemRangeRemoved(position, songs.size());
                                songs.remove(position);
                                notifyItemRangeInserted(position, songs.size());
                                break;

                            default:
                                break;
                        }

                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * Supplies the scrollbar's index letter, which is the first character of the title. An empty
     * or null title, or an out-of-range position, gives '#': "Abba" gives 'A', and "" gives '#'.
     */
    @Override
    public Character getCharacterForElement(int position) {
        if (songs != null && songs.size() != 0 && songs.size() > position) {
            char s;
            try {
                s = songs.get(position).getTitle().charAt(0);
            } catch (StringIndexOutOfBoundsException | NullPointerException e) {
                s = '#';
                e.printStackTrace();
            }
            return s;
        }
        return '#';
    }

    /**
     * Holds one row's views. A tap on the row either jumps the queue or plays the list, depending
     * on the screen.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemTouchViewHolder {
        public View rootView;
        protected TextView titleView;
        protected TextView artistView;
        TextView durationView;

        LinearLayout endLayout;
        protected MaterialIconView dragHandle;

        private MusicVisualizer visualizer;

        public SongViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(R.id.mqueue_song_title);
            artistView = (TextView) rootView.findViewById(R.id.mqueue_song_artist);
            durationView = (TextView) rootView.findViewById(R.id.txtDuration);
            // The found view is cast to NonScrollLayout, and the assignment compiles only because
            // that type is a LinearLayout.
            endLayout = (NonScrollLayout) rootView.findViewById(R.id.end_layout);

            dragHandle = (MaterialIconView) rootView.findViewById(R.id.reorder);
            visualizer = (MusicVisualizer) rootView.findViewById(R.id.mqueue_visualizer);

            rootView.setOnClickListener(this);

        }

        @Override
        public void onItemSelected() {
            // The row turns light gray while it is being dragged, and onItemClear sets it back to
            // a transparent background.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            itemView.setBackgroundColor(0);
        }

        @Override
        public void onClick(View view) {
            // The adapter position is read when the delayed runnable runs, 100 ms later, so it
            // reflects the list at that moment. It can be NO_POSITION (-1) if the row was removed
            // in the meantime.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (activity instanceof PlayingQueueActivity) {
                        MusicPlayer.setQueuePosition(getAdapterPosition());
                    }
                    if (activity instanceof PlaylistDetailActivity) {
                        MusicPlayer.playAll(activity, SongQueueAdapter.this.getSongIds(), getAdapterPosition(), -1L, AppUtils.PlaySource.NA, false);
                    }
                }
            }, 100);
        }
    }

    /**
     * Null input is treated as empty. Old rows are reported removed and the new ones inserted:
     * with 5 old and 3 new, that is remove(0,5) and then insert(0,3). When the list was empty,
     * only the insertion is sent.
     */
    public void setSongs(List<SongInfo> data) {
        if (data == null) {
            data = new ArrayList<>();
        }

        int preSize = songs.size();

        if (preSize == 0) {
            songs.addAll(data);
        } else {
            songs.clear();
            songs.addAll(data);
            notifyItemRangeRemoved(0, preSize);
        }

        notifyItemRangeInserted(0, data.size());
    }

    /**
     * Swipe removal follows the same steps as the popup's remove action: it sets the edit flag,
     * shifts playingIndex, removes from the player or playlist, and then updates the list.
     */
    @Override
    public void onItemDismiss(int position) {
        settings.listEditedByHand = true;
        if (position < playingIndex) {
            playingIndex--;
        }
        if (activity instanceof PlayingQueueActivity) {
            MusicPlayer.removeTrack(songs.get(position).getId());
        }
        if (activity instanceof PlaylistDetailActivity) {
            AppUtils.removeFromPlaylist(activity, songs.get(position).getId(), settings.playlistId);
            settings.playlistsChanged=true;
        }

        notifyItemRangeRemoved(position, songs.size());
        songs.remove(position);
        notifyItemRangeInserted(position, songs.size());
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        // One layout serves every viewType. attachToRoot is false because the RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song_playing_queue, parent, false);
        return new SongQueueAdapter.SongViewHolder(view);

    }

    @Override
    public void onDragFinished() {
        // Rows swapped during the drag are rebound only once the drag ends, not on every move.
        flushChangedPositions();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // An out-of-range index returns false, so nothing is swapped or mirrored.
        if (fromPosition < 0 || fromPosition >= songs.size() || toPosition < 0 || toPosition >= songs.size()) {
            return false;
        }
        settings.listEditedByHand = true;
        // Collections.swap exchanges two elements. For the adjacent steps a drag produces, this is
        // the same as a move.
        Collections.swap(songs, fromPosition, toPosition);
        addChangedPosition(fromPosition);
        addChangedPosition(toPosition);
        notifyItemMoved(fromPosition, toPosition);

        if (activity instanceof PlayingQueueActivity) {
            // playingIndex follows the swapped row. With playingIndex 3, a move from 3 to 4 gives
            // 4, and a move from 2 to 3 gives 2.
            if (playingIndex == fromPosition) {
                playingIndex = toPosition;
            } else if (playingIndex == toPosition) {
                playingIndex = fromPosition;
            }
            lastPlayingIndex = playingIndex;
            // The player queue receives the same from/to pair, so it stays in the same order as
            // the list.
            MusicPlayer.moveQueueItem(fromPosition, toPosition);
        }
        if (activity instanceof PlaylistDetailActivity) {
            // On the playlist screen, the swap is written to the MediaStore playlist identified by
            // the shared playlistId.
            MediaStore.Audio.Playlists.Members.moveItem(activity.getContentResolver(), settings.playlistId, fromPosition, toPosition);
        }
        return true;
    }


    /**
     * The linear scan skips duplicates. For example, swaps 2→3 and then 3→4 record 2, 3 and 4 once
     * each.
     */
    private void addChangedPosition(int position) {
        for (Integer pos : changedPositions) {
            if (pos.intValue() == position) {
                return;
            }
        }
        changedPositions.add(position);
    }

    private void flushChangedPositions() {
        if (changedPositions.size() > 0) {
            for (Integer pos : changedPositions) {
                try {
                    // Each recorded position is rebound. If the list changed state or shrank, the
                    // exception is logged and the remaining positions are still processed.
                    notifyItemChanged(pos.intValue());
                } catch (IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        changedPositions = new ArrayList<>();
    }

    /**
     * Theme settings 0–7 map to accent_dark_0 through accent_dark_7, and any other value falls
     * back to nicepink. The setting is read again on every call, so a theme change shows on the
     * next bind.
     */
    private int getAccentColor() {
        int selected = AppSettings.getInstance(activity).getThemeSetting();
        int accent = ContextCompat.getColor(activity, R.color.nicepink);
        switch (selected) {
            case 0:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_0);
                break;
            case 1:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_1);
                break;
            case 2:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_2);
                break;
            case 3:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_3);
                break;
            case 4:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_4);
                break;
            case 5:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_5);
                break;
            case 6:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_6);
                break;
            case 7:
                accent = ContextCompat.getColor(activity, R.color.accent_dark_7);
                break;

            default:
                break;
        }

        return accent;
    }

    public void refreshAll() {

        // Every row is reported removed and then re-inserted at the same count, which forces a
        // full rebind.
        notifyItemRangeRemoved(0, songs.size());
        notifyItemRangeInserted(0, songs.size());
    }

    /**
     * Always removes the song from the player queue, whatever the screen. Unlike the popup and
     * swipe removals, it does not set listEditedByHand or touch any playlist.
     */
    public void removeSong(int position) {
        if (position < playingIndex) {
            playingIndex--;
        }

        MusicPlayer.removeTrack(songs.get(position).getId());

        notifyItemRangeRemoved(position, songs.size());
        songs.remove(position);
        notifyItemRangeInserted(position, songs.size());
    }

    public long[] getSongIds() {
        // The ids follow list order, and the array length equals getItemCount, so a list position
        // can be passed to playAll as the start index.
        long[] ret = new long[getItemCount()];
        for (int i = 0; i < getItemCount(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }

    public List<SongInfo> getSongs() {
        // Returns the live backing list, so changes made through it bypass the adapter's
        // notifications.
        return songs;
    }
}

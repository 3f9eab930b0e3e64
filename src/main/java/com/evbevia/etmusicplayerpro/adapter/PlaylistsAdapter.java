/*
 * Lists playlists in a RecyclerView with a popup menu on each row, and gives the fast-scroll bar a
 * first letter for each row. Every bind counts a row's songs by loading them on the UI thread, and
 * picks the source by row index when default playlists are shown. Tapping a row or opening its
 * menu writes playlistType into the PlayerState singleton; a tap also writes the name and id. A
 * menu choice then runs PlaylistSongsTask, which loads songs by that type into the shared
 * playlistSongs field and dispatches the action on the UI thread. getSongIds and mergeTrackFolders
 * read playlistSongs, so a task must have loaded it before either is called.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.annotation.SuppressLint;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.PlaylistDetailActivity;
import com.evbevia.etmusicplayerpro.CustomUI.RenamePlaylistDialog;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.query.AllSongsLoader;
import com.evbevia.etmusicplayerpro.query.PlaylistSongsLoader;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.query.SmartPlaylist;
import com.evbevia.etmusicplayerpro.query.PlaylistRepository;
import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the playlist list. When default playlists are enabled, rows 0, 1 and 2 are the
 * built-in lists: last added, recently played and top tracks. Every row after them is a user playlist.
 */
public class PlaylistsAdapter extends RecyclerView.Adapter implements com.turingtechnologies.materialscrollbar.INameableAdapter {

    /**
     * The adapter owns this list; setPlaylists copies entries into it and does not keep the
     * caller's list.
     */
    private List<Playlist> playlists = new ArrayList<>();
    private int lastPosition = 0;
    private long lastPlaylistId = -1;
    private Activity activity;
    final Handler handler = new Handler();
    private boolean showDefaultPlaylists;
    /**
     * playlistId and selectedPosition hold the row whose popup menu was opened last. The delete
     * dialog and the background task read them.
     */
    long playlistId;
    int selectedPosition;
    /**
     * This is the shared PlayerState singleton, not an app settings store. The playlistType
     * written here picks the song source in PlaylistSongsTask.
     */
    private PlayerState settings = PlayerState.getInstance();


    public PlaylistsAdapter(Activity activity) {
        this.activity = activity;
        showDefaultPlaylists = AppSettings.getInstance(activity).isShowAutoPlaylist();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {

        return createPlaylistViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return (playlists != null) ? playlists.size() : 0;
    }

    // Creates the view holder
    public PlaylistViewHolder createPlaylistViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_playlist, parent, false);
        return new PlaylistViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((PlaylistViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        // clears the running animation of a recycled row
        clearItemAnimation((PlaylistViewHolder) holder);
    }

    public void clearItemAnimation(final PlaylistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    // Configures the row's title and song count
    public void bindViewHolder(final PlaylistViewHolder holder, final int index) {
        holder.titleView.setText(playlists.get(index).getName());
        // Keeping the index and id on the holder gives getSongCountText the row's values for this
        // bind.
        holder.position = index;
        holder.playlistId = playlists.get(index).getId();
        // Loads the whole song list for this row on the UI thread just to count it. For example,
        // with default playlists shown, row 1 builds a RecentlyPlayed SmartPlaylist on every bind.
        String songCount = getSongCountText(holder.position, holder.playlistId);

        holder.songCountView.setText(" "+songCount+" "+activity.getString(R.string.songs));

        // animate the item
        Animation animation = AnimationUtils.loadAnimation(activity, (index > lastPosition)
                ? R.anim.up_from_bottom
                : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        lastPosition = index;

        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.playlistName = playlists.get(index).getName();
                // with default playlists shown, rows 0-2 are the built-in lists; 3 marks a user playlist
                settings.playlistType=AppSettings.getInstance(activity).isShowAutoPlaylist() ?
                        index == 0 ? 0 : index == 1 ? 1 : index == 2 ? 2 : 3 : 3;
                settings.playlistId = playlists.get(index).getId();

                openPlaylistDetail();
            }
        });
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type is set again here because the menu task reads settings.playlistType
                // when it runs, and the last row tap may have set it for another row.
                settings.playlistType=AppSettings.getInstance(activity).isShowAutoPlaylist() ?
                        index == 0 ? 0 : index == 1 ? 1 : index == 2 ? 2 : 3 : 3;
                selectedPosition = index;
                playlistId = playlists.get(index).getId();
                PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);

                // An index is either at most 2 or above 2, so exactly one menu is inflated: rows
                // 0-2 get the default-playlist menu and the rest get the full one.
                if (AppSettings.getInstance(activity).isShowAutoPlaylist()) {
                    if(index<=2) {
                    popupMenu.inflate(R.menu.option_playlist_default);}if (index > 2) {
                        popupMenu.inflate(R.menu.option_playlist);
                    }


                }else{

                    popupMenu.inflate(R.menu.option_playlist);

                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The menu item id is the task's parameter and comes back as its result,
                        // which selects the action in onPostExecute.
                        new PlaylistSongsTask().execute(item.getItemId());
                        return false;
                    }
                });

                popupMenu.show();
            }
        });
    }

    /**
     * The background task writes this field and UI-thread code reads it afterwards. It stays null
     * until a PlaylistSongsTask has run.
     */
    List<SongInfo> playlistSongs;

    @SuppressLint("StaticFieldLeak")
    private class PlaylistSongsTask extends AsyncTask<Integer, Integer, Integer> {

        protected Integer loadPlaylistSongs(Integer... params) {


            int menuId = params[0];

            // The type is read when the task runs, not when the menu opened. Case 3 likewise uses
            // the playlistId field as it stands at that moment. Any other value leaves
            // playlistSongs as it was.
            switch (settings.playlistType) {
                case 0:

                    playlistSongs = AllSongsLoader.getRecentSongs(activity);

                    break;
                case 1:
                    SmartPlaylist recentlyPlayed = new SmartPlaylist(activity, AppUtils.SmartPlaylistType.RecentlyPlayed);

                    playlistSongs = SongLoader2.getSongs(activity, recentlyPlayed.getItems());
                    break;
                case 2:
                    SmartPlaylist topTrack = new SmartPlaylist(activity, AppUtils.SmartPlaylistType.TopTracks);

                    playlistSongs = SongLoader2.getSongs(activity, topTrack.getItems());
                    break;
                case 3:

                    playlistSongs = PlaylistSongsLoader.getSongsInPlaylist(activity, playlistId);
                    break;
            }

            return menuId;
        }

        protected void handleMenuResult(Integer id) {
            switch (id) {

                case R.id.popup_song_delete:

                    // Deleting needs confirmation first. The dialog reads selectedPosition and
                    // playlistId when the user confirms, not when the dialog opens.
                    confirmDeletePlaylist();
                    break;
                case R.id.popup_song_addto_queue:

                    // The ids follow the order of playlistSongs, which is the order the loader
                    // returned.
                    MusicPlayer.addToQueue(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                    break;
                case R.id.popup_song_play_next:

                    MusicPlayer.playNext(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                    break;

                case R.id.popup_share: {
                    // Sharing happens only when PlayerState holds track items. Otherwise
                    // mergeTrackFolders returns null and nothing is shared.
                    List<SongInfo> sharesongs = mergeTrackFolders();
                    if (sharesongs != null) {
                        AppUtils.shareSongs(activity, sharesongs);
                    }
                    break;
                }

                case R.id.popup_rename_playlist:
                    // The cast needs the activity to be an AppCompatActivity. The dialog gets the
                    // id of the row whose menu was opened last.
                    RenamePlaylistDialog.forPlaylist(playlistId).show(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager(), "");
                    break;

                case R.id.popup_song_play:

                    // Playback starts at index 0 of the loaded songs, and the now-playing screen
                    // opens right after.
                    MusicPlayer.playAll(activity, getSongIds(), 0, -1, AppUtils.PlaySource.NA, false);
                    BitmapLoader.openNowPlaying(activity);
                    break;
            }

        }


        @Override
        protected Integer doInBackground(Integer... params) {
            return loadPlaylistSongs(params);
        }

        @Override
        protected void onPostExecute(Integer id) {
            handleMenuResult(id);
        }

    }

    /**
     * No extras are sent; the detail screen takes name, type and id from the PlayerState fields
     * set by the row tap.
     */
    private void openPlaylistDetail() {


        Intent intent = new Intent(activity, PlaylistDetailActivity.class);
        activity.startActivity(intent);


    }

    /**
     * On confirmation, the playlist and its cached image are deleted. Then the tail of rows from
     * selectedPosition is reported as removed and inserted again around dropping the entry.
     */
    private void confirmDeletePlaylist() {
        new MaterialDialog.Builder(activity).title(activity.getString(R.string.delete_playlist))
                .content(activity.getString(R.string.confirm)+ " "+playlists.get(selectedPosition).getName()+" ?").positiveText(activity.getString(R.string.confirm_delete))
                .negativeText(activity.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog,
                                  com.afollestad.materialdialogs.DialogAction which) {
                        // The playlist and its cached image are both keyed by the same id; the
                        // image cache gets it as a string.
                        PlaylistRepository.deletePlaylist(activity, playlistId);

                        BitmapLoader.removePlaylist( activity,String.valueOf(playlistId));

                        notifyItemRangeRemoved(selectedPosition,playlists.size());

                            playlists.remove(selectedPosition);

                        notifyItemRangeInserted(selectedPosition,playlists.size());


                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog,
                          com.afollestad.materialdialogs.DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }
    /**
     * For each loaded song, copies the folder of the first trackItem with the same id; songs with
     * no match keep their folder. The SongInfo objects in playlistSongs are changed in place, and
     * the work grows with songs times trackItems.
     */
    private List<SongInfo> mergeTrackFolders() {
        List<SongInfo> songs = playlistSongs;

        if (settings.trackItems.size() > 0) {
            for (SongInfo song : songs) {
                for (SongInfo trackItem : settings.trackItems) {
                    if (song.getId() == trackItem.getId()) {
                        song.setFolder(trackItem.getFolder());
                        break;
                    }
                }
            }
            return songs;
        } else {
            return null;
        }
    }

    /**
     * A null argument is treated as an empty list.
     */
    public void setPlaylists(List<Playlist> mediaEntries) {


        if (mediaEntries == null) mediaEntries = new ArrayList<>();

        int previousSize = playlists.size();

        if (previousSize != 0) {
            playlists.clear();
            playlists.addAll(mediaEntries);
            // Every old row is reported removed and then every new row inserted. For example, 5
            // old and 2 new entries report 5 removed at 0, then 2 inserted at 0.
            notifyItemRangeRemoved(0, previousSize);
        } else {

            playlists.addAll(mediaEntries);
        }
        notifyItemRangeInserted(0, playlists.size());

    }


    /**
     * position and playlistId are refreshed on every bind, so they always match the row currently
     * shown.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected TextView songCountView;
        ImageView menuButton;
        View rowView;
        protected long playlistId;
        protected int position;

        public PlaylistViewHolder(View view) {
            super(view);

            this.rowView = view;
            this.titleView = ((TextView) view.findViewById(R.id.mplaylist_title));
            this.songCountView = ((TextView) view.findViewById(R.id.mplaylist_totoalSong));
            this.menuButton = ((ImageView) view.findViewById(R.id.mplaylist_popupmenu));
        }
    }

    /**
     * Returns the first character of the row's name, so "Rock" gives 'R'. An empty or null name,
     * or a position beyond the list, gives '#'; the exceptions are printed and not thrown.
     */
    @Override
    public Character getCharacterForElement(int position) {
        if(playlists!=null && playlists.size() > position) {
            try {
                return playlists.get(position).getName().charAt(0);
            } catch (StringIndexOutOfBoundsException | NullPointerException ex) {
                ex.printStackTrace();
            }
        }
        return '#';
    }

    /**
     * Returns the row's song count as text, e.g. "12" for twelve songs, or null when there is no
     * activity. With default playlists on, positions 0-2 load the built-in lists and later
     * positions use playlistId; with them off, playlistId is always used.
     */
    private String getSongCountText(int position,long playlistId) {

        if (activity != null) {

            lastPlaylistId = -1;

           List<SongInfo> songList=null ;

           // with default playlists shown, rows 0-2 are the built-in lists
           if(AppSettings.getInstance(activity).isShowAutoPlaylist()) {

            switch (position) {

                case 0:
                    songList = AllSongsLoader.getRecentSongs(activity);
                    break;
                case 1:
                    SmartPlaylist recentlyPlayed = new SmartPlaylist(activity, AppUtils.SmartPlaylistType.RecentlyPlayed);

                    songList = SongLoader2.getSongs(activity, recentlyPlayed.getItems());
                    break;
                case 2:
                    SmartPlaylist topTrack = new SmartPlaylist(activity, AppUtils.SmartPlaylistType.TopTracks);

                    songList = SongLoader2.getSongs(activity, topTrack.getItems());
                    break;
                default:
                    songList = PlaylistSongsLoader.getSongsInPlaylist(activity, playlistId);
            }
        }else{
               songList = PlaylistSongsLoader.getSongsInPlaylist(activity, playlistId);
           }


            return String.valueOf(songList.size());

        } else {
            return null;
        }
    }


    /**
     * Copies the ids of the songs loaded by the last task, in order; an empty list gives an empty
     * array.
     */
    public long[] getSongIds() {
        long[] ret = new long[playlistSongs.size()];
        for (int i = 0; i < playlistSongs.size(); i++) {
            ret[i] = playlistSongs.get(i).getId();
        }

        return ret;
    }


}

/*
 * Shows artists in a RecyclerView, as grid cells or list rows chosen by useGrid, and lets the user
 * open, multi-select or act on each one. bindArtist fills a row from its QueueEntry and wires
 * three listeners: a click opens the artist detail through PlayerState, a long press enters
 * selection mode and toggles the row's mark, and the overflow icon opens a popup menu. A menu
 * choice starts ArtistMenuTask, which loads that artist's songs on a worker thread and then posts
 * a delayed action. Each action stores those songs in the shared songs field before calling
 * getSongIds or removeArtist, because both read it.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.Activity.BaseActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.query.SongRepository;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter implements INameableAdapter {

    private View inflatedView;
    private Activity activity;
    /**
     * Backing list. It starts empty, and setArtists refills it in place rather than replacing it.
     */
    private List<QueueEntry> artists = new ArrayList<>();
    /**
     * Rows at anchorPosition or scrollTarget skip the entry animation in bindArtist. While both
     * are -1 no row matches, since positions start at 0.
     */
    private int anchorPosition = -1;
    private int scrollTarget = -1;
    /**
     * Position of the previously bound row, used to choose the animation direction.
     */
    private int lastPosition = 0;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * adapter. The delayed menu actions run through it.
     */
    final Handler handler = new Handler();
    /**
     * Singleton from PlayerState.getInstance(). Through it the adapter reads and writes selection
     * mode, the masking flag, the cached artist bitmap and the artist chosen for the detail
     * screen.
     */
    private PlayerState appState;
    int selectedPosition;
    /**
     * Songs of the artist last acted on. It is null until a menu action runs, and getSongIds and
     * removeArtist both need it set.
     */
    private List<SongInfo> songs;
    long artistId;
    /**
     * Selects the grid layout in inflateHolder and the shared artist image in bindArtist. It
     * defaults to false, which gives the list layout.
     */
    boolean useGrid;

    public ArtistAdapter(Activity activity) {
        this.activity = activity;
        appState = PlayerState.getInstance();
    }

    @Override
    public int getItemCount() {
        return (artists != null ?artists.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindArtist((ArtistViewHolder) holder, position);
    }

    /**
     * Runs from onViewDetachedFromWindow. It clears any unfinished entry animation, so a row that
     * leaves the screen and is recycled does not carry the animation into its next bind.
     */
    public void clearHolderAnimation(ArtistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }


    /**
     * The listeners below capture position as it was at bind time. They act on that index until
     * the row is rebound, which is why removeArtist signals a change for the shifted rows.
     */
    public void bindArtist(final ArtistViewHolder holder, final int position) {

        // When names are masked, a numbered placeholder label is shown instead
        if (!appState.showPlaceholders)
            holder.name.setText(artists.get(position).getTitle());
        else
            holder.name.setText(activity.getString(R.string.artists) + " " + String.valueOf(position));

        // The album count comes from the entry's getDuration() and the song count from
        // getPosition(). Each goes through a plural resource, then combineTwoStrings joins them
        // into one line.
        final String albumString = AppUtils.getQuantityText(activity ,R.plurals.Nalbums, artists.get(position).getDuration());
        final String trackString = AppUtils.getQuantityText(activity,R.plurals.Nsongs, artists.get(position).getPosition());

        holder.albumSongCount.setText(AppUtils.combineTwoStrings(activity,albumString , trackString));

        // All grid cells show one bitmap cached in PlayerState.artBitmap. The first bind with no
        // cache loads the default artist drawable through Universal Image Loader and stores the
        // result, so later binds reuse it. Cells bound before that load finishes each start their
        // own load. A failed load leaves the image as it was.
        if (useGrid){
            if (appState.artBitmap != null)
                holder.artistImage.setImageBitmap(appState.artBitmap);
            if (appState.artBitmap == null) {
                ImageLoader.getInstance().loadImage("drawable://" + R.drawable.artist_default, new DisplayImageOptions.Builder().showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        appState.artBitmap = bitmap;
                        holder.artistImage.setImageBitmap(appState.artBitmap);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }
                });
            }
        }
        // The entry's playing flag serves as the selection mark here. Color 0 is fully
        // transparent, so unmarked rows show the layout's own background.
        holder.root.setBackgroundColor(artists.get(position).isPlaying() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

        // Example: binding row 5 right after row 4 plays up_from_bottom, while binding row 3 after
        // row 10 plays down_from_top.
        if (position != anchorPosition && position != scrollTarget)
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(activity,
                    position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top));

        // Clearing scrollTarget after its row binds means it suppresses only one animation.
        if (position == scrollTarget)
            scrollTarget = -1;

        lastPosition = position;

        // Returns false, so Android still delivers a click when the press is released. The
        // selected flag set here makes that click skip its own toggle, and the click then clears
        // the flag.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!appState.selectionMode) {
                    appState.selectionMode = true;

                }
                artists.get(position).selected = true;
                artists.get(position).setPlaying(!artists.get(position).isPlaying());
                holder.root.setBackgroundColor(artists.get(position).isPlaying() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                // Only a BaseActivity host is told that the set of marked rows changed.
                if ( activity instanceof BaseActivity) {
                    ((BaseActivity)  activity).onPlaybackUpdate();
                }

                return false;
            }
        });
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside multi-select mode a click opens the artist; inside it toggles selection
                    if (!appState.selectionMode) {
                        Handler handler = new Handler();
                        // The entry is read inside the 50 ms runnable, so it is whatever the list
                        // holds at that index when the delay ends.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The id and title are stored in PlayerState before
                                // openArtistDetail runs, because that call receives only the
                                // activity.
                                appState.artistId = artists.get(position).getId();
                                appState.sessionArtist = artists.get(position).getTitle();
                                BitmapLoader.openArtistDetail(activity);
                            }
                        }, 50L);
                    } else {
                        if (!artists.get(position).selected) {
                            artists.get(position).setPlaying(!artists.get(position).isPlaying());
                            holder.root.setBackgroundColor(artists.get(position).isPlaying() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                            if ( activity instanceof BaseActivity) {
                                ((BaseActivity)  activity).onPlaybackUpdate();
                            }
                        }
                    }
                    artists.get(position).selected = false;
                }
            });
            // The popup stores the position and artist id in adapter fields. Each ArtistMenuTask
            // copies them when it starts, so opening another row's menu later does not change them.
            holder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    artistId = artists.get(position).getId();
                    PopupMenu popup = new PopupMenu(activity, holder.popupMenu, Gravity.END);
                    popup.inflate(R.menu.option_album);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new ArtistMenuTask().execute(item.getItemId());
                            return false;
                        }
                    });
                    popup.show();
                }
            });
    }

    /**
     * Clears and refills the same list, then reports a full replacement. Example: 3 old rows and 5
     * new ones give notifyItemRangeRemoved(0, 3) and then notifyItemRangeInserted(0, 5). With no
     * old rows only the insert is signalled. A null argument counts as an empty list.
     */
    public void setArtists(List<QueueEntry> items) {
        int oldCount;

        if (items == null) {
            items = new ArrayList<>();
        }
        oldCount = artists.size();
        if (oldCount != 0) {
            artists.clear();
            artists.addAll(items);
            notifyItemRangeRemoved(0, oldCount);
        } else {
            artists.addAll(items);
        }
        notifyItemRangeInserted(0, artists.size());

    }
    /**
     * The grid layout is inflated with no parent, so root attributes that need parent layout
     * params are not resolved. The list layout is inflated against the parent but not attached,
     * because RecyclerView attaches holders itself.
     */
    public ArtistViewHolder inflateHolder(ViewGroup parent, int viewType) {
        if (useGrid) {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_artist_grid, null);
        } else {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_artist_listview, parent, false);
        }
        return new ArtistViewHolder(inflatedView);
    }


    /**
     * Static, so a holder keeps no adapter reference. Each view is looked up once here instead of
     * on every bind.
     */
    public static class ArtistViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView name;
        TextView albumSongCount;
        ImageView artistImage;
        View footer;
        ImageView popupMenu;

        public ArtistViewHolder(View v) {
            super(v);
            root = v;
            name = (TextView) v.findViewById(R.id.m_artist_name);
            albumSongCount = (TextView) v.findViewById(R.id.m_artist_album_song_count);
            artistImage = (ImageView) v.findViewById(R.id.artistImage);
            footer = v.findViewById(R.id.m_artist_footer);
            popupMenu = (ImageView) v.findViewById(R.id.m_artist_popupmenu);
        }
    }


    /**
     * Gives the letter the scrollbar index shows for a row; a title "Moon" gives 'M'. Out-of-range
     * positions, empty titles and null titles all give '#'.
     */
    @Override
    public Character getCharacterForElement(int position) {
        if (artists == null || artists.size() <= position) {
            return '#';
        }
        try {
            return artists.get(position).getTitle().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return '#';
    }
    @SuppressLint("StaticFieldLeak")
    private class ArtistMenuTask extends AsyncTask<Integer, Void, Integer> {
        // The row and artist of the menu that started this task, and the artist's songs.
        private final int row = selectedPosition;
        private final long artist = artistId;
        private List<SongInfo> artistSongs;

        @Override
        protected Integer doInBackground(Integer... params) {
            int option = params[0];

            // Runs on a worker thread. Each delayed action puts these songs into the shared songs
            // field, which getSongIds() reads, before it acts.
            artistSongs = SongRepository.getSongsForArtist(activity, artist);
            // The menu item id passes unchanged to onPostExecute, which runs on the main thread.
            return option;
        }
        @Override
        protected void onPostExecute(Integer result) {

            // Cases compare menu resource ids, and an id not listed does nothing. Every action is
            // posted to the adapter's handler, so it runs after the task has finished.
            switch (result) {

                case R.id.popup_share:{
                    // Each action is delayed by 500 ms and acts on this task's row and songs,
                    // whatever menu was opened meanwhile.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            AppUtils.shareSongs(activity, songs);
                        }
                    }, 500);
                    break;
                }
                case R.id.popup_song_play_next: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            MusicPlayer.playNext(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    break;
                }
                case R.id.popup_song_addto_queue: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            MusicPlayer.addToQueue(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    break;
                }
                case R.id.popup_song_addto_playlist: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            AddToPlaylistDialog.forSongs(songs).show(((AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 500);
                    break;
                }
                case R.id.popup_song_delete: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            // row is the position saved when the popup opened. The adapter itself
                            // is passed in, and removeArtist(row) is called after deletion.
                            AppUtils.confirmDeleteArtist(activity, artists.get(row).getTitle() , getSongIds(), ArtistAdapter.this, row);
                        }
                    }, 500);
                    break;
                }
                // openNowPlaying runs at once while playAll waits 1000 ms, so the now playing
                // screen opens before playback is started.
                case R.id.popup_song_play: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            songs = artistSongs;
                            MusicPlayer.playAll(activity, getSongIds(), 0, -1 , AppUtils.PlaySource.NA , false);
                        }
                    }, 1000);
                    BitmapLoader.openNowPlaying(activity);
                    break;
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        clearHolderAnimation((ArtistViewHolder) holder);
    }

    /**
     * Copies song ids in list order; songs with ids 7, 9 and 4 give {7, 9, 4}. It throws if songs
     * is still null.
     */
    public long[] getSongIds() {
        long ids[] = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }
    /**
     * Removes every loaded song from the play queue, then drops row i. It signals removal of row i
     * and a change of the shifted tail, so those rows rebind with their new positions. Example:
     * with 6 rows and i=2, it signals removal of 2, then a change of 2..4.
     */
    public void removeArtist(int i){
        // songs holds whatever the latest menu action stored, which in the delete flow is this
        // artist's songs.
        for (int j = 0; j < songs.size(); j++) {

            MusicPlayer.removeTrack(songs.get(j).getId());
        }
        notifyItemRemoved(i);
        artists.remove(i);
        notifyItemRangeChanged(i, artists.size() - i);
    }

}

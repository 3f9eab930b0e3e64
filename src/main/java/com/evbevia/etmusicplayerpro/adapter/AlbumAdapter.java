/*
 * Shows album rows from a list of TrackEntry objects in a RecyclerView, as grid or list items
 * chosen once from the settings. Album art is loaded with Universal Image Loader, and in grid mode
 * a Palette swatch from that art tints the footer. A tap outside selection mode stores the album's
 * title and id in PlayerState and opens the album detail screen. In selection mode a tap toggles
 * the entry's isPlaying flag, which serves as the multi-select mark read by getSelectedAlbums,
 * getSelectedCount and getSelectedSongs. The row menu stores selectedPosition and selectedAlbumId,
 * then PopupActionTask loads that album's songs into selectedSongs off the main thread and runs
 * the chosen action on the main thread.
 */
package com.evbevia.etmusicplayerpro.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evbevia.etmusicplayerpro.Activity.BaseActivity;
import com.evbevia.etmusicplayerpro.CustomUI.AddToPlaylistDialog;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.query.AlbumSongLoader;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder>
        implements INameableAdapter {

    /**
     * Filled lazily on the first bind from getDefaultArt.
     */
    Bitmap defaultArt = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the adapter; the delayed popup actions run there.
     */
    final Handler mainHandler = new Handler();
    private List<TrackEntry> albums = new ArrayList<>();
    private Activity activity;
    private boolean gridLayout;
    private int lastPosition = -1;
    /**
     * Cleared back to -1 once the matching row is bound.
     */
    private int highlightPosition = -1;
    /**
     * Holds the position of the row bound most recently.
     */
    private int boundPosition = 0;
    private View inflatedView;
    Drawable defaultDrawable;
    private PlayerState playerState;
    long selectedAlbumId;
    boolean showArt = false;
    int headerCount = 0;
    /**
     * Row and album id of the last opened popup menu; PopupActionTask and the delete confirmation
     * read these shared fields, so only the latest menu's values are kept.
     */
    int selectedPosition;
    /**
     * Replaced by PopupActionTask with the songs of selectedAlbumId, and read by getSongIds and
     * removeAlbum.
     */
    List<SongInfo> selectedSongs = new ArrayList<>();


    /**
     * Settings are read once here, so a later change to grid mode or art display needs a new
     * adapter.
     */
    public AlbumAdapter(Activity activity) {
        this.activity = activity;
        this.gridLayout = AppSettings.getInstance(this.activity).isAlbumGrid();
        this.playerState = PlayerState.getInstance();
        this.showArt = !AppSettings.getInstance(this.activity).isAlbumNotShown();

        this.defaultDrawable = new BitmapDrawable(activity.getResources(), getDefaultArt());
    }

    /**
     * Appends the album id to the media album-art content URI, e.g. id 42 gives .../albumart/42.
     */
    private Uri buildAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * The cast truncates, e.g. density 2.75 becomes 2, which makes the requested art 200 by 200
     * pixels.
     */
    private int getDensity() {
        return (int) activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Prefers the small cached bitmap in PlayerState and falls back to the full-size one, which
     * may itself be null.
     */
    private Bitmap getDefaultArt() {
        Bitmap defArt = PlayerState.getInstance().artBitmapSmall;
        if (defArt != null) {
            return PlayerState.getInstance().artBitmapSmall;
        } else {
            return PlayerState.getInstance().artBitmap;
        }
    }

    @Override
    public int getItemCount() {
        return albums != null ? albums.size() : 0;
    }

    @Override
    public void onViewDetachedFromWindow(AlbumViewHolder albumViewHolder) {
        super.onViewDetachedFromWindow(albumViewHolder);
        albumViewHolder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, final int position) {


        if (defaultArt == null) {
            defaultArt = getDefaultArt();
        }
        // The getPosition value is passed as the song count for the plural text, and getPath
        // supplies the first of the two combined subtitle parts.
        final TrackEntry entry = albums.get(position);


        if (!playerState.showPlaceholders) {
            holder.titleView.setText(entry.getTitle());
            String songCountText = AppUtils.getQuantityText(activity, R.plurals.Nsongs, entry.getPosition());
            holder.artistView.setText(AppUtils.combineTwoStrings(activity, entry.getPath(), songCountText));
        } else {
            // Placeholder mode shows generic labels with the row index, e.g. "Albums 3" and
            // "Artists 3".
            holder.titleView.setText(activity.getString(R.string.albums) + " " + String.valueOf(position));
            holder.artistView.setText(activity.getString(R.string.artists) + " " + String.valueOf(position));
        }
        holder.albumId = entry.getId();
        if (holder.artView != null) {
            // With density 3 this requests a 300 by 300 image, scaled exactly and cached in memory
            // and on disk as RGB_565.
            int densityAdjustedSize = getDensity() * 100;

            ImageSize albumArtSize = new ImageSize(densityAdjustedSize, densityAdjustedSize);

            ImageLoader.getInstance().displayImage(buildAlbumArtUri(entry.getId()).toString(),  new ImageViewAware(holder.artView), new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true)
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build(), albumArtSize,  new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // in grid mode the footer takes a colour from the loaded art
                    if (gridLayout) {
                        androidx.palette.graphics.Palette.Builder paletteBuilder = new androidx.palette.graphics.Palette.Builder(loadedImage);
                        paletteBuilder.generate(new androidx.palette.graphics.Palette.PaletteAsyncListener() {
                            @Override
                            public void onGenerated(androidx.palette.graphics.Palette palette) {
                                // Uses the vibrant swatch, else the dark vibrant one; with neither
                                // it returns early, and the recycled footer keeps whatever colour
                                // it already had.
                                int footerColor = -1;
                                androidx.palette.graphics.Palette.Swatch swatch = palette.getVibrantSwatch();
                                if (swatch != null)
                                    footerColor = swatch.getRgb();
                                else {
                                    androidx.palette.graphics.Palette.Swatch swatch2 = palette.getDarkVibrantSwatch();
                                    if (swatch2 != null) {
                                        footerColor = swatch2.getRgb();
                                    } else {
                                        return;
                                    }
                                }
                                holder.footerView.setBackgroundColor(footerColor);
                            }
                        });
                    }
                }

                @Override
                public void onLoadingFailed(String uri, View view, FailReason reason) {
                    // remember albums whose art could not be loaded
                    playerState.sessionIds.add(Long.valueOf(entry.getId()));
                }
            }, null);
        }

        // The isPlaying flag doubles as the selection mark, and 0 gives a transparent background
        // for unselected rows.
        holder.rootView.setBackgroundColor(albums.get(position).isPlaying() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);

        if (position == highlightPosition) {
            highlightPosition = -1;
        }
        boundPosition = position;

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                // A long press enters selection mode and toggles this row. It also sets selected
                // so that the onClick, which still fires because false is returned, skips its own
                // toggle and only clears the flag.
                if (!playerState.selectionMode) {
                    playerState.selectionMode = true;
                }
                albums.get(position).selected = true;
                albums.get(position).setPlaying(! albums.get(position).isPlaying());
                holder.rootView.setBackgroundColor(albums.get(position).isPlaying() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);


                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onPlaybackUpdate();
                }

                return false;
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Outside selection mode the album's title and id are handed over through
                // PlayerState before the detail screen opens.
                if (!playerState.selectionMode) {
                    playerState.sessionTitle = albums.get(position).getTitle();
                    playerState.sessionId = albums.get(position).getId();
                    BitmapLoader.openAlbumDetail(activity);
                } else if (!albums.get(position).selected) {
                    albums.get(position).setPlaying(! albums.get(position).isPlaying());
                    holder.rootView.setBackgroundColor(albums.get(position).isPlaying() ? androidx.core.content.ContextCompat.getColor(activity, R.color.multiselected) : 0);
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).onPlaybackUpdate();
                    }
                }
                // Always cleared here, ending the guard set by a preceding long press.
                albums.get(position).selected = false;
            }
        });

        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These values are captured before the task runs because PopupActionTask reads
                // them later from fields, not from the click.
                selectedPosition = position;
                selectedAlbumId = albums.get(selectedPosition).getId();
                // The popup is anchored to the end edge of the menu button.
                PopupMenu popup = new PopupMenu(activity, holder.menuButton, Gravity.END);
                popup.inflate(R.menu.option_album);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Songs for the album are fetched in the background first, so every action
                        // sees a filled selectedSongs list.
                        new PopupActionTask().execute(item.getItemId());

                        return false;
                    }
                });

                popup.show();

            }
        });
    }

    /**
     * @param albums The new data set
     */
    public void setAlbums(List<TrackEntry> albums) {
        // a null list is treated as an empty one
        if (albums == null) {
            // The new entries are copied into the adapter's own list, so the caller's list is not
            // kept.
            albums = new ArrayList<>();
        }
        // The notifications report every old row as removed and every new row as inserted, e.g. 5
        // old and 3 new give removed(0, 5) then inserted(0, 3).
        int oldSize = this.albums.size();
        if (oldSize != 0) {
            this.albums.clear();
            this.albums.addAll(albums);
            notifyItemRangeRemoved(0, oldSize);
        } else {
            this.albums.addAll(albums);
        }
        notifyItemRangeInserted(0, this.albums.size());
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Grid items are inflated without a parent, so their root layout parameters are not
        // applied; list items use the parent but are not attached yet.
        inflatedView = gridLayout ? LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_grid, null) : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_listview, parent, false);
        return new AlbumViewHolder(inflatedView);
    }

    @Override
    public Character getCharacterForElement(int position) {
        // Supplies the scrollbar's index letter from the title's first character, with '#' for an
        // out-of-range position, an empty title or a null title.
        if (albums != null && albums.size() > position) {
            try {
                return albums.get(position).getTitle().charAt(0);
            } catch (StringIndexOutOfBoundsException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return '#';
    }

    /**
     * Uses the songs of the album last chosen from a popup menu, not the multi-selection.
     */
    public long[] getSongIds() {
        long[] trackIds = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            trackIds[i] = selectedSongs.get(i).getId();
        }
        return trackIds;
    }

    /**
     * Counts entries whose isPlaying mark is set, which is how selection is stored.
     */
    public int getSelectedCount() {
        if (albums == null) {
            return 0;
        }
        int selectedCount = 0;

        for (TrackEntry a : albums) {
            if (a.isPlaying()) {
                selectedCount++;
            }
        }
        return selectedCount;
    }

    public void removeAlbum(int position) {

        // Each song loaded for the chosen album is removed from the player before its row is
        // dropped.
        for (int i = 0; i < selectedSongs.size(); i++) {
            MusicPlayer.removeTrack(selectedSongs.get(i).getId());
        }

        notifyItemRangeRemoved(position, albums.size());
        albums.remove(position);
        notifyItemRangeInserted(position, albums.size());

    }

    public List<TrackEntry> getSelectedAlbums() {

        List<TrackEntry> selectedAlbums = new ArrayList<>();

        for (TrackEntry s : albums) {
            if (s.isPlaying()) {
                selectedAlbums.add(s);
            }
        }

        return selectedAlbums;
    }

    /**
     * Queries each marked album's songs on the calling thread and joins them in list order.
     */
    public ArrayList<SongInfo> getSelectedSongs() {

        ArrayList<SongInfo> selectedSongList = new ArrayList<>();

        for (TrackEntry album : getSelectedAlbums()) {
            selectedSongList.addAll(AlbumSongLoader.getSongsForAlbum(activity, album.getId()));
        }

        return selectedSongList;
    }

    public long[] getSelectedSongIds() {
        ArrayList<SongInfo> selectedSongList = getSelectedSongs();
        // Returns an empty array, not null, when nothing is selected.
        long[] songIds = new long[0];
        if (selectedSongList.size() > 0) {
            songIds = new long[selectedSongList.size()];
            for (int i = 0; i < selectedSongList.size(); i++) {
                songIds[i] = selectedSongList.get(i).getId();
            }
        }
        return songIds;
    }


    private class PopupActionTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            // Runs off the main thread and overwrites the shared selectedSongs for the album
            // stored by the menu click.
            int itemId = params[0];
            selectedSongs = AlbumSongLoader.getSongsForAlbum(activity, selectedAlbumId);
            return itemId;
        }

        @Override
        protected void onPostExecute(Integer itemId) {
            // Back on the main thread, each menu id maps to one action on the loaded songs;
            // unknown ids do nothing.
            switch (itemId) {
                case R.id.popup_song_play:
                    // Playback starts after one second, while the now-playing screen opens at
                    // once.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.playAll(activity, getSongIds(), 0, -1L, AppUtils.PlaySource.NA, false);
                        }
                    }, 1000);

                    BitmapLoader.openNowPlaying(activity);
                    return;
                case R.id.popup_share:
                    AppUtils.shareSongs(activity, selectedSongs);
                    return;
                case R.id.popup_song_play_next:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.playNext(activity, getSongIds(), -1L, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    return;
                case R.id.popup_song_addto_queue:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MusicPlayer.addToQueue(activity, getSongIds(), -1L, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    return;
                case R.id.popup_song_delete:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Passes this adapter and the stored row so the confirmation can act
                            // on that row of this list.
                            AppUtils.confirmDeleteAlbum(activity, albums.get(selectedPosition).getTitle(), getSongIds(), AlbumAdapter.this, selectedPosition);
                        }
                    }, 500);
                    return;
                case R.id.popup_song_addto_playlist:
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Requires the hosting activity to be an AppCompatActivity for its
                            // fragment manager.
                            AddToPlaylistDialog.forSongs(selectedSongs).show(((AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 500);
                    return;
                default:
                    return;
            }
        }
    }


    /**
     * Views are looked up once per holder; artView is checked for null when binding, since the
     * layout may lack it, and footerView is used only on the grid palette path.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        ImageView menuButton;
        protected TextView artistView;
        protected TextView titleView;
        protected ImageView artView;
        protected long albumId;
        View rootView;
        protected View footerView;

        public AlbumViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(R.id.m_album_title);
            artistView = (TextView) rootView.findViewById(R.id.m_album_artist);
            artView = (ImageView) rootView.findViewById(R.id.m_album_art);
            footerView = rootView.findViewById(R.id.m_album_footer);
            menuButton = (ImageView) rootView.findViewById(R.id.m_album_popupmenu);
        }
    }
}

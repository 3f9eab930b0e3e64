/*
 * Lists music folders in a RecyclerView, opens a folder's detail screen on click, supports
 * multi-select through each FolderItem's active flag, and runs popup actions on one folder. The
 * popup click stores the row's path and position in folderPath and selectedPosition.
 * FolderMenuTask then collects that folder's songs from PlayerState.trackItems into the shared
 * songs field on a worker thread, and on the main thread runs the chosen action, most of them
 * after a delay. Delete goes through a confirmation dialog that removes the folder's files and its
 * row. getSelectedSongs and getSelectedSongIds expand the marked folders into songs using the same
 * filter.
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
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evbevia.etmusicplayerpro.Activity.BaseActivity;
import com.evbevia.etmusicplayerpro.Activity.FolderDetailActivity;
import com.evbevia.etmusicplayerpro.MusicPlayer;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.model.FolderItem;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MusicFolderAdapter extends RecyclerView.Adapter{

    private View inflatedView;
    private Activity activity;
    /**
     * Starts empty. setFolders refills it in place, and the hide and delete actions remove single
     * entries.
     */
    private List<FolderItem> folders = new ArrayList<>();
    /**
     * Position of the previously bound row, used to choose the animation direction.
     */
    private int lastPosition = 0;
    /**
     * Posts to the looper of the thread that built the adapter, and delays the menu actions.
     */
    final  Handler handler = new Handler();
    PlayerState appState;
    /**
     * selectedPosition and folderPath are set by the popup click and read later by FolderMenuTask
     * and confirmDeleteFolder, so both act on the row whose menu was opened most recently.
     */
    int selectedPosition;
    String folderPath;
    /**
     * Songs of the folder named by folderPath when the latest FolderMenuTask ran. getSongIds and
     * the share action read it.
     */
    List<SongInfo> songs;

    public MusicFolderAdapter(Activity activity) {
        this.activity = activity;
        appState = PlayerState.getInstance();
    }

    @Override
    public int getItemCount() {
        return (folders != null ?folders.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindFolder((FolderViewHolder) holder, position);
    }

    /**
     * Runs when a row leaves the window. It stops an unfinished entry animation so the recycled
     * holder starts without it.
     */
    public void clearHolderAnimation(FolderViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }


    public void bindFolder(final FolderViewHolder holder, final int position) {

        // Example: a folder named Rock with count 12 shows "Rock ( 12 ", then the songs string,
        // then " )".
        holder.title.setText(folders.get(position).getName() + " ( " + String.valueOf(folders.get(position).getCount()) + " " + activity.getString(R.string.songs) + " )" );
        holder.pathView.setText(folders.get(position).getPath() );

        // Every bind animates the row. The direction depends on whether this position is past the
        // previously bound one.
        holder.itemView.startAnimation(AnimationUtils.loadAnimation(activity,
                position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top));

        // The active flag is the selection mark, and color 0 is transparent for unmarked rows.
        holder.root.setBackgroundColor(folders.get(position).isActive() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
        lastPosition = position;

        // Returns true, so the press is consumed and no click follows for it.
        holder.root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!appState.selectionMode) {
                    appState.selectionMode = true;

                }
                folders.get(position).selected = true;
                folders.get(position).setActive(!folders.get(position).isActive());
                holder.root.setBackgroundColor(folders.get(position).isActive() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                if ( activity instanceof BaseActivity) {
                    ((BaseActivity) activity).onPlaybackUpdate();
                }

                return true;
            }
        });
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside multi-select mode a click opens the folder; inside it toggles selection
                    if (!appState.selectionMode) {
                        Handler handler = new Handler();
                        // The folder is read when the 50 ms delay ends, so it is whatever the list
                        // holds at that index then.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The folder name goes into folderName and the path into
                                // sessionFolder before FolderDetailActivity starts. The detail
                                // screen presumably reads them from PlayerState.
                                appState.folderName = folders.get(position).getName();
                                appState.sessionFolder = folders.get(position).getPath();
                                openFolderDetail();
                            }
                        }, 50L);
                    } else {
                        if (!folders.get(position).selected) {
                            folders.get(position).setActive(!folders.get(position).isActive());
                            holder.root.setBackgroundColor(folders.get(position).isActive() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                            if ( activity instanceof BaseActivity) {
                                ((BaseActivity)  activity).onPlaybackUpdate();
                            }
                        }
                    }
                    folders.get(position).selected = false;
                }
            });
            holder.popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both fields are read later by the task and the dialog, so they must be set
                    // before the menu can create a FolderMenuTask.
                    folderPath = folders.get(position).getPath();
                    selectedPosition = position;
                    PopupMenu popup = new PopupMenu(activity, holder.popupMenu, Gravity.END);
                    popup.inflate(R.menu.option_folder);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            new FolderMenuTask().execute(item.getItemId());
                            return false;
                        }
                    });
                    popup.show();

                }
            });
    }

    /**
     * Clears and refills the same list, then reports a full replacement. Example: 4 old rows and
     * an empty or null input give notifyItemRangeRemoved(0, 4) and then notifyItemRangeInserted(0,
     * 0).
     */
    public void setFolders(List<FolderItem> items) {
        int oldCount;

        if (items == null) {
            items = new ArrayList<>();
        }
        oldCount = folders.size();
        if (oldCount != 0) {
            folders.clear();
            folders.addAll(items);
            notifyItemRangeRemoved(0, oldCount);
        } else {
            folders.addAll(items);
        }
        notifyItemRangeInserted(0, folders.size());

    }
    public FolderViewHolder inflateHolder(ViewGroup parent, int viewType) {

        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches holders itself.
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_folder, parent, false);

        return new FolderViewHolder(inflatedView);
    }


    /**
     * Inner, non-static class, so each holder keeps a reference to the adapter.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {

        View root;
        protected TextView title;
        protected TextView pathView;
        ImageView popupMenu;

        public FolderViewHolder(View v) {
            super(v);
            root = v;
            title = (TextView) v.findViewById(R.id.mfolder_title);
            pathView = (TextView) v.findViewById(R.id.mfolder_totoalSong);
            popupMenu = (ImageView) v.findViewById(R.id.mfolder_popupmenu);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        clearHolderAnimation((FolderViewHolder) holder);
    }

    /**
     * Copies ids in list order. It throws if songs is null, which it is until a FolderMenuTask has
     * run.
     */
    public long[] getSongIds() {
        long ids[] = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /**
     * Counts rows whose active flag is set. The same flag drives the highlight in bindFolder.
     */
    public int countSelected() {
        if (folders == null) {
            return 0;
        }
        int counter = 0;
        for (FolderItem f : folders) {
            if (f.isActive()) {
                counter++;
            }
        }
        return counter;
    }

    public List<FolderItem> getSelectedFolders() {
        List<FolderItem> selected = new ArrayList<>();

        if (folders == null) {
            return selected;
        }
        for (FolderItem f : folders) {
            if (f.isActive()) {
                selected.add(f);
            }
        }
        return selected;
    }

    /**
     * Songs come out grouped by folder, in the list order of the marked folders. Each folder's
     * songs come from filterSongsByFolder over PlayerState.trackItems.
     */
    public ArrayList<SongInfo> getSelectedSongs() {
        ArrayList<SongInfo> selected = new ArrayList<>();
        List<FolderItem> selectedFolders = getSelectedFolders();
        for (FolderItem folderItem : selectedFolders) {
            List<SongInfo> songList = filterSongsByFolder(appState.trackItems, folderItem.getPath());
            for (SongInfo song : songList) {
                selected.add(song);
            }
        }
        return selected;
    }

    public long[] getSelectedSongIds() {
        ArrayList<SongInfo> songs = getSelectedSongs();
        // With no marked folders, an empty array is returned.
        if (songs.size() == 0) {
            return new long[0];
        }
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }


        /**
         * Exact string match of getComposer() against the path, in track order, so "/music" does
         * not match songs whose value is "/music/rock".
         */
        private List<SongInfo> filterSongsByFolder(ArrayList<SongInfo> items, String folderPath) {

        List<SongInfo> currentList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getComposer().equals(folderPath)) {
                currentList.add(items.get(i));
            }
        }
        return currentList;
    }

    /**
     * Deletes each entry directly inside the directory and ignores the results. File.delete fails
     * on a non-empty subdirectory, so nested content stays. The cached lists are invalidated and
     * foldersChanged is set even when the path is not a directory.
     */
    private void deleteFolderFiles(String path) {
        File directory = new File(path);
            if (directory.isDirectory()) {
                // list() returns null when the directory cannot be read; nothing is deleted then.
                String[] children = directory.list();
                for (int i = 0; children != null && i < children.length; i++) {
                    new File(directory, children[i]).delete();
                }
            }
        appState.invalidateLists();
        appState.foldersChanged = true;
    }

    private void openFolderDetail() {
        Intent detailIntent = new Intent(activity, FolderDetailActivity.class);
        activity.startActivity(detailIntent);
    }
    private void confirmDeleteFolder() {

        // The dialog text reads the row at selectedPosition when it is built. The confirm handler
        // deletes folderPath, and both values come from the latest popup click.
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.delete_folder))
                .content(activity.getString(R.string.confirm)  + " " + folders.get(selectedPosition).getName() + " ?")
                .positiveText(activity.getString(R.string.confirm_delete))
                .negativeText(activity.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The row is removed only after the user confirms. It signals removal of
                        // selectedPosition, then a change of the shifted tail, so those rows
                        // rebind with their new positions.
                        deleteFolderFiles(folderPath);
                        // size is taken before the removal. Example: 6 rows with selectedPosition
                        // 2 give notifyItemRemoved(2), then a change of 3 rows starting at 2,
                        // which is rows 2 to 4.
                        int size = folders.size();
                        notifyItemRemoved(selectedPosition);
                        folders.remove(selectedPosition);
                        notifyItemRangeChanged(selectedPosition, size - 1 - selectedPosition);
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Copies nothing when constructed. doInBackground reads folderPath when it runs and writes
     * songs from the worker thread.
     */
    private class FolderMenuTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int option = params[0];
            songs = filterSongsByFolder(appState.trackItems, folderPath);
            return option;
        }
        @Override
        protected void onPostExecute(Integer result) {

            switch (result) {
                // Hide runs at once. The folder goes to BitmapLoader.addFolder as a CheckableItem
                // of its name and path, is removed from the list by equals, and
                // notifyDataSetChanged rebinds every row.
                case R.id.popup_hide: {
                    FolderItem folder = folders.get(selectedPosition);
                    if (folder != null) {
                        BitmapLoader.addFolder(activity, new CheckableItem(folder.getName(), folder.getPath()));
                        folders.remove(folder);
                        notifyDataSetChanged();
                    }
                    break;
                }
                case R.id.popup_song_play_next: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            MusicPlayer.playNext(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    break;
                }
                case R.id.popup_song_addto_queue: {

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            MusicPlayer.addToQueue(activity, getSongIds(), -1, AppUtils.PlaySource.NA);
                        }
                    }, 500);
                    break;
                }
                // Only the dialog is delayed. Files are deleted only after the user confirms.
                case R.id.popup_song_delete: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            confirmDeleteFolder();
                        }
                    }, 500);
                    break;
                }
                // openNowPlaying runs at once while playAll waits 1000 ms.
                case R.id.popup_song_play: {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            MusicPlayer.playAll(activity, getSongIds(), 0, -1 , AppUtils.PlaySource.NA , false);
                        }
                    }, 1000);
                    BitmapLoader.openNowPlaying(activity);
                    break;
                }
                case R.id.popup_share:{
                    handler.postDelayed(new Runnable() {
                        public void run() {

                          // Passes the song list itself rather than ids, so it needs no getSongIds
                          // conversion.
                          AppUtils.shareSongs(activity, songs);

                        }
                    }, 500);
                    break;
                }
            }
        }
    }

}

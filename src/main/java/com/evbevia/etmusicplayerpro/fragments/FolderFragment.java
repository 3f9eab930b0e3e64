/*
 * Shows music folders derived from the scanned song library in a vertical list. onCreateView posts
 * a delayed load: LoadFoldersTask rescans songs on a background thread and rebuilds PlayerState's
 * folder list from the tracks. Back on the main thread, it sorts that list by the stored folder
 * sort order and hands it to the adapter. folderList can be the same list object as
 * PlayerState.folderItems, so sorting by count or clearing here also changes the shared state.
 * reloadFolders repeats the load, or restarts the app from SplashActivity when no view was ever
 * created.
 */
package com.evbevia.etmusicplayerpro.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.MusicFolderAdapter;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.model.FolderItem;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FolderFragment extends Fragment {

    public MusicFolderAdapter folderAdapter;
    /**
     * Holds its own list, PlayerState.folderItems itself, or a new sorted list, depending on the
     * last applySortOrder run.
     */
    private List<FolderItem> folderList = new ArrayList<>();
    private PlayerState settings;
    private ArrayList<SongInfo> scannedSongs;
    RecyclerView recyclerView;

    /**
     * Orders folders A to Z by the key name + "_" + path, compared ignoring case, then rebuilds
     * the list by matching each sorted key back to the folders with that key. For example,
     * ("rock", "/b") and ("Jazz", "/a") give the keys "rock_/b" and "Jazz_/a", which sort as Jazz
     * then rock. The input list is left unmodified.
     */
    private List<FolderItem> sortByName(List<FolderItem> sortableFolders) {
        final List<FolderItem> folderList = new ArrayList<>();
        final ArrayList<String> names = new ArrayList<>();
        for (int i=0; i<sortableFolders.size(); i++) {
            final String key = sortableFolders.get(i).getName() + "_"+ sortableFolders.get(i).getPath();
            names.add(key);
        }

        // Collections.sort is stable, so keys that differ only in case keep their input order.
        Collections.sort(names, String::compareToIgnoreCase);
        for (int i=0; i<names.size(); i++) {
            final String name = names.get(i);
            for (int j=0; j<sortableFolders.size(); j++) {
                final String fKey = sortableFolders.get(j).getName() + "_"+ sortableFolders.get(j).getPath();
                if (name.equals(fKey)) {
                    folderList.add(sortableFolders.get(j));
                }
            }
        }
        return folderList;
    }

    /**
     * Does nothing when PlayerState has no folders, leaving folderList as it was. Order 1 is name
     * A to Z, 2 is Z to A and 3 is track count high to low. Any other value returns early, with
     * folderList set to PlayerState.folderItems in its stored order.
     */
    private void applySortOrder() {
        if (settings.folderItems.size() > 0) {
            folderList = settings.folderItems;
            final int sortOrder = AppSettings.getInstance(getContext()).getFolderSortOrder();
            List<FolderItem> sortedItems;
            switch (sortOrder) {
                case 1:
                    sortedItems = sortByName(folderList);
                    break;
                case 2:
                    sortedItems = sortReversed(folderList);
                    break;
                case 3:
                    sortedItems = sortByRank();
                    break;
                default:
                    return;
            }

            folderList = sortedItems;
        }
    }

    /**
     * Bubble sort of folderList in place, highest getCount first, so the list held by PlayerState
     * is reordered too. Swapping only on a strict less-than keeps equal counts in order. For
     * example, counts [2, 5, 3] become [5, 2, 3] and then [5, 3, 2] in the first pass.
     */
    private List<FolderItem> sortByRank() {
        final List<FolderItem> folderItems = folderList;
        for (int i=0; i<folderItems.size()-1; i++) {
            for (int j = 0; j<folderItems.size()-1-i; j++)
            {
                if (folderItems.get(j).getCount() < folderItems.get(j+1).getCount()) {
                    Collections.swap(folderItems, j, j+1);
                }
            }
        }
        return folderItems;
    }

    Runnable refreshTask = this::loadFolders;

    /**
     * sortByName returns a new list, so reversing it gives Z to A without touching the input.
     */
    private List<FolderItem> sortReversed(List<FolderItem> folders) {
        List<FolderItem> sortedFolders = sortByName(folders);
        Collections.reverse(sortedFolders);
        return sortedFolders;
    }

    /**
     * Raw AsyncTask, so doInBackground and onPostExecute only cast and forward. The String array
     * given to execute becomes the params array itself, so the cast to String[] holds.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadFoldersTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            // Get called just before thread being executed
        }
        /**
         * Runs on the background thread and writes into PlayerState. An empty scan keeps the
         * previous trackItems, and folders are rebuilt only while trackItems is non-empty, so an
         * empty scan leaves the old folders in place.
         */
        protected String loadFoldersInBackground(String... args)
        {
            // This is running in the background
            if (getActivity() != null) {
                    scannedSongs = SongLoader2.getAllSongs(getActivity());
                    if (scannedSongs.size()>0) {
                        settings.trackItems = scannedSongs;
                    }
                if (settings.trackItems.size() > 0) {
                    // Cleared first so addFolder rebuilds from scratch rather than adding to the
                    // last result.
                    settings.folderItems.clear();
                    for (int i = 0; i<settings.trackItems.size(); i++) {
                        // Passes each track's album and composer values to addFolder, in track
                        // order.
                        settings.addFolder(settings.trackItems.get(i).getAlbum(),
                                settings.trackItems.get(i).getComposer());
                    }
                }
            }
            // Returns A text to the method onPostExecute
            return "Executed";
        }
        protected void onFoldersLoaded(String result)
        {
            // This is called after the task is completed
            applySortOrder();
            folderAdapter.setFolders(folderList);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFoldersInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects) {
            onFoldersLoaded((String) objects);
        }
    }

    private void loadFolders() {
        if (getActivity() != null) {
            new LoadFoldersTask().execute(new String[]{""});
        }
    }

    private void runDelayedRefresh() {
        refreshTask.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_folder, container, false);
        // PlayerState is fetched before the delayed load is posted, because the load task and
        // applySortOrder read it.
        settings = PlayerState.getInstance();

        recyclerView = rootView.findViewById(R.id.fragment_mfolder_recyclerview);
        recyclerView.setLayoutManager(new com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        folderAdapter = new MusicFolderAdapter(getActivity());
        recyclerView.setAdapter(folderAdapter);

        // The load is delayed by foldersTab times 500 ms. For example, foldersTab 2 gives a 1000
        // ms delay, and 0 runs it on the next loop pass.
        new Handler().postDelayed(this::runDelayedRefresh, settings.foldersTab*500);

        return rootView;
    }

    public void clearSelection() {
        for (FolderItem folder : folderList) {
            folder.setActive(false);
        }
        // Every folder is marked inactive at once, but the adapter is refreshed only 500 ms later.
        new Handler().postDelayed(new Runnable() { @Override public void run() { folderAdapter.setFolders(folderList); } }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
    }

    /**
     * When folderList is still PlayerState.folderItems, clearing it also empties the shared list,
     * and the adapter shows nothing until the new task ends. With no adapter, meaning onCreateView
     * never ran, defaultArt is reset and the app restarts at SplashActivity with the task cleared.
     */
    public void reloadFolders() {
        folderList.clear();
        if (folderAdapter != null) {
            folderAdapter.setFolders(folderList);
            if (getActivity() != null) {
                new LoadFoldersTask().execute(new String[]{""});
            }
        } else {
            PlayerState.getInstance().defaultArt = null;
            Intent mainreload = new Intent(getActivity(), SplashActivity.class);
            mainreload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainreload);
            // getActivity() is not checked for null here, unlike in reloadGenres.
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, the fragment's options menu callbacks are not called.
        setHasOptionsMenu(true);
    }
}

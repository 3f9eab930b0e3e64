/*
 * Shows the albums of the artist whose id is held in the shared PlayerState singleton, in a
 * RecyclerView laid out as a three-column grid or a vertical list according to the saved
 * album-grid setting. onCreate reads that setting before onCreateView builds the view, adapter and
 * layout manager. onCreateView then posts loadRunnable with no delay, and loadRunnable starts a
 * background task that queries the albums and hands them to the adapter on the main thread.
 * updateAlbums and clearSelection change the albums list and push it back into the adapter.
 */
package com.evbevia.etmusicplayerpro.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.AlbumAdapter;
import com.evbevia.etmusicplayerpro.query.AlbumRepository;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.state.PlayerState;

import java.util.ArrayList;
import java.util.List;

public class AlbumFragment extends Fragment {

    private RecyclerView recyclerView;
    public AlbumAdapter adapter;
    private List<TrackEntry> albums;
    PlayerState appState;
    private boolean useGrid;
    private AppSettings settings;
    public boolean loaded = false;

    public AlbumFragment() {
    }

    /**
     * Runs on the main thread through the handler posted in onCreateView, and skips the load once
     * the fragment is detached because the query needs the activity as its context.
     */
    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null) {
                (new LoadAlbumsTask ()).execute ("");
            }
        }
    };

    /**
     * doInBackground writes the albums field off the main thread, and onPostExecute later reads
     * that same field on the main thread to update the adapter.
     */
    private class LoadAlbumsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // If the fragment detaches before this runs, albums keeps its previous value (null on
            // a first load), and onPostExecute still passes that value to the adapter.
            if (getActivity() != null) {
                albums = AlbumRepository.getAlbumsForArtist(getActivity(), PlayerState.getInstance().artistId);
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            adapter.setAlbums(albums);
        }
        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * useGrid must already be set by onCreate; the grid shows three albums per row.
     */
    private void setupLayoutManager() {
        if (useGrid) {
            recyclerView.setLayoutManager (new WrapContentGridLayoutManager (getActivity (), 3));
        } else {
            recyclerView.setLayoutManager (new WrapContentLinearLayoutManager (getActivity (), RecyclerView.VERTICAL,
                    false));
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_m_album, container, false);
        appState = PlayerState.getInstance();
        adapter = new AlbumAdapter(getActivity());
        recyclerView = view.findViewById(R.id.fragment_malbum_recyclerview);
        recyclerView.setAdapter(adapter);
        setupLayoutManager ();
        final Handler handler = new Handler();
        // A delay of 0 still defers the load until onCreateView has returned, so the adapter and
        // layout manager are in place before any albums arrive.
        handler.postDelayed(() -> loadRunnable.run(), 0);
        return view;
    }

    /**
     * Swaps in a new empty list rather than clearing the old one, so the adapter shows no albums
     * until a later load fills the field again.
     */
    public void updateAlbums() {
        albums = new ArrayList<>();
        adapter.setAlbums(albums);
    }

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getActivity());
        useGrid = settings.isAlbumGrid();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu (menu, inflater);
    }

    /**
     * Returns early when no load has produced a list yet; otherwise it clears each entry's playing
     * flag and rebinds the same list to the adapter at once.
     */
    public void clearSelection() {
        if (albums == null) {
            return;
        }
        for (TrackEntry albumEntry : albums) {
            albumEntry.setPlaying(false);
        }
        adapter.setAlbums(albums);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }
}

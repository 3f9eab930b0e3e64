/*
 * Loads every song into a vertical list with an alphabet scrollbar and fills the shared
 * PlayerState lists that other parts of the player read. The first load waits songsTab times 500
 * ms after the view is created. LoadSongsTask queries the songs in the background, stores them as
 * trackItems and rebuilds folderItems from each song's album and composer. Then, on the main
 * thread, it raises songsReadyForAlbums and songsReadyForArtists, which the album and artist
 * fragments' polling loops consume to start their own loads.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SongAdapter;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;

public class SongFragment extends Fragment {

    private RecyclerView recyclerView;
    public SongAdapter adapter;
    private PlayerState appState;
    /**
     * Starts empty, so clearSelection can iterate it before any load finishes.
     */
    private ArrayList<SongInfo> songs = new ArrayList<>();

    public SongFragment() {
    }

    /**
     * Skips the load when the fragment is no longer attached by the time the songsTab delay ends.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                new LoadSongsTask ().execute("");
            }
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_m_song, container, false);
        appState = PlayerState.getInstance();
        recyclerView = view.findViewById(R.id.fragment_msong_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager (getActivity (), RecyclerView.VERTICAL,
                false));
        adapter = new SongAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(new AlphabetIndicator(getActivity()), true);
        final Handler handler = new Handler();
        // The first song load waits songsTab times 500 ms; for example, songsTab = 1 gives a delay
        // of 500 ms.
        handler.postDelayed(() -> loadRunnable.run(), (PlayerState.getInstance().songsTab * 500));
        return view;
    }

    /**
     * Resets each song's active flag immediately and refreshes the adapter 500 ms later on the
     * main looper.
     */
    public void clearSelection() {
        if(songs == null) {
            return;
        }
        for (SongInfo songEntry : songs) {
            songEntry.setActive(false);
        }
        final Handler handler = new Handler();
        handler.postDelayed(() -> adapter.updateSongs(songs), 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private class LoadSongsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute () {
        }

        @Override
        protected String doInBackground(String... params) {

            // If the fragment is detached, nothing is queried, yet onPostExecute still raises both
            // ready flags and rebinds the previous list.
            if (getActivity() != null) {
                songs = SongLoader2.getAllSongs(getActivity ());
                    appState.trackItems = songs;
                    // Clearing first makes each load rebuild the folder list from scratch instead
                    // of appending to the folders from an earlier load.
                    appState.folderItems.clear();
                for(int i = 0; i < songs.size(); i++) {
                    appState.addFolder(songs.get(i).getAlbum(),songs.get(i).getComposer());
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            // These flags are raised only after trackItems and folderItems are filled, so the
            // album and artist loads they trigger begin after the song data is in place.
            PlayerState.getInstance().songsReadyForAlbums = true;
            PlayerState.getInstance().songsReadyForArtists = true;
            // The adapter exists only after onCreateView, so this guards a task, such as one
            // started by reloadSongs, that finishes before the view is built.
            if (adapter != null) {
                adapter.updateSongs(songs);
            }
        }
    }

    /**
     * Starts a load immediately, without the songsTab delay; the attachment check happens inside
     * doInBackground instead.
     */
    public void reloadSongs() {
        new LoadSongsTask ().execute("");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
}

/*
 * Lists the songs of one artist, chosen by PlayerState.artistId when the fragment is created.
 * onCreateView sets up the list and posts loadTask. While the fragment is still attached, loadTask
 * starts LoadSongsTask, which queries that artist's songs off the main thread and passes them to
 * the adapter on it. refreshSongs clears every song's active flag and redraws at once.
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

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SongAdapter;
import com.evbevia.etmusicplayerpro.query.SongRepository;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;

public class SongFragment2 extends Fragment {

    public SongAdapter songAdapter;
    private ArrayList<SongInfo> songs = new ArrayList<>();
    private PlayerState settings;
    /**
     * Copied in onCreate, so later changes to PlayerState.artistId do not affect an existing
     * fragment.
     */
    private long artistId;
    private RecyclerView recyclerView;

    /**
     * Raw AsyncTask; doInBackground and onPostExecute only cast their arguments and forward to the
     * typed methods.
     */
    private class LoadSongsTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            // Get called just before thread being executed
        }
        /**
         * artistId comes from settings.artistId, read when the fragment was created, and
         * passed as the song query id.
         */
        protected String loadSongsInBackground(String... args)
        {
            // This is running in the background
            if (getActivity() != null) {
                songs = SongRepository.getSongsForArtist(getActivity(), artistId);
            }
            // Returns A text to the method onPostExecute
            return "Executed";
        }
        /**
         * If the fragment had detached, the query was skipped and the adapter gets the list it
         * already had.
         */
        protected void onSongsLoaded(String result)
        {
            // This is called after the task is completed
            songAdapter.updateSongs(songs);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadSongsInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects) {
            onSongsLoaded((String) objects);
        }
    }

    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                new LoadSongsTask().execute(new String[]{""});
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_song, container, false);

        recyclerView = rootView.findViewById(R.id.fragment_msong_recyclerView);
        recyclerView.setLayoutManager(new com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        songAdapter = new SongAdapter(getActivity());
        recyclerView.setAdapter(songAdapter);
        ((TouchScrollBar)rootView.findViewById(R.id.touchScrollBar)).setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(getActivity()), true);

        Handler handler = new Handler();
        // repeatDefault is consumed here. The first view created after it is set waits 1000 ms and
        // resets it, and later ones wait 10 ms.
        if (settings.repeatDefault) {
            settings.repeatDefault = false;
            handler.postDelayed(new Runnable() { @Override public void run() { loadTask.run(); } }, 1000);
        } else {
            handler.postDelayed(new Runnable() { @Override public void run() { loadTask.run(); } }, 10);
        }

        return rootView;
    }

    /**
     * Unlike clearSelection in the folder and genre lists, the adapter is updated right away
     * rather than after a delay.
     */
    public void refreshSongs() {
        for (SongInfo song : songs) {
            song.setActive(false);
        }
        songAdapter.updateSongs(songs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so settings is set by the time onCreateView reads
        // repeatDefault.
        settings = PlayerState.getInstance();
        artistId = settings.artistId;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment's options menu callbacks run.
        setHasOptionsMenu(true);
    }
}

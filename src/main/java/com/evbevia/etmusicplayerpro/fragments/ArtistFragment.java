/*
 * Lists every artist with an alphabet touch scrollbar and lets several be marked, then turns the
 * marked artists into their songs or song ids. Like the album scroll fragment, it polls for
 * songsReadyForArtists, consumes the flag, and after a delay scaled by artistsTab runs
 * LoadArtistsTask. That task queries the artists in the background and hands them to the adapter.
 * The artists list is shared by the task, the adapter and the selection methods, which read each
 * entry's playing flag as its mark. Grid mode shows two artists per row.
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
import com.evbevia.etmusicplayerpro.adapter.ArtistAdapter;
import com.evbevia.etmusicplayerpro.query.ArtistQuery;
import com.evbevia.etmusicplayerpro.query.SongRepository;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;
import java.util.List;

public class ArtistFragment extends Fragment {

    private RecyclerView recyclerView;
    public ArtistAdapter adapter;
    /**
     * Starts as an empty list rather than null, so clearSelection and the selection methods can
     * iterate it before the first load finishes.
     */
    List<QueueEntry> artists = new ArrayList<>();

    private AppSettings settings;
    private boolean useGrid;
    public boolean loaded = false;

    public ArtistFragment() {
    }

    // Polls until the song list has loaded, then schedules the artist reload once.
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // Same polling pattern as the album fragment, but keyed on songsReadyForArtists, so the album and
            // artist fragments each consume their own signal; onDestroyView stops it too.
            recyclerView.postDelayed(pollRunnable, 100);
            if (getActivity() != null) {
                if (PlayerState.getInstance().songsReadyForArtists) {
                    PlayerState.getInstance().songsReadyForArtists = false;
                    final android.os.Handler handler = new android.os.Handler ();
                    // The artist load waits artistsTab times 500 ms, for example 3 gives 1500 ms.
                    handler.postDelayed (() -> loadRunnable.run (), (PlayerState.getInstance().artistsTab * 500));
                    if (recyclerView != null && pollRunnable != null) {
                        recyclerView.removeCallbacks(pollRunnable);
                    }
                }
            }
        }
    };

    /**
     * Fires after the artistsTab delay and skips the load if the fragment has been detached in the
     * meantime.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                new LoadArtistsTask ().execute("");
            }
        }
    };

    /**
     * doInBackground replaces the artists field with the list returned by ArtistQuery, and
     * onPostExecute passes that field to the adapter on the main thread.
     */
    private class LoadArtistsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // If the fragment is detached, artists keeps its previous list, which onPostExecute
            // rebinds unchanged.
            if (getActivity() != null) {
                artists = ArtistQuery.getArtists(getActivity());
            }
            return "Executed";
        }
        @Override
        protected void onPostExecute(String result) {
            adapter.setArtists(artists);
        }
        @Override
        protected void onPreExecute() {
        }
    }

    /**
     * useGrid comes from the artist-grid setting read in onCreate; the grid shows two columns,
     * where the album fragments show three.
     */
    private void setupLayoutManager() {
        if (useGrid) {
            recyclerView.setLayoutManager (new WrapContentGridLayoutManager (getActivity (), 2));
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
        View view = inflater.inflate(R.layout.fragment_m_artist, container, false);
        adapter = new ArtistAdapter(getActivity());
        recyclerView = view.findViewById(R.id.fragment_martist_recyclerview);
        setupLayoutManager ();
        recyclerView.setAdapter(adapter);
        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(new AlphabetIndicator(getActivity()), true);
        // The first poll runs 100 ms after the view is built; no artists load until a poll sees
        // the flag.
        recyclerView.postDelayed(pollRunnable, 100);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view starts polling again in onCreateView.
        recyclerView.removeCallbacks(pollRunnable);
    }

    /**
     * Empties the current list in place and rebinds it, then, if attached, loads at once without
     * waiting for the ready flag or the artistsTab delay.
     */
    public void refreshArtists() {
        artists.clear();
        adapter.setArtists(artists);
        if (getActivity() != null) {
                new LoadArtistsTask ().execute("");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance(getActivity());
        useGrid = settings.isArtistGrid();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Unlike refreshArtists, this swaps in a new empty list and starts no reload.
     */
    public void resetArtists(){
        artists = new ArrayList<>();
        adapter.setArtists(artists);
    }

    /**
     * Clears every playing flag immediately, and the adapter redraws 500 ms later on the main
     * looper; no null check is needed because the artists field starts as an empty list.
     */
    public void clearSelection() {
        for (QueueEntry artistEntry : artists) {
            artistEntry.setPlaying(false);
        }
        final Handler handler = new Handler();
        handler.postDelayed(() -> adapter.setArtists(artists), 500);
    }

    /**
     * Counts the entries whose playing flag is set, giving 0 for an empty list.
     */
    public int countSelected(){
        int count = 0;
        for (QueueEntry artistEntry : artists) {
            if(artistEntry.isPlaying()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Keeps list order; for example, flags true, false, true select the first and third artists.
     */
    public List<QueueEntry> getSelectedArtists(){
        List<QueueEntry> selectedArtists = new ArrayList<>();
        for (QueueEntry artistEntry : artists) {
            if(artistEntry.isPlaying()) {
                selectedArtists.add(artistEntry);
            }
        }
        return selectedArtists;
    }

    /**
     * Runs one song query per selected artist on the calling thread and appends the results in
     * artist order. Nothing is removed, so a song returned for two selected artists appears twice.
     */
    public ArrayList<SongInfo> getSelectedSongs(){
        List<QueueEntry> selectedArtists = getSelectedArtists();
        ArrayList<SongInfo> songInfos = new ArrayList<>();
        for(QueueEntry queueEntry : selectedArtists){
            List<SongInfo> songs = SongRepository.getSongsForArtist(getActivity(), queueEntry.getId ());
            for(SongInfo songInfo : songs){
                songInfos.add(songInfo);
            }
        }
        return songInfos;
    }

    /**
     * Returns an empty array when nothing is selected; otherwise the ids follow getSelectedSongs
     * order. For example, two selected artists with 3 and 2 songs give 5 ids.
     */
    public long[] getSelectedSongIds() {
        List<SongInfo> songs = getSelectedSongs();
        if (songs.size() == 0) {
            return new long[0];
        }
        long[] selection = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            selection[i] = songs.get(i).getId();
        }
        return selection;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }
}

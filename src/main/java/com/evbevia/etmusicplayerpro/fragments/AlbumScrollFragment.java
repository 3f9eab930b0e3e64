/*
 * Shows every album in the library with a touch scrollbar that has an alphabet indicator, laid out
 * as a three-column grid or a list. Loading does not start when the view is created. Instead
 * pollRunnable waits for the songsReadyForAlbums flag that the song fragment raises, consumes it,
 * and schedules loadRunnable after a delay scaled by albumsTab. loadRunnable and reloadAlbums both
 * start a ReloadAlbumsTask, which queries the albums in the background and gives them to the
 * adapter. refreshAlbums empties the list, or relaunches SplashActivity when no adapter has been
 * created yet.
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
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.AlbumAdapter;
import com.evbevia.etmusicplayerpro.query.AlbumLoader;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;
import com.turingtechnologies.materialscrollbar.AlphabetIndicator;

import java.util.ArrayList;
import java.util.List;

public class AlbumScrollFragment extends Fragment {

    private RecyclerView recyclerView;
    public AlbumAdapter adapter;
    private List<TrackEntry> albums;
    PlayerState appState;
    private boolean useGrid;
    private AppSettings settings;
    public boolean loaded = false;

    public AlbumScrollFragment() {
    }

    // Polls until the song list has loaded, then schedules the album reload once.
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // The next poll is posted before the check so polling continues while the activity is
            // detached; removeCallbacks below cancels it once the flag is seen, and onDestroyView
            // when the view goes.
            recyclerView.postDelayed(pollRunnable, 100);
            if (getActivity() != null) {
                if (PlayerState.getInstance().songsReadyForAlbums) {
                    PlayerState.getInstance().songsReadyForAlbums = false;
                    // The album load waits albumsTab times 500 ms; for example, albumsTab = 2 gives a
                    // delay of 1000 ms.
                    new Handler().postDelayed(() -> loadRunnable.run(), (PlayerState.getInstance().albumsTab * 500));
                    if (recyclerView != null && pollRunnable != null) {
                        recyclerView.removeCallbacks(pollRunnable);
                    }
                }
            }
        }
    };

    /**
     * Checks attachment again when the delayed post fires, because the fragment may have been
     * detached during the albumsTab wait.
     */
    Runnable loadRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() != null) {
                (new ReloadAlbumsTask ()).execute ("");
            }
        }
    };

    /**
     * As an inner class, the task holds a reference to the fragment until it finishes; the
     * annotation only silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReloadAlbumsTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            // If the fragment is detached, albums keeps its previous value, and onPostExecute
            // still hands that value to the adapter.
            if (getActivity() != null) {
                albums = AlbumLoader.getAlbums(getActivity());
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
     * useGrid comes from the album-grid setting read in onCreate; the grid shows three albums per
     * row.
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

        TouchScrollBar touchScrollBar = (TouchScrollBar) view.findViewById(R.id.touchScrollBar);
        touchScrollBar.setIndicator(new AlphabetIndicator(getActivity()), true);
        // The first poll runs 100 ms after the view is built; no albums load until a poll sees the
        // flag.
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
     * When the adapter exists, the shown list is replaced by an empty one. When onCreateView has
     * not created an adapter yet, the shared default art is cleared and the app restarts from
     * SplashActivity, and the current activity is finished. That branch needs an attached
     * activity, because it calls getActivity().
     */
    public void refreshAlbums() {
        albums = new ArrayList<>();
        if (adapter != null) {
            adapter.setAlbums(albums);
        } else {
            PlayerState.getInstance().defaultArt = null;
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the activities already in the task, so the
            // splash screen starts a fresh stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
        }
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
     * Entries are unmarked at once, but the adapter rebind is posted 500 ms later on the main
     * looper, so the list redraws only after that delay.
     */
    public void clearSelection() {
        if(albums == null) {
            return;
        }
        for (TrackEntry albumEntry : albums) {
            albumEntry.setPlaying(false);
        }
        final Handler handler = new Handler();
        handler.postDelayed(() -> adapter.setAlbums(albums), 500);
    }

    /**
     * Starts a load right away, with neither the polling gate nor the albumsTab delay.
     */
    public void reloadAlbums() {
        if (getActivity() != null) {
            new ReloadAlbumsTask ().execute("");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }
}

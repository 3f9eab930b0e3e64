/*
 * Shows music genres in a vertical list filled by a delayed background query. onCreateView posts
 * refreshTask, which runs only while the fragment is attached. On Marshmallow and later, it first
 * checks storage read permission, then starts LoadGenresTask. That task loads genres from
 * GenreRepository off the main thread and passes them to the adapter on the main thread.
 * reloadGenres empties the list and repeats the load, or restarts the app when no view exists.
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.GenresAdapter;
import com.evbevia.etmusicplayerpro.query.GenreRepository;
import com.evbevia.etmusicplayerpro.model.MediaEntry;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class GenreFragment extends Fragment {

    public boolean selectAll = false;
    public GenresAdapter genreAdapter;
    /**
     * Replaced by each completed load and cleared in place by reloadGenres; the adapter is handed
     * this same list.
     */
    private List<MediaEntry> genres = new ArrayList<>();
    private AppSettings settings;
    RecyclerView recyclerView;

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute only cast their arguments and forward
     * to the typed methods below.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadGenresTask extends AsyncTask
    {
        @Override
        protected void onPreExecute()
        {
            // Get called just before thread being executed
        }
        /**
         * Replaces the genres field on the background thread. If the fragment has detached, the
         * query is skipped and onGenresLoaded passes the old list to the adapter again.
         */
        protected String loadGenresInBackground(String... args)
        {
            if (getActivity() != null) {
                // This is running in the background
                genres = GenreRepository.getGenres(getContext());
            }
            // Returns A text to the method onPostExecute
            return "Executed";
        }
        protected void onGenresLoaded(String result)
        {
            // This is called after the task is completed
            genreAdapter.setGenres(genres);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadGenresInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects) {
            onGenresLoaded((String) objects);
        }
    }

    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                loadGenres();
            }
        }
    };

    private void loadGenres() {
        // Runtime permissions exist only from Marshmallow on, so older versions load without a
        // check. When the permission is missing, nothing is loaded and a long toast is shown
        // instead.
        if (AppUtils.isAtLeastMarshmallow()) {
            if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
                (new LoadGenresTask()).execute(new String[]{""});
            } else {
                Toast.makeText(getContext(), getString(R.string.action_deni), Toast.LENGTH_LONG).show();
            }
        } else {
            (new LoadGenresTask()).execute(new String[]{""});
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_genres, container, false);

        // The adapter is created before the delayed load is posted, so onGenresLoaded has one to
        // update.
        genreAdapter = new GenresAdapter(getActivity());
        recyclerView = rootView.findViewById(R.id.fragment_mgenres_recyclerview);
        recyclerView.setLayoutManager(new com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(genreAdapter);

        // The delay is genresTab times 500 ms. For example, a value of 3 gives 1500 ms. The
        // runnable does nothing if the fragment has detached by then.
        new Handler().postDelayed(new Runnable() { @Override public void run() { refreshTask.run(); } }, PlayerState.getInstance().genresTab*500);
        return rootView;
    }

    public void clearSelection() {
        // Deactivation is immediate, but the adapter sees the change only after the 500 ms delay
        // below.
        for (MediaEntry mediaEntry : genres) {
            mediaEntry.setActive(false);
        }
        new Handler().postDelayed(new Runnable() { @Override public void run() { genreAdapter.setGenres(genres); } }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read from the activity each time the fragment is created.
        settings = AppSettings.getInstance(getActivity());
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
     * With no adapter there is no view to refresh, so the app restarts from SplashActivity with
     * the task cleared; a detached fragment has no activity to restart from and does nothing.
     */
    public void reloadGenres() {
        genres.clear();
        if (genreAdapter != null) {
            genreAdapter.setGenres(genres);
            if (getActivity() != null) {
                (new LoadGenresTask()).execute(new String[]{""});
            }
        } else if (getActivity() != null) {
            PlayerState.getInstance().defaultArt = null;
            Intent mainreload = new Intent(getActivity(), SplashActivity.class);
            mainreload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainreload);
            if (getActivity() != null) { getActivity().finish(); }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment's options menu callbacks run.
        setHasOptionsMenu(true);
    }
}

/*
 * Lists playlists and lets the user create new ones. onCreateView wires the create button, sets up
 * the list with an alphabet scroll indicator and runs loadTask after a fixed 2600 ms.
 * LoadPlaylistsTask queries playlists off the main thread, then updates the count and adapter on
 * it. On Marshmallow and later, creating a playlist goes through a storage write permission check.
 * permissionCallback then shows the dialog on grant or a toast on denial. reloadPlaylists repeats
 * the load, or restarts the app from SplashActivity when no adapter exists.
 */
package com.evbevia.etmusicplayerpro.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.Activity.SplashActivity;
import com.evbevia.etmusicplayerpro.CustomUI.CreatePlaylistDialog;
import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.PlaylistsAdapter;
import com.evbevia.etmusicplayerpro.query.PlaylistRepository;
import com.evbevia.etmusicplayerpro.model.Playlist;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.utils.AppSettings;
import com.evbevia.etmusicplayerpro.utils.AppUtils;
import com.turingtechnologies.materialscrollbar.TouchScrollBar;

import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends Fragment {

    public boolean selectAll = false;
    private List<Playlist> playlists = new ArrayList<>();
    private PlaylistsAdapter playlistAdapter;
    private boolean firstLoad = true;
    Button createButton;
    RecyclerView recyclerView;
    /**
     * Size of the playlist list from the last completed load.
     */
    int playlistCount;

    private class LoadPlaylistsTask extends AsyncTask
    {
        /**
         * The auto playlist setting is read from AppSettings on each run, so a changed setting
         * applies on the next load.
         */
        protected String loadPlaylistsInBackground(String... args)
        {
            if (getActivity() != null) {
                // This is running in the background
                playlists = PlaylistRepository.getPlaylists(getActivity(), AppSettings.getInstance(getContext()).isShowAutoPlaylist());
            }
            // Returns A text to the method onPostExecute
            return "Executed";
        }
        protected void onPlaylistsLoaded(String result)
        {
            // This is called after the task is completed
            playlistCount = playlists.size();
            playlistAdapter.setPlaylists(playlists);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadPlaylistsInBackground((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects) {
            onPlaylistsLoaded((String) objects);
        }
    }

    /**
     * Skips the load if the fragment has detached by the time the delayed post fires.
     */
    Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            if (getActivity() != null) {
                new LoadPlaylistsTask().execute(new String[]{""});
            }
        }
    };

    /**
     * With write permission, shows the empty create dialog under the tag CREATE_PLAYLIST;
     * otherwise asks for the permission and leaves the outcome to permissionCallback.
     */
    private void createPlaylist() {
        boolean hasStoragePermission = PermissionHelper.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasStoragePermission) {
            assert getFragmentManager() != null;
            CreatePlaylistDialog
                    .createEmpty()
                    .show(getFragmentManager(), "CREATE_PLAYLIST");
        } else {
            PermissionHelper.askForPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE", permissionCallback);
        }
    }

    /**
     * On grant, shows the same create dialog as createPlaylist; on denial, a short toast appears
     * and nothing is created.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            assert getFragmentManager() != null;
            CreatePlaylistDialog
                    .createEmpty()
                    .show(getFragmentManager(), "CREATE_PLAYLIST");
        }
        @Override
        public void onPermissionDenied() {
            Toast.makeText(getActivity(), getContext().getString(R.string.cannot_create_playlist), Toast.LENGTH_SHORT).show();
        }
    };

    private void setupLayoutManager() {
        recyclerView.setLayoutManager(new com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_m_playlist, container, false);

        createButton = rootView.findViewById(R.id.btnCreateNewPlaylist);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before Marshmallow, permissions are granted at install, so the dialog opens
                // without a check.
                if (AppUtils.isAtLeastMarshmallow()) {
                    createPlaylist();
                } else {
                    assert getFragmentManager() != null;
                    CreatePlaylistDialog.createEmpty().show(getFragmentManager(), "CREATE_PLAYLIST");
                }
            }
        });

        playlistAdapter = new PlaylistsAdapter(getActivity());
        recyclerView = rootView.findViewById(R.id.fragment_mplaylist_recyclerview);
        setupLayoutManager();
        recyclerView.setAdapter(playlistAdapter);

        ((TouchScrollBar)rootView.findViewById(R.id.touchScrollBar)).setIndicator(new com.turingtechnologies.materialscrollbar.AlphabetIndicator(getActivity()), true);

        // The first load always waits a fixed 2600 ms, independent of any tab setting.
        new Handler().postDelayed(new Runnable() { @Override public void run() { loadTask.run(); } }, 2600);

        return rootView;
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
     * Assigns a new empty list rather than clearing the old one, so the previous list object keeps
     * its items. With no adapter, meaning no view was created, defaultArt is reset and the app
     * restarts at SplashActivity with the task cleared.
     */
    public void reloadPlaylists() {
        playlists = new ArrayList<>();
        if (playlistAdapter != null) {
            playlistAdapter.setPlaylists(playlists);
            if (getActivity() != null) {
                new LoadPlaylistsTask().execute(new String[]{""});
            }
        } else {
            PlayerState.getInstance().defaultArt = null;
            Intent mainreload = new Intent(getActivity(), SplashActivity.class);
            mainreload.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainreload);
            // getActivity() is used without a null check.
            getActivity().finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Forwards every permission result unchanged to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets the fragment's options menu callbacks run.
        setHasOptionsMenu(true);
    }
}

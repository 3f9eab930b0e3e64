/*
 * Searches the library as the user types and lists songs, albums and artists under section
 * headings. Each text change cancels any running SearchTask and, unless the query is blank, starts
 * a new one on a single-thread executor, after a storage permission check on Marshmallow and
 * later. SearchTask builds one mixed list of heading strings and model items, checking for
 * cancellation between sections, and its main-thread step hands that list to SearchResultsAdapter.
 * refreshRunnable polls appState.libraryChanged every 100 ms, until onDestroy, and reruns the
 * current query when the library changes.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.SearchResultsAdapter;
import com.evbevia.etmusicplayerpro.model.QueueEntry;
import com.evbevia.etmusicplayerpro.model.SongInfo;
import com.evbevia.etmusicplayerpro.model.TrackEntry;
import com.evbevia.etmusicplayerpro.permissions.PermissionCallback;
import com.evbevia.etmusicplayerpro.permissions.PermissionHelper;
import com.evbevia.etmusicplayerpro.providers.SearchHistory;
import com.evbevia.etmusicplayerpro.query.AlbumLoader;
import com.evbevia.etmusicplayerpro.query.ArtistQuery;
import com.evbevia.etmusicplayerpro.query.SongLoader2;
import com.evbevia.etmusicplayerpro.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchLibraryActivity extends BaseActivity implements View.OnTouchListener, SearchView.OnQueryTextListener {
    private SearchResultsAdapter resultsAdapter;
    private SearchView searchView;
    private InputMethodManager inputMethodManager;
    private RecyclerView resultsView;
    /**
     * A single thread runs the search tasks one after another, so a new search waits until a
     * cancelled one has returned.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The last text passed to onQueryTextChange. It is null until the first change, so the first
     * comparison there always fails.
     */
    private String query;
    /**
     * Held so that a newer query or onDestroy can cancel it; cleared when a task delivers its
     * results.
     */
    private AsyncTask searchTask = null;
    private List<Object> results = Collections.emptyList();

    /**
     * Checks the flag every 100 ms and reposts itself each time. A library change clears the shown
     * results and reruns the current query, but only once a query that is not blank has been
     * entered. onDestroy stops it.
     */
    public Runnable refreshRunnable = new Runnable() {
        public void run() {
            if (appState.libraryChanged) {
                appState.libraryChanged = false;
                if (query != null && !query.trim().equals("")) {
                    results.clear();
                    resultsAdapter.setItems(results);
                    startSearch();
                }
            }
            resultsView.postDelayed(this, 100);
        }
    };


    /**
     * Starts the search task, asking for storage permission first where needed
     */
    private void startSearch() {
        // Runtime permission checks exist only from Marshmallow on; older versions search
        // directly.
        if (AppUtils.isAtLeastMarshmallow()) {
            searchWithPermission();
        } else {
            searchTask = new SearchLibraryActivity.SearchTask().executeOnExecutor(executor, query);
        }
    }

    private void searchWithPermission() {
        if (PermissionHelper.hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
            searchTask = new SearchLibraryActivity.SearchTask().executeOnExecutor(executor, query);
        } else {
            // Without the permission the search waits for permissionCallback, and a grant starts
            // it with whatever query is current at that moment.
            PermissionHelper.askForPermission(this, "android.permission.READ_EXTERNAL_STORAGE", permissionCallback);
        }
    }

    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted() {
            searchTask = new SearchTask().executeOnExecutor(executor, query);
        }

        // A denial runs no search, so the previous results stay on screen.
        @Override
        public void onPermissionDenied() {
        }
    };


    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submitting takes the same path as typing, then hides the keyboard and stores the query
        // in the search history.
        onQueryTextChange(s);
        closeSearchInput();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // A repeated query returns early, so an identical search is not cancelled and restarted.
        if (query.equals(this.query)) {
            return true;
        }
        if (searchTask != null) {
            // cancel(false) does not interrupt the thread. The task stops at its next isCancelled
            // check and, because it was cancelled, never reaches onPostExecute.
            searchTask.cancel(false);
            searchTask = null;
        }

        this.query = query;

        // A blank or whitespace-only query, such as two spaces, clears the list without searching.
        if (this.query.trim().equals("")) {
            results.clear();
            resultsAdapter.setItems(results);
        } else {
            startSearch();
        }

        return true;
    }

    public void closeSearchInput() {
        // searchView exists only after onCreateOptionsMenu, so before then this does nothing, and
        // no history is saved either.
        if (searchView != null) {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            }
            searchView.clearFocus();
            // The query is recorded every time input is closed, whether by submit or by a touch.
            SearchHistory.getInstance(this).addSearchString(query);
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.activity_search_library);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        resultsView = (RecyclerView) findViewById(R.id.search_library_recyclerview);
        resultsView.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultsAdapter = new SearchResultsAdapter(this);
        resultsView.setAdapter(resultsAdapter);
        resultsView.setOnTouchListener(this);
        // Starts the refresh polling loop.
        resultsView.postDelayed(refreshRunnable,100);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_library, menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setQueryHint(getString(R.string.search_library));
        searchView.setIconifiedByDefault(false);
        // With iconified-by-default turned off and setIconified(false), the text field stays open
        // instead of showing only a search icon.
        searchView.setIconified(false);
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view closes the whole screen; returning false refuses the
                // collapse while the activity finishes.
                SearchLibraryActivity.this.finish();
                return false;
            }
        });
// This method is just to ensure the search view is not collapsed!
        menu.findItem(R.id.menu_search).expandActionView();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // An unfinished search is cancelled, so it does not deliver results to a destroyed screen.
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(false);
        }
        resultsView.removeCallbacks(refreshRunnable);
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Forwarded to PermissionHelper, which askForPermission gave permissionCallback, so a
        // grant can start the pending search.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        closeSearchInput();
        // Returning false lets the touch carry on to the view after the keyboard is hidden.
        return false;
    }

    private class SearchTask extends AsyncTask<String, Long, ArrayList<Object>> {

        @Override
        protected ArrayList<Object> doInBackground(String... params) {
            ArrayList<Object> results = new ArrayList<>(3 + 8 + 8 + 8);
            //Songs
            List<SongInfo> songs = SongLoader2.searchSongs(SearchLibraryActivity.this, params[0], 10);
            // Each section adds a heading string only when it has hits, followed by its items; the
            // adapter gets these strings and models in one list.
            if (!songs.isEmpty()) {
                results.add(getString(R.string.songs));
                results.addAll(songs);
            }

            // Cancellation is checked between sections. A null result is ignored in onPostExecute,
            // so a replaced query does not overwrite newer results.
            if (isCancelled()) {
                return null;
            }

            //Albums
            List<TrackEntry> albums = AlbumLoader.searchAlbums(SearchLibraryActivity.this, params[0], 7);
            if (!albums.isEmpty()) {
                results.add(getString(R.string.albums));
                results.addAll(albums);
            }

            if (isCancelled()) {
                return null;
            }

            //Artists
            List<QueueEntry> artists = ArtistQuery.searchArtists(SearchLibraryActivity.this, params[0], 7);
            if (!artists.isEmpty()) {
                results.add(getString(R.string.artists));
                results.addAll(artists);
            }

            // With no hits at all the list holds only the nothing-found string, so the screen
            // shows a message rather than staying empty.
            if (results.size() == 0) {
                results.add(getString(R.string.nothing_found));
            }

            return results;
        }

        @Override
        protected void onPostExecute(ArrayList<Object> result) {
            super.onPostExecute(result);
            // Clearing searchTask records that no search is running any more.
            searchTask = null;
            if (result != null) {
                resultsAdapter.setItems(result);
            }
        }
    }
}

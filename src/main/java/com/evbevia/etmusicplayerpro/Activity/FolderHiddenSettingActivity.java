/*
 * Shows the folders from BitmapLoader.getFolders as checkable rows and, on leaving, removes each
 * folder whose row is unchecked. If any folder was removed, it empties the PlayerState session
 * lists and restarts the app at SplashActivity in a fresh task. Otherwise it just finishes.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.FolderAdapter;
import com.evbevia.etmusicplayerpro.model.CheckableItem;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.utils.BitmapLoader;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class FolderHiddenSettingActivity extends AppCompatActivity {

    FolderAdapter adapter;

    private void onBackButtonClicked(View ignored) {
        applyHiddenFolderChanges();
    }

    private void applyHiddenFolderChanges() {
        // For example, three folders with one unchecked cause one removeFolder call and a restart.
        // All checked, or an empty list, only finishes the activity.
        ArrayList<CheckableItem> folders = adapter.getFolders();

        boolean hasChanged = false;

        if (folders.size() > 0) {

            for (CheckableItem item : folders) {
                if (!item.checked) {
                    BitmapLoader.removeFolder(FolderHiddenSettingActivity.this, item.value);
                    hasChanged = true;
                }
            }

        }
        if (hasChanged) {
            // Both session lists are replaced with new empty ones before the restart.
            PlayerState.getInstance().sessionItems = new ArrayList<>();
            PlayerState.getInstance().sessionSongs = new ArrayList<>();
            Intent i = new Intent(FolderHiddenSettingActivity.this, SplashActivity.class);
            // CLEAR_TASK together with NEW_TASK drops the existing activity stack, so
            // SplashActivity starts as the root of a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default Back handling, so the system Back key applies the changes too,
        // not only the toolbar button.
        applyHiddenFolderChanges();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder_hidden_setting);

        final FolderHiddenSettingActivity activity = this;
        ((MaterialIconView) findViewById(R.id.btnGoBack)).setOnClickListener(
                v -> activity.onBackButtonClicked(v)
        );

        RecyclerView library = (RecyclerView) findViewById(R.id.recycleView);
        library.setLayoutManager(new WrapContentLinearLayoutManager(
                FolderHiddenSettingActivity.this,
                1,
                false)
        );
        adapter = new FolderAdapter();
        library.setAdapter(adapter);

        ArrayList<CheckableItem> folders = BitmapLoader.getFolders(FolderHiddenSettingActivity.this);

        adapter.setFolders(folders);

        adapter.notifyDataSetChanged();
    }

}

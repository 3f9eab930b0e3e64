/*
 * Lets the user reorder the six library tabs by dragging and saves the new order when the screen
 * is destroyed. The order is stored as one integer whose six decimal digits, from the most
 * significant, are tab codes 1–6 (songs, albums, artists, playlist, genres, folder). loadTabOrder
 * unpacks it into PlayerState's shared tab list, and saveTabOrder packs that list back.
 * ItemTouchHelper, wired through ItemTouchCallback and onStartDrag, carries out the drags.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentLinearLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.tabs.TabAdapter;
import com.evbevia.etmusicplayerpro.tabs.TabItem;
import com.evbevia.etmusicplayerpro.state.PlayerState;
import com.evbevia.etmusicplayerpro.helpers.DragStartListener;
import com.evbevia.etmusicplayerpro.helpers.ItemTouchCallback;
import com.evbevia.etmusicplayerpro.utils.AppSettings;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class EditTabViewActivity extends AppCompatActivity implements DragStartListener {

    MaterialIconView backButton;
    RecyclerView recyclerView;
    TabAdapter tabAdapter;

    private ItemTouchHelper touchHelper;

    /**
     * Appends one TabItem with its label for codes 1–6. Any other digit, such as 0, adds nothing.
     */
    private void addTab(int index) {

        TabItem item;

        switch (index) {
            case 1: {
                item = new TabItem(getString(R.string.songs), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
            case 2: {
                item = new TabItem(getString(R.string.albums), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
            case 3: {
                item = new TabItem(getString(R.string.artists), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
            case 4: {
                item = new TabItem(getString(R.string.playlist), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
            case 5: {
                item = new TabItem(getString(R.string.genres), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
            case 6: {
                item = new TabItem(getString(R.string.folder), index);
                PlayerState.getInstance().tabs.add(item);
                break;
            }
        }
    }

    private void setupViews() {
        backButton = (MaterialIconView) findViewById(R.id.btnGoBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditTabViewActivity.this.finish();
                overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });

        tabAdapter = new TabAdapter(this, this);

        recyclerView = (RecyclerView) findViewById(R.id.tabview_recycleview);
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(this, WrapContentLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(tabAdapter);
        // The shared list is replaced before loading, so tabs from an earlier visit are not
        // appended to.
        PlayerState.getInstance().tabs = new ArrayList<TabItem>();
        ItemTouchCallback callback = new ItemTouchCallback(tabAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        loadTabOrder();
        tabAdapter.setItems(PlayerState.getInstance().tabs);

        tabAdapter.notifyDataSetChanged();
    }

    /**
     * Peels digits off from the hundred-thousands place down. For example, 213456 gives 2, 1, 3,
     * 4, 5, 6, which is albums, songs, artists, playlist, genres, folder. A stored value with
     * fewer than six digits has leading zeros that add no tab.
     */
    private void loadTabOrder() {
        int order = AppSettings.getInstance(this).getTrackTagIndex();

        int sixth = order / 100000;
        order = order - (100000 * sixth);
        addTab(sixth);

        int fifth = order / 10000;
        order = order - (10000 * fifth);
        addTab(fifth);

        int fourth = order / 1000;
        order = order - (1000 * fourth);
        addTab(fourth);

        int thrid = order / 100;
        order = order - (100 * thrid);
        addTab(thrid);

        int second = order / 10;
        order = order - (10 * second);
        addTab(second);

        int first = order;
        addTab(first);

    }

    /**
     * Saves only when all six tabs are present; tab i then adds its code times 10 to the power 5 −
     * i, so codes 2, 1, 3, 4, 5, 6 give 213456. A shorter list, such as one built from a zero
     * digit, keeps the previously stored value.
     */
    private void saveTabOrder() {
        if (PlayerState.getInstance().tabs.size() == 6) {
            int order = 0;
            order = PlayerState.getInstance().tabs.get(0).getIndex() * 100000 + PlayerState.getInstance().tabs.get(1).getIndex() * 10000
                    + PlayerState.getInstance().tabs.get(2).getIndex() * 1000 + PlayerState.getInstance().tabs.get(3).getIndex() * 100
                    + PlayerState.getInstance().tabs.get(4).getIndex() * 10 + PlayerState.getInstance().tabs.get(5).getIndex();

            AppSettings.getInstance(this).setTrackTagIndex(order);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tab_view);

        setupViews();
    }

    /**
     * The order is written only here, after the activity finishes, so edits are kept only when
     * onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        saveTabOrder();
    }
}

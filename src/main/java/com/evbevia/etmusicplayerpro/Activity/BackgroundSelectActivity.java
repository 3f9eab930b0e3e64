/*
 * Lets the user pick one of 16 background choices, shown in a four-column grid where each item is
 * an Index from 0 to 15 given to BackgroundAdapter.
 */
package com.evbevia.etmusicplayerpro.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evbevia.etmusicplayerpro.CustomUI.WrapContentGridLayoutManager;
import com.evbevia.etmusicplayerpro.R;
import com.evbevia.etmusicplayerpro.adapter.BackgroundAdapter;
import com.evbevia.etmusicplayerpro.model.Index;

import java.util.ArrayList;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class BackgroundSelectActivity extends AppCompatActivity {

    BackgroundAdapter adapter;
    ArrayList<Index> items = new ArrayList<>();

    private void onBackClicked(View view) {
        finish();
    }

    private void populateItems() {

        // Indices 0 to 15 fill four rows of four. items is never cleared, so a second call would
        // append duplicates.
        for (int i = 0; i < 16; i++) {
            items.add(new Index(i));
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_background_select);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        WrapContentGridLayoutManager wgm = new WrapContentGridLayoutManager(this, 4);
        recyclerView.setLayoutManager(wgm);

        adapter = new BackgroundAdapter(this);
        recyclerView.setAdapter(adapter);

        populateItems();

        MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        // The back icon only closes the screen.
        btnGoBack.setOnClickListener(v -> onBackClicked(v));
    }
}

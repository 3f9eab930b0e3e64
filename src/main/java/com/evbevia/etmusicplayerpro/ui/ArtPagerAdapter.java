package com.evbevia.etmusicplayerpro.ui;

import androidx.fragment.app.d;
import androidx.fragment.app.j;
import androidx.fragment.app.n;

import java.util.ArrayList;
import java.util.List;

public class ArtPagerAdapter extends n {
    /**
     * fragments and titles are only appended together in addFragment. Index i of each list
     * therefore describes the same page.
     */
    private final List<d> fragments = new ArrayList<>(); //List of Fragments
    private final List<String> titles = new ArrayList<>(); //List of Titles (String) for Fragments

    public ArtPagerAdapter(j fm) {
        super(fm);
    }

    @Override
    public d a(int position) {
        return fragments.get(position);
    }

    public void addFragment(d fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int b() {
        return fragments.size();
    }

    @Override
    public CharSequence c(int position) {
        // Needs a position below the count; anything else throws from the list.
        return titles.get(position);
    }
}

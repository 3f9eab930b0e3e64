/*
 * Feeds a fragment pager from two parallel lists, one of fragments and one of their titles.
 * addFragment appends to both together, so a position indexes the same page in each, and the page
 * count is the number of fragments added so far.
 */
package com.evbevia.etmusicplayerpro.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ArtPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>(); //List of Fragments
    private final List<String> titles = new ArrayList<>(); //List of Titles (String) for Fragments

    public ArtPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}

/*
 * Keeps a section's tab pages as two parallel lists, fragments and titles, filled in order by
 * addFragment and served to the pager by position. refresh marks one tab id, asks the pager to
 * recheck every page, and clears the mark again. During that recheck getItemPosition matches each
 * live fragment by its "id" argument and drops only the marked one.
 */
package app.series.ui.adapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.series.main.ChannelsCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of a section: each page is a list fragment that reads its tab's id from the "id"
 * argument.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter implements ChannelsCallback {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * Holds an id only while refresh runs and NONE at every other time, so other data-change
     * notices keep every page.
     */
    private int refreshing = NONE;

    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces any arguments the fragment had with a new bundle, so call it before the pager adds
     * the fragment. Call order sets the tab position.
     */
    public void addFragment(Fragment fragment, String title, int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Rebuilds the page of the tab with this id, so that its list is read again. The page is found
     * by its "id" argument, so that a page the fragment manager restored (after a rotation) is
     * rebuilt as well as one this adapter made.
     */
    @Override
    public void refresh(int id) {
        refreshing = id;
        // The pager calls getItemPosition for each page inside this call, so the mark must be set
        // before it and cleared after it.
        notifyDataSetChanged();
        refreshing = NONE;
    }

    @Override
    public int getItemPosition(Object object) {
        Bundle args = ((Fragment) object).getArguments();
        // POSITION_NONE makes FragmentPagerAdapter detach the page and attach it again, which
        // creates its view anew.
        return args != null && args.getInt("id", NONE) == refreshing ? POSITION_NONE : POSITION_UNCHANGED;
    }
}

/*
 * Holds the main screen's pages as parallel lists of titles and fragments, filled by addItem in
 * display order and served to the pager by position. instantiateItem records the tag that the
 * FragmentManager gives the first four fragments, so those fragments can be looked up by tag
 * later.
 */
package com.talnonix.infea;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the main screen in the order they were added; Tag0..Tag3 are the fragment tags of
 * the first four pages once the pager has placed them.
 */
public class MyPageAdapter extends FragmentPagerAdapter {
    public String Tag0, Tag1, Tag2, Tag3;
    private final List<String> titles = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    public MyPageAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Titles and fragments are appended together, so index i in both lists always refers to the
     * same page.
     */
    public void addItem(String title, Fragment fragment) {
        titles.add(title);
        fragments.add(fragment);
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

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass either finds the fragment already in the FragmentManager or adds the one
        // from getItem; the tag is read from whichever instance it returns. Positions 4 and above
        // record no tag.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        switch (position) {
            case 0:
                Tag0 = fragment.getTag();
                break;
            case 1:
                Tag1 = fragment.getTag();
                break;
            case 2:
                Tag2 = fragment.getTag();
                break;
            case 3:
                Tag3 = fragment.getTag();
                break;
        }
        return fragment;
    }
}

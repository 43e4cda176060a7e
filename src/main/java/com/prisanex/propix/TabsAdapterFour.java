package com.prisanex.propix;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The tab count is fixed at 4. Exactly four addFragment calls must come before use, or
 * getPageTitle and getItem go past the list and throw IndexOutOfBoundsException.
 */
public class TabsAdapterFour extends androidx.fragment.app.FragmentPagerAdapter {
    Integer tabCount;

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    public TabsAdapterFour(androidx.fragment.app.FragmentManager fm) {
        super(fm);
        tabCount = 4;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The fragment and its title share one index, so they stay paired by the order they are added.
     */
    public void addFragment( Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);

    }
}

package com.velrevel.streamplayer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.s;
import android.support.v4.app.v;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragments and titles are kept in two parallel lists, which addFragment keeps the same length.
 */
public class FragmentTabAdapter extends v {
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public FragmentTabAdapter(s manager) {
        super(manager);
    }

    @Override
    public Fragment d(int position) {
        return fragments.get(position);
    }

    @Override
    public int a() {
        return fragments.size();
    }

    /**
     * Add every tab before the adapter is attached; the pager is never notified of later
     * additions.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public CharSequence e(int position) {
        return titles.get(position);
    }
}

/*
 * Backs a pager with a list of fragments: page n is fragments.get(n), and FragmentPagerAdapter
 * keeps each created page's fragment in the manager.
 */
package com.zaltatro.fm.framework.component.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

import java.util.ArrayList;

/**
 * Pages are the given fragments, in list order.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Not copied, so later changes to the caller's list show here; the pager sees them only after
     * notifyDataSetChanged.
     */
    private final ArrayList<Fragment> fragments;

    public ViewPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Throws when position lies outside the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages.
        return fragments == null ? 0 : fragments.size();
    }
}

/*
 * Pages through a fixed list of ready-made views. instantiateItem attaches the view at a position
 * and returns that view as the page key, and destroyItem detaches it again. A null list gives zero
 * pages.
 */
package com.zaltatro.fm.nearpage;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

import java.util.ArrayList;

public class FmCategoryAdapter extends PagerAdapter {
    private ArrayList<View> views;
    
    public FmCategoryAdapter(ArrayList<View> viewlist){
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.views = viewlist;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public int getCount() {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison works because each page's key is its own view.
        return view == object;
    }

}

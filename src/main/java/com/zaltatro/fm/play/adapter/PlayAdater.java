/*
 * Feeds a ViewPager with one PlayItemFragment per RadioEntry in the array given to setEntries,
 * passing each page its position and the shared image loader. With no entries the count is 0 and
 * no page is built. Because getItemPosition always answers POSITION_NONE, a notifyDataSetChanged
 * call after setEntries or clearEntries makes the pager drop and rebuild every page instead of
 * keeping the old ones.
 */
package com.zaltatro.fm.play.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.volley.toolbox.f;

public class PlayAdater extends FragmentStatePagerAdapter {
	private Context context=null;
	private f imageLoader;
	private FragmentManager fragmentManager=null;
	
	private RadioEntry[] entries;

	public PlayAdater(FragmentManager fm, Context context,f imageLoader) {
		super(fm);
		this.context = context;
		this.imageLoader = imageLoader;
		this.fragmentManager = fm;
	}
	
	public void setEntries(RadioEntry[] entries) {
		if(this.entries != null) {
			this.entries = null;
		}
		// Keeps the caller's array itself, so later changes to it show up on the next rebuild.
		this.entries = entries;
	}
	
	public void clearEntries() {
		entries = null;
	}
	
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return entries == null ? 0 : entries.length;
	}

	@Override
	public Fragment getItem(int position) {
		// Indexes the array directly, so position must be below getCount().
		return entries != null ? PlayItemFragment.newInstance(position, entries[position], imageLoader) : null;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		context = null;
	}
}

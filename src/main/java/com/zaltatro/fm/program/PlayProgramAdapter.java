/*
 * Binds a list of program entries to rows on the playback page and marks one row as the current
 * program. Callers supply the list with setEntries and the current index with setSelectedPosition.
 * getView hands off to bindView, which reuses a row's tagged holder or inflates a new row and
 * caches its views in a holder. No row reports itself as enabled, so the list treats every row as
 * display only.
 */
package com.zaltatro.fm.program;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.module.fm.model.ProgramEntry;

import java.util.ArrayList;

public class PlayProgramAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Starts empty, so getCount returns 0 before any data arrives. setEntries swaps in the
	 * caller's list by reference.
	 */
	private ArrayList<ProgramEntry> entries;
	/**
	 * Index of the row drawn as current, defaulting to the first row. A change shows on the next
	 * rebind, such as after notifyDataSetChanged.
	 */
	private int selectedPosition;
	private Context context;

	public PlayProgramAdapter(Context context) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		selectedPosition = 0;
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		entries = new ArrayList<ProgramEntry>();
	}

	public void setEntries(ArrayList<ProgramEntry> programs) {
		if(programs != null){
			entries.clear();
		}
		entries = programs;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public View bindView(int position, View convertView, ViewGroup parent) {
		ProgramEntry entry = entries.get(position);
		PlayProgramItemHolder holder;
		// A recycled view without a holder tag is handled as if there were no view and is inflated
		// fresh, so the cast below only meets views built here.
		if (convertView == null || convertView.getTag() == null) {
			holder = new PlayProgramItemHolder();
			convertView = inflater.inflate(FmLayoutRes.fm_play_page_program_item, null);
			holder.contentView = convertView.findViewById(FmIdRes.fm_program_item_content);
			holder.titleView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_text);
			holder.timeView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_time);
			holder.liveView = (TextView) convertView.findViewById(FmIdRes.fm_program_item_live);
			convertView.setTag(holder);
		} else {
			holder = (PlayProgramItemHolder) convertView.getTag();
		}

		holder.titleView.setText(entry.getProgramName());
		holder.timeView.setText(entry.getProgramTime());
		// Both branches set every property, so a recycled row never keeps the previous row's look.
		// Text is white either way; e.g. with selectedPosition 2, only row 2 gets the white
		// background at alpha 0x15 and a visible live label.
		if (position == selectedPosition) {
			holder.contentView.setBackgroundColor(0x15FFFFFF);
			holder.titleView.setTextColor(Color.WHITE);
			holder.timeView.setTextColor(Color.WHITE);
			holder.liveView.setVisibility(View.VISIBLE);
		} else {
			holder.contentView.setBackgroundColor(Color.TRANSPARENT);
			holder.titleView.setTextColor(Color.WHITE);
			holder.timeView.setTextColor(Color.WHITE);
			// INVISIBLE rather than GONE keeps the label's space, so the layout of each row stays
			// the same.
			holder.liveView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returning false for every position keeps the rows from taking list clicks or selection.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	static class PlayProgramItemHolder {
		View contentView;
		TextView titleView;
		TextView timeView;
		TextView liveView;

		PlayProgramItemHolder() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
	}

}

/*
 * List adapter that shows an array of past search keywords, one text row per entry, with the row
 * divider always visible. The array starts empty, is replaced whole by setItems and reset to a new
 * empty array by clear. Neither method notifies the list, so callers call notifyDataSetChanged
 * themselves.
 */
package com.zaltatro.fm.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public class SearchHistoryAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private String[] items;

	public SearchHistoryAdapter(Context ctx) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		context = ctx;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Starting from an empty array keeps getCount at 0 before setItems is called.
		items = new String[0];
	}

	public void setItems(String[] items) {
		this.items = items;
	}

	public synchronized String[] getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {
		if (items != null) {
			items = new String[0];
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public View bindView(int position, View convertView, final ViewGroup parent) {
		final String name = items[position];
		ViewHolder viewHolder;
		// A recycled view is reused only when it carries a ViewHolder tag. Otherwise a new row is
		// inflated and its views are cached in a new holder.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(com.zaltatro.resource.fm.FmLayoutRes.fm_search_history_item, null);

			viewHolder.nameView = (TextView) convertView
					.findViewById(com.zaltatro.resource.fm.FmIdRes.fm_search_history_name);
			viewHolder.divider = convertView.findViewById(com.zaltatro.resource.fm.FmIdRes.fm_item_divider);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.divider.setVisibility(View.VISIBLE);
		viewHolder.nameView.setText(name);
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		View divider;

		ViewHolder() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
	}
}

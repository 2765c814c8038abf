/*
 * Lists radio search results, showing each station's name and its frequency, with the search
 * keyword coloured in the skin's highlight colour. The caller sets the keyword and the result
 * list; getView then hands off to bindView, which reuses or inflates a row holder and styles the
 * frequency text. A keyword can match the frequency as written, or with its decimal point skipped.
 * The two kinds of match are highlighted differently.
 */
package com.zaltatro.fm.search;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;

import java.util.ArrayList;

public class RadioSearchAdapter extends BaseAdapter {

	static class RadioSearchViewHolder {
		TextView nameView;
		TextView hzView;
		TextView fmView;
		View dividerView;

		RadioSearchViewHolder() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
	}

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<RadioEntry> entries;
	/**
	 * Read in bindView for every row that has a non-empty frequency, so it must be set before such
	 * rows are bound.
	 */
	private String keyword;

	public RadioSearchAdapter(Context context) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		entries = new ArrayList<RadioEntry>();
	}
	
	public void setKeyword(String keyword){
		this.keyword = keyword;
	}

	public void setEntries(ArrayList<RadioEntry> entries) {
		if(entries != null){
			this.entries.clear();
		}
		this.entries = entries;
	}

	/**
	 * Returns the adapter's current list itself, not a copy.
	 */
	public synchronized ArrayList<RadioEntry> getEntries() {
		return entries;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindView(position, convertView, parent);
	}

	public View bindView(int position, View convertView, ViewGroup parent) {
		RadioEntry entry = entries.get(position);
		RadioSearchViewHolder holder;

		// A recycled view without a tag is inflated afresh, so the holder cast only meets rows
		// built here.
		if (convertView == null || convertView.getTag() == null) {
			holder = new RadioSearchViewHolder();
			convertView = inflater.inflate(FmLayoutRes.fm_search_item, null);
			holder.nameView = (TextView) convertView.findViewById(FmIdRes.fm_channel_name);
			holder.dividerView = convertView.findViewById(FmIdRes.fm_item_divider);
			holder.hzView = (TextView) convertView.findViewById(FmIdRes.fm_channel_hz);
			holder.fmView = (TextView) convertView.findViewById(FmIdRes.fm_channel_fm);
			convertView.setTag(holder);
		} else {
			holder = (RadioSearchViewHolder) convertView.getTag();
		}

		holder.dividerView.setVisibility(View.VISIBLE);

		holder.nameView.setText(entry.getName());
		String hz = entry.getHz();
		if (!TextUtils.isEmpty(hz)) {
			String origin = entry.getHz();
			int keywordLength = keyword.length();
			// Direct match: e.g. frequency 97.4 with keyword 97 gives index 0, and characters 0 to
			// 1 are highlighted.
			int index = origin.indexOf(keyword);
			if(index == -1){
				// the keyword may match the frequency with its decimal point left out
				int pointPos = origin.indexOf(".");
				if(pointPos == -1){
					holder.hzView.setText(entry.getHz());
				}else{
					// Searches the digits with the point removed. E.g. for 97.4 and keyword 974,
					// pos is 0 in 974, and pointPos 2 lies inside the match.
					int pos = origin.replace(".", "").indexOf(keyword);
					if(pos == -1){
						holder.hzView.setText(entry.getHz());
					}else if(pointPos > pos && pointPos < pos+keywordLength){
						SpannableString spannable = new SpannableString(origin);
						ForegroundColorSpan sp = new ForegroundColorSpan(SkinResourceManager.getInstance().getColor(SkinColorType.HIGHLIGHT));
						spannable.setSpan(sp, pos, pointPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						ForegroundColorSpan sp_two = new ForegroundColorSpan(SkinResourceManager.getInstance().getColor(SkinColorType.HIGHLIGHT));
						spannable.setSpan(sp_two, pointPos+1, keywordLength+pos+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.hzView.setText(spannable);
					}
				}
			}else{
				SpannableString spannable = new SpannableString(origin);
				ForegroundColorSpan sp = new ForegroundColorSpan(SkinResourceManager.getInstance().getColor(SkinColorType.HIGHLIGHT));
				spannable.setSpan(sp, index, index+keywordLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.hzView.setText(spannable);
			}
			// The FM label shows only beside a frequency. On rows without a frequency, INVISIBLE
			// keeps its space and the frequency text is cleared, so a recycled row shows none.
			holder.fmView.setVisibility(View.VISIBLE);
		} else {
			holder.hzView.setText("");
			holder.fmView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

}

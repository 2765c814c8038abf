/*
 * Feeds the province popup's list, where each list row holds six text cells and each cell shows
 * one category. The flat category list is cut into rows by index. Cells that match the stored
 * province are tinted and disabled, and the others route clicks to onClick. A click closes the
 * popup, saves the chosen province to preferences and sends a broadcast. The dismissing flag, set
 * by the popup, decides whether rows animate in or out, with start times staggered by row.
 */
package com.zaltatro.fm.search;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmAnimRes;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmTextColorRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.db.entity.Category;

import java.util.ArrayList;

public class ProvinceGridAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private ArrayList<Category> categories;
	private LocationPopupWindow popup;
	/**
	 * Province read from preferences at construction, falling back to a fixed name when empty.
	 * onClick replaces it with the title that was tapped.
	 */
	private String selectedCity;
	private boolean dismissing = false;

	@Override
	public Object getItem(int position) {
		// Indexes the flat category list by position, so it returns a single category rather than
		// a row of six.
		return getCategory(position);
	}

	class ProvinceCellHolder {
		TextView cell1, cell2, cell3, cell4, cell5, cell6;

		ProvinceCellHolder() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		/**
		 * Maps indexes 0 to 5 onto the six cells; any other index returns null.
		 */
		TextView getCell(int index) {
			if (index == 0)
				return cell1;
			if (index == 1)
				return cell2;
			if (index == 2)
				return cell3;
			if (index == 3)
				return cell4;
			if (index == 4)
				return cell5;
			if (index == 5)
				return cell6;
			return null;
		}
	}

	public ProvinceGridAdapter(Context context, ArrayList<Category> categories) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.context = context;
		this.categories = categories;
		selectedCity = com.zaltatro.fm.prefs.MessagePrefs.getPrefs().getUserProvince();
		if(TextUtils.isEmpty(selectedCity)){
			selectedCity = "北京";
		}
	}

	// each row shows six categories
	@Override
	public int getCount() {
		// Rounds up: 14 categories give 14 / 6 = 2 full rows plus one partial row, so 3; 12
		// categories give 2; none give 0.
		return (categories.size() % 6 == 0 ? (categories.size() / 6) : (categories.size() / 6 + 1));
	}

	public Category getCategory(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setDismissing(boolean dismissing) {
		this.dismissing = dismissing;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ProvinceCellHolder holder = null;
		if (convertView == null && context != null) {
			convertView = LayoutInflater.from(context).inflate(FmLayoutRes.fm_location_province_change_item, null);
			holder = new ProvinceCellHolder();
			holder.cell1 = (TextView) convertView.findViewById(FmIdRes.fm_textView1);
			holder.cell2 = (TextView) convertView.findViewById(FmIdRes.fm_textView2);
			holder.cell3 = (TextView) convertView.findViewById(FmIdRes.fm_textView3);
			holder.cell4 = (TextView) convertView.findViewById(FmIdRes.fm_textView4);
			holder.cell5 = (TextView) convertView.findViewById(FmIdRes.fm_textView5);
			holder.cell6 = (TextView) convertView.findViewById(FmIdRes.fm_textView6);
			convertView.setTag(holder);
		} else {
			holder = (ProvinceCellHolder) convertView.getTag();
		}
		int i = 0;
		try {
			for (; i < 6; i++) {
				TextView tv = holder.getCell(i);
				// Row r reads categories 6r to 6r+5; e.g. row 2 reads indices 12 to 17.
				Category category = categories.get(position * 6 + i);
				tv.setText(category.getTitle());
				tv.setTag(category);
				tv.setOnClickListener(this);
				// A cell counts as selected when its title occurs anywhere within selectedCity,
				// not only when the two are equal. Such cells are tinted and disabled so they take
				// no clicks.
				if(selectedCity.indexOf(category.getTitle()) != -1) {
					tv.setTextColor(context.getResources().getColor(FmColorRes.fm_light_blue));
					tv.setEnabled(false);
				} else {
					tv.setEnabled(true);
					tv.setTextColor(context.getResources().getColor(FmTextColorRes.fm_location_text_color));
				}
			}
		} catch (Exception e) {
			// the last row may have fewer than six categories
			for (; i < 6; i++) {
				// With 14 categories, row 2 fills indices 12 and 13 and then get(14) throws at i =
				// 2, so cells 3 to 6 are blanked from that index on.
				holder.getCell(i).setText("");
				holder.getCell(i).setOnClickListener(null);
			}
		}
		Animation animation;
		if (!dismissing) {
			animation = AnimationUtils.loadAnimation(context, FmAnimRes.fm_location_popuwindow_show_item);
			// Entry animations start 60 ms apart from the top: row 0 starts at once and row 3
			// after 180 ms.
			animation.setStartOffset(position * 60);
		} else {
			if (position == 0) {
				animation = AnimationUtils.loadAnimation(context, FmAnimRes.fm_location_popuwindow_dismiss_lastitem);
			} else {
				animation = AnimationUtils.loadAnimation(context, FmAnimRes.fm_location_popuwindow_dismiss_item);
			}
			// The exit runs bottom up. With 3 rows, row 2 starts at 0 ms, row 1 at 60 ms and row 0
			// at 120 ms; row 0, the last to start, uses the separate last-item animation.
			animation.setStartOffset((getCount() - position - 1) * 60);
		}
		convertView.setAnimation(animation);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		if (popup != null) {
			// The popup only starts its exit animation here and closes later, so the rest of this
			// method runs while the popup is still showing.
			popup.dismiss();
		}
		Category category = (Category) v.getTag();
		selectedCity = category.getTitle();
		// The fetched flag is set true only when the choice equals the province stored under
		// getProvince, and false otherwise.
		if (selectedCity.equals(com.zaltatro.fm.prefs.MessagePrefs.getPrefs().getProvince())) {
			com.zaltatro.fm.prefs.MessagePrefs.getPrefs().setUserProvinceFetched(true);
		} else {
			com.zaltatro.fm.prefs.MessagePrefs.getPrefs().setUserProvinceFetched(false);
		}
		com.zaltatro.fm.prefs.MessagePrefs.getPrefs().setUserProvince(selectedCity);
		// The province is saved before the broadcast, so receivers that read preferences see the
		// new value.
		Intent it = new Intent("android.kugou.fm.locatinchange");
		com.zaltatro.common.broadcast.BroadcastHelper.sendBroadcast(it);
	}

	public void setPopup(LocationPopupWindow popup) {
		// Only the first popup is kept, and later calls are ignored.
		if (this.popup == null) {
			this.popup = popup;
		}
	}
}

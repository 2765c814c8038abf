/*
 * Shows a list of radio categories loaded from the local category database, with a national entry
 * built in code placed first, and in location-select mode records the tapped title as the user's
 * province. onCreateView inflates the layout, onViewCreated binds the list view and bottom
 * padding, and onActivityCreated then loads data, builds a ProvinceAdapter over the same list and
 * sets up the title bar, so the list view exists before an adapter is attached. A tap in select
 * mode writes MessagePrefs, broadcasts a location change, sends a statistics event and finishes. A
 * Handler compares message arguments with a state counter to scroll to the top and reset it.
 */
package com.zaltatro.fm.allpage;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.deletate.ModuleDelegateFragment;
import com.zaltatro.common.module.deletate.title.OnTitleClickListener;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.LayoutUtil;
import com.zaltatro.common.utils.ZipUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FmProvinceFragment extends ModuleDelegateFragment implements
		AdapterView.OnItemClickListener {

	private View fragmentView;

	private ListView listView;

	private ArrayList<Category> categories;

	private ProvinceAdapter adapter;

	/**
	 * Set from the fm_location_select argument; only when true does a tap change the stored
	 * province and the adapter mark the current one.
	 */
	private boolean locationSelect;

	private RelativeLayout contentLayout;

	/**
	 * Sorts by ascending order; equal orders compare as 0.
	 */
	Comparator<Category> categoryComparator = new Comparator<Category>() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public int compare(Category object1, Category object2) {
			return compareCategories(object1, object2);
		}

		public int compareCategories(Category object1, Category object2) {
			// Example: orders 1 and 3 give -1, orders 3 and 1 give 1; explicit comparisons avoid
			// the int overflow a subtraction could hit.
			return (object1.getOrder() > object2.getOrder()) ? 1 : (object1.getOrder() < object2.getOrder()) ? -1 : 0;
		}
	};

	/**
	 * Assigned nothing but 0 in this class; the handler reads it and compares it with each
	 * message's arg1.
	 */
	private int state = 0;

	public FmProvinceFragment() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(FmLayoutRes.fm_fragment_province,
				container, false);
		return fragmentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) fragmentView
				.findViewById(FmIdRes.fm_province_list);
		listView.setOnItemClickListener(this);
		contentLayout = (RelativeLayout) fragmentView
				.findViewById(FmIdRes.fm_province_fragment_content);
		updatePadding();
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// If loadCategories yields null, no adapter is attached, but the title is still configured
		// below.
		categories = loadCategories();
		// The national entry does not come from the database; its category id 3 is what
		// onItemClick checks to choose the national statistics event.
		Category nationalCategory = new Category();
		nationalCategory.setTitle("国家台");
		nationalCategory.setCategoryId(3);
		nationalCategory.setOrder(1);
		Bundle arguments = getArguments();
		// getArguments() must be non-null here, since it is used without a check.
		locationSelect = arguments.getBoolean("fm_location_select", false);
		if (categories != null) {
			String province = arguments.getString("fm_location_name");
			// Inserted after any sorting, so it heads the list whatever its order value.
			categories.add(0, nationalCategory);
			// The adapter keeps this same list object, so positions in onItemClick match adapter
			// rows, and the province argument decides which title is marked.
			adapter = new ProvinceAdapter(getActivity(), categories, province);
			if (locationSelect) {
				adapter.setShowSelection(true);
			}
			listView.setAdapter(adapter);
		}

		setupTitle();
	}

	private void setupTitle() {
		enableTitleDelegate();
		getTitleDelegate().setBackButtonVisible(false);
		initDelegates();
		getTitleDelegate().setTitle("省市台");
		getTitleDelegate().setOnTitleClickListener(new OnTitleClickListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			// Tapping the title scrolls back to the first row; the count check skips an empty
			// list.
			public void onTitleClick(View v) {
				if (listView != null && listView.getCount() > 0) {
					listView.setSelection(0);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	private ArrayList<Category> loadCategories() {
		ArrayList<Category> categories;
		try {
			// A failed query is treated as a damaged database: the file is deleted, re-extracted
			// from source.zip into the resource directory and queried once more, and an exception
			// from the retry propagates to onActivityCreated.
			categories = CategoryDao.getInstance()
					.queryAll();
		} catch (Exception e) {
			FileUtil.delete(DbPaths.getDbPath(getActivity()));
			ZipUtil decompressor = new ZipUtil();
			decompressor.unzip(DbPaths.getFilePath(getActivity(), "source.zip"),
					DbPaths.getResourceDir(getActivity()) + "/", null);

			categories = CategoryDao.getInstance()
					.queryAll();
			// Sorting happens only on this recovery path; a first query that succeeds is returned
			// in the DAO's order.
			Collections.sort(categories, categoryComparator);
		}
		return categories;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// clear() empties the list shared with this fragment, so categories is left empty too.
		if (adapter != null) {
			adapter.clear();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (categories != null) {
			// position indexes the list the adapter shows, so index 0 is the national entry.
			Category category = categories.get(position);
			if (category != null && locationSelect) {
				String province = category.getTitle();
				// The fetched flag is true only when the picked title equals the province already
				// stored; in both cases the picked title is then saved.
				if (province.equals(MessagePrefs.getPrefs().getProvince())) {
					MessagePrefs.getPrefs().setUserProvinceFetched(true);
				} else {
					MessagePrefs.getPrefs().setUserProvinceFetched(false);
				}
				MessagePrefs.getPrefs().setUserProvince(province);
				BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.locatinchange"));
				if (category.getCategoryId() == 3) {
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),
							StatisticsKey.FM_SELECT_NATIONAL));
				} else {
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),
							StatisticsKey.FM_SELECT_PROVINCE));
				}
				// The fragment closes only after a tap in select mode; other taps do nothing.
				finish();
			}
		}
	}

	protected void resetState() {
		state = 0;
	}

	private Handler handler = new Handler() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void handleMessage(Message msg) {
			// The outer state is read once so both checks below see the same value.
			int state = FmProvinceFragment.this.state;
			int localState = msg.arg1;
			// what 0 acts only when arg1 equals the state: 2 or more scrolls to top and resets, 1
			// just resets; what 2 resets from state 1 whatever arg1 is; other codes are ignored.
			switch (msg.what) {
			case 0:
				if (localState == state) {
					if (state >= 2) {
						processQuitAction();
					}
					if (state == 1) {
						resetState();
					}
				}
				break;
			case 2:
				if (state == 1) {
					resetState();
				}
				break;
			default:
				break;
			}
		}
	};

	private void processQuitAction() {
		if (listView != null && listView.getCount() > 0) {
			listView.setSelection(0);
		}
		resetState();
	}

	@Override
	protected void onSkinAllChanged() {
		super.onSkinAllChanged();
		updatePadding();
	}
	
	/**
	 * 设置内容区域的底部内边距
	 */
	private void updatePadding() {
		if(contentLayout != null) {
			// Reapplied on skin changes, so the padding follows the value LayoutUtil gives for the
			// current skin.
			contentLayout.setPadding(0, 0, 0, LayoutUtil.getBottomPadding());
		}
	}
}

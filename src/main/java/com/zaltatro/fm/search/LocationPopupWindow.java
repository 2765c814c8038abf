/*
 * Drop-down popup for choosing a province, with a list whose adapter lays the categories out six
 * to a row. One instance is kept in a static field and built on the first request, which loads and
 * sorts the categories once. showAsDropDown puts the adapter back to its entry animation and hands
 * it this popup, so that a cell click can close it. dismiss switches the adapter to its exit
 * animation and closes the window after a delay. This class and the adapter each keep a dismissing
 * flag, and this class sets the adapter's flag in both paths.
 */
package com.zaltatro.fm.search;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.ZipUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.framework.component.base.BasePopupWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocationPopupWindow extends BasePopupWindow {

	private View contentView;
	private ListView listView;
	private ProvinceGridAdapter adapter;
	private ArrayList<Category> categories;
	View anchorView;
	private Context context;
	/**
	 * True from a dismiss request until the delayed close. Any further dismiss call in that span
	 * returns at once.
	 */
	private boolean dismissing = false;
	private static LocationPopupWindow instance = null;

	Comparator<Category> categoryComparator = new Comparator<Category>() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public int compare(Category lhs, Category rhs) {
			// Equal orders compare as 0, so the stable sort keeps their query order.
			if (lhs.getOrder() > rhs.getOrder()) {
				return 1;
			}
			return lhs.getOrder() < rhs.getOrder() ? -1 : 0;
		}
	};

	/**
	 * The window is built with the first caller's context. Later calls get the same window,
	 * whatever context they pass.
	 */
	public static LocationPopupWindow getInstance(Context context) {
		if (instance == null) {
			instance = new LocationPopupWindow(context);
		}
		return instance;
	}

	private LocationPopupWindow(Context c) {
		super(c);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		context = c;
		contentView = LayoutInflater.from(context).inflate(FmLayoutRes.fm_location_province_change, null);
		listView = (ListView) contentView.findViewById(FmIdRes.fm_location_province_change_list);
		categories = loadCategories();
		adapter = new ProvinceGridAdapter(context, categories);
		listView.setAdapter(adapter);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
	}

	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		anchorView = anchor;
		// Clearing the adapter's flag and refreshing makes each row rebind with the entry
		// animation before the window appears.
		adapter.setDismissing(false);
		adapter.notifyDataSetChanged();
		super.showAsDropDown(anchor, xoff, yoff);
		// setPopup keeps only the first popup it receives, and here that is always this single
		// instance.
		adapter.setPopup(instance);
	}

	@Override
	public void dismiss() {
		if (dismissing) {
			return;
		}
		// The real close is posted 800 ms later on the calling thread's looper, so the adapter's
		// exit animations run while the window is still open.
		dismissing = true;
		adapter.setDismissing(true);
		adapter.notifyDataSetChanged();
		// wait for the row animations before closing the window
		new Handler().postDelayed(new Runnable() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			@Override
			public void run() {
				// The flag is reset before the real dismiss, so a later dismiss call goes through
				// again.
				dismissing = false;
				LocationPopupWindow.super.dismiss();
			}
		}, 400 * 2);
	}

	private ArrayList<Category> loadCategories() {
		ArrayList<Category> result;
		try {
			result = CategoryDao.getInstance().queryAll();
			Collections.sort(result, categoryComparator);
		} catch (Exception e) {
			// restore the bundled data and read it again
			FileUtil.delete(DbPaths.getDbPath(context));
			// Deletes the database file, unzips the bundled source.zip into the resource directory
			// and queries again. Nothing here catches an exception on this second try, so it
			// propagates out of the constructor.
			new ZipUtil().unzip(DbPaths.getFilePath(context, "source.zip"), (DbPaths.getResourceDir(context) + "/"), null);
			result = CategoryDao.getInstance().queryAll();
			Collections.sort(result, categoryComparator);
		}
		return result;
	}

}

/*
 * Drives a ListView with two sections, collected (favorite) stations and recently played stations.
 * Each section is meant to show a header, up to two preview rows or an empty-state row. Callers
 * stage rows through addItem and addItems, then applyPending swaps them into the displayed list
 * and refreshes it. Item clicks map list positions back to indexes in the full collected or recent
 * lists and start playback. A per-row more button, or a long press, expands a menu whose collect
 * and delete actions update storage. One expanded position is shared by binding, menu toggling and
 * the QuickMenuUtils animation.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;

import java.util.ArrayList;

public class MineFmAdapter extends BaseAdapter {

	/**
	 * Used for inflating, resources, toasts and statistics events; the adapter holds it for its
	 * whole lifetime.
	 */
	private final Activity mActivity;
	/**
	 * The constructor installs the click and long-click listeners on this list, and menu
	 * animations run against it.
	 */
	private final ListView mListView;
	/**
	 * Compared against -1 in the click handler, and reset to 0 by resetState and after each menu
	 * action.
	 */
	private int mPendingAction = 0;
	/**
	 * Used with mMenuShown in the click handler to decide whether a click only restores state;
	 * resetState puts it back to -1.
	 */
	private int mLastPosition = -1;
	/**
	 * The last clicked list position; a second click on the same position is ignored until
	 * resetState sets this back to -1.
	 */
	private int mClickedPosition = -1;
	private boolean mNormalMode = true;
	private boolean mMenuShown = false;
	/**
	 * Obtained from the activity's layout inflater service and used for every row this adapter
	 * creates.
	 */
	private final LayoutInflater mInflater;
	/**
	 * Staging list filled by addItem and addItems; it is not shown until applyPending moves it
	 * into mItems.
	 */
	public ArrayList<RadioEntry> mNewItems;

	// 控制更多下状态的值
	private int mExpandedPosition = -1;
	/**
	 * The collect state shown in the currently expanded row; toggleMoreMenu and the collect action
	 * set it, and getItemView reads it when rebinding that row.
	 */
	private boolean mCollected = false;
	/**
	 * While true, item clicks are ignored; applyPending and the collect and delete actions clear
	 * it.
	 */
	private boolean mBusy = false;
	/**
	 * The rows currently displayed; getCount, getItem and getView all read this list, so it
	 * changes only through applyPending, the delete action and clearAllData.
	 */
	private final ArrayList<RadioEntry> mItems;
	/**
	 * At most the first two collected entries; its size sets where the recent section starts in
	 * the list position arithmetic.
	 */
	private ArrayList<RadioEntry> mCollectPreview;
	private ArrayList<RadioEntry> mRecentPreview;
	/**
	 * The full collected list; playback indexes into it, and the header's more link is shown only
	 * when it holds more than two entries.
	 */
	private ArrayList<RadioEntry> mCollectAll;
	/**
	 * The full recent list, used the same way for recent playback and for the recent header's more
	 * link.
	 */
	private ArrayList<RadioEntry> mRecentAll;

	private final ArrayList<Long> mIds;

	/** The m image loader. */
	private final f mImageLoader;

	/** The m default drawable. */
	private BitmapDrawable mDefaultDrawable;

	/**
	 * Builds the lists, installs the item click and long-click listeners on the given list, and
	 * prepares a rounded default cover image.
	 */
	public MineFmAdapter(final Activity activity, final ListView listView,
			f loader) {

		this.mActivity = activity;
		this.mListView = listView;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mItems = new ArrayList<RadioEntry>();
		mNewItems = new ArrayList<RadioEntry>();

		mCollectPreview = new ArrayList<RadioEntry>();
		mRecentPreview = new ArrayList<RadioEntry>();
		mCollectAll = new ArrayList<RadioEntry>();
		mRecentAll = new ArrayList<RadioEntry>();

		mIds = new ArrayList<Long>(1);
		mImageLoader = loader;

		mListView.setOnItemClickListener(mItemClickListener);
		mListView.setOnItemLongClickListener(mItemLongClickListener);

		// Decodes the default logo, scales it to a square of the channel image width and rounds
		// its corners; if memory runs out the drawable stays null.
		try {

			mDefaultDrawable = new BitmapDrawable(ImageUtils.toRoundCorner(
					ImageUtils.scaleBitmap(BitmapFactory.decodeResource(
							activity.getResources(),
							FmDrawableRes.radio_play_default_logo),
							activity.getResources().getDimensionPixelSize(
									FmDimenRes.fm_channel_img_width), activity
									.getResources().getDimensionPixelSize(
											FmDimenRes.fm_channel_img_width)),
					activity.getResources().getDimensionPixelSize(
							FmDimenRes.fm_channel_img_round)));

		} catch (OutOfMemoryError err) {

		}
	}

	/**
	 * Add an item into adapter.
	 * 
	 * @param item
	 *            radio entry
	 */
	public void addItem(final RadioEntry item) {
		if (item != null) {
			// A null item is dropped silently, so the staged list never holds nulls from this
			// path.
			mNewItems.add(item);
		}
	}

	/**
	 * Type 2 replaces the collected lists and type 1 replaces the recent lists; any other type, or
	 * a null list, changes nothing.
	 */
	public void addItems(ArrayList<RadioEntry> items, int type) {

		if (items != null) {
			if(2 == type){
				mCollectAll.clear();
				mCollectPreview.clear();
				mCollectAll.addAll(items);
				// Only the first two entries become the preview, for example five collected
				// stations give a preview of entries 0 and 1, and only the preview is staged for
				// display.
				int size = mCollectAll.size();
				if (size == 1) {
					mCollectPreview.add(mCollectAll.get(0));
				} else if (size >= 2) {
					mCollectPreview.addAll(mCollectAll.subList(0, 2));
				} else {
					// Reached only when size is 0, so subList(0, 0) adds nothing and the preview
					// stays empty.
					mCollectPreview.addAll(mCollectAll.subList(0, size));
				}
				// Preview rows are appended after whatever is already staged, so the caller's call
				// order, including headers added with addItem, fixes the row order.
				mNewItems.addAll(mCollectPreview);
				
			}else if(1 == type){
				mRecentAll.clear();
				mRecentPreview.clear();
				mRecentAll.addAll(items);
				int size = mRecentAll.size();
				if (size == 1) {
					mRecentPreview.add(mRecentAll.get(0));
				} else if (size >= 2) {
					mRecentPreview.addAll(mRecentAll.subList(0, 2));
				} else {
					mRecentPreview.addAll(mRecentAll.subList(0, size));
				}
				mNewItems.addAll(mRecentPreview);
			}
				

		}
	}

	/**
	 * Copies the staged rows into the displayed list, empties the staging list and clears the busy
	 * flag before notifying the list.
	 */
	public void applyPending() {
		mItems.clear();
		mItems.addAll(mNewItems);
		mNewItems.clear();
		mBusy = false;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Rows are dispatched by the entry's view type: 1 and 2 are section headers, 6 and 7 are
		// empty-state rows, and 4 and 5 are station rows.
		switch (mItems.get(position).getViewType()) {
		case 1:
			view = getRecentHeaderView(position, convertView, parent);
			break;
		case 2:
			view = getCollectHeaderView(position, convertView, parent);
			break;
		case 6:
			view = getRecentEmptyView(position, convertView, parent);
			break;
		case 7:
			view = getCollectEmptyView(position, convertView, parent);
			break;

		case 4:
		case 5:
			view = getItemView(position, convertView, parent);
			break;

		}
		return view;
	}

	/**
	 * 不同类型
	 */

	public View getRecentHeaderView(int position, View convertView,
			ViewGroup parent) {

		// A fresh header is inflated on every call, so convertView is not reused for header rows.
		View headView = mInflater.inflate(
				FmLayoutRes.fm_common_recent_headview_layout, null);
		ImageView logoImage = (ImageView) headView
				.findViewById(FmIdRes.fm_common_head_icon);
		try {

			logoImage.setImageResource(FmDrawableRes.fm_recent_icon);
		} catch (OutOfMemoryError err) {

		}

		TextView headTitle = (TextView) headView
				.findViewById(FmIdRes.fm_common_head_title);
		View headMore = headView.findViewById(FmIdRes.fm_common_head_more);
		
		// The preview shows at most two entries, so the more link is visible only when the full
		// recent list has three or more.
		if(mRecentAll.size()<=2){
			headMore.setVisibility(View.INVISIBLE);
		}else{
			headMore.setVisibility(View.VISIBLE);
		}
		
		headMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the full recent list in its own fragment through the main fragment's
				// static instance, then reports the click.
				FMMainFragment.instance.startFragment(RecentFragment.class, null);

				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.RECENT_MORE_CLICK));
			}
		});

		// Sets the fixed header title for the recent section.
		headTitle.setText("最近收听");
		
	
		return headView;
	}

	public View getCollectHeaderView(int position, View convertView,
			ViewGroup parent) {

		View headView = mInflater.inflate(
				FmLayoutRes.fm_common_collect_headview_layout, null);
		ImageView logoImage = (ImageView) headView
				.findViewById(FmIdRes.fm_common_head_icon);
		try {

			logoImage.setImageResource(FmDrawableRes.fm_collect_icon);
		} catch (OutOfMemoryError err) {

		}
		TextView headTitle = (TextView) headView
				.findViewById(FmIdRes.fm_common_head_title);
		
		View headMore = headView.findViewById(FmIdRes.fm_common_head_more);
		// Same rule as the recent header: the more link appears only when more than two stations
		// are collected.
		if(mCollectAll.size()<=2){
			headMore.setVisibility(View.INVISIBLE);
		}else{
			headMore.setVisibility(View.VISIBLE);
		}
		headMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Opens the full collected list in its own fragment and reports the click.
				FMMainFragment.instance.startFragment(CollectFragment.class, null);
				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.COLLECT_MORE_CLICK));
			}
		});
		headTitle.setText("我的收藏");
		
		
		return headView;
	}

	public View getRecentEmptyView(int position, View convertView,
			ViewGroup parent) {
		// Empty-state row for the recent section; it is inflated fresh on each call and only its
		// message text differs from the collected one.
		View noDataView = mInflater.inflate(
				FmLayoutRes.fm_mine_fm_adapter_item_no_data, null);
		TextView txt_nodata = (TextView) noDataView
				.findViewById(FmIdRes.fm_mine_fm_item_no_data);
		txt_nodata.setText(mActivity.getResources().getString(
				FmStringRes.fm_mine_recent_fm));
		return noDataView;
	}
	
	public View getCollectEmptyView(int position, View convertView,
			ViewGroup parent) {
		// Empty-state row for the collected section, showing the collected-specific message.
		View noDataView = mInflater.inflate(
				FmLayoutRes.fm_mine_fm_adapter_item_no_data, null);
		TextView txt_nodata = (TextView) noDataView
				.findViewById(FmIdRes.fm_mine_fm_item_no_data);
		txt_nodata.setText(mActivity.getResources().getString(
				FmStringRes.fm_mine_collect_fm));
		return noDataView;
	}
	

	/**
	 * Gets the view.
	 * 
	 * @param position the position 
	 * @param convertView the convert view 
	 * @param parent the parent 
	 * @return the view
	 */
	public View getItemView(final int position, View convertView,
			ViewGroup parent) {

		ViewHolder holder;
		final RadioEntry entry = mItems.get(position);

		// Headers and empty rows carry no tag, so a recycled view is reused only when it was built
		// here with a ViewHolder.
		if (convertView == null || convertView.getTag() == null) {

			holder = new ViewHolder();

			convertView = mInflater.inflate(
					FmLayoutRes.fm_mine_fm_adapter_item, null);

			holder.mCoverImage = (ImageView) convertView
					.findViewById(FmIdRes.fm_mine_fm_image_url);
			holder.mPlayMark = (ImageView) convertView
					.findViewById(FmIdRes.fm_mine_fm_play_mark);
			holder.mNameText = (TextView) convertView
					.findViewById(FmIdRes.fm_mine_fm_txt_name);
			holder.mMoreButton = (ImageView) convertView
					.findViewById(FmIdRes.fm_mine_more_btn_view);

			holder.mChildView = convertView
					.findViewById(FmIdRes.fm_mine_item_child_view);
			holder.mCollectText = (TextView) convertView
					.findViewById(FmIdRes.fm_mine_collect);
			holder.mDeleteText = (TextView) convertView
					.findViewById(FmIdRes.fm_mine_delete);
			holder.mDivider = convertView.findViewById(FmIdRes.fm_item_divider);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every bind resets the click-tracking state, which also lets a repeated click on the same
		// position through again.
		resetState();

		final ViewHolder viewHolder = holder;

		holder.mNameText.setText(entry.getName());

		// The expanded row gets the other more-button image.
		if (position == mExpandedPosition) {
			holder.mMoreButton
					.setImageResource(FmDrawableRes.fm_item_more_btn_default_pressed);
		} else {
			holder.mMoreButton
					.setImageResource(FmDrawableRes.fm_item_more_btn_default_press);
		}

		// onclick事件

		holder.mMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The closure captures this row's position, views and entry, so the toggle acts on
				// the row as it was when bound.
				if (mListView != null) {
					toggleMoreMenu(position, mListView,
							viewHolder.mCollectText, viewHolder.mMoreButton,
							entry);
				}
			}
		});

		// 删除按钮只在最近收听的项中显示
	
		if(mCollectPreview.size()>0&&position>(mCollectPreview.size() + 2-1)){
			// Shows delete only on recent rows. With two collected previews, rows 0 to 3 are the
			// collected header, the two collected rows and the recent header, so rows from 4 are
			// recent. With none, rows 0 to 2 are the collected header, the empty row and the
			// recent header, so rows from 3 are recent.
			holder.mDeleteText.setVisibility(View.VISIBLE);
		}else if(mCollectPreview.size()==0&&position>2){
			holder.mDeleteText.setVisibility(View.VISIBLE);
		}else if(mCollectPreview.size()>0&&position<(mCollectPreview.size() + 1)){
			holder.mDeleteText.setVisibility(View.GONE);
		}
	

		holder.mCollectText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				final int positionShow;
				if(mCollectPreview.size()>0&&position>(mCollectPreview.size() + 2-1)){
					 positionShow = position - (mCollectPreview.size()+1+1);
				}else if(mCollectPreview.size()==0&&position>2){
					positionShow = position - (2+1);
				}else if(mCollectPreview.size()>0&&position<(mCollectPreview.size() + 1)){
					positionShow = position -1;
				}
					
				// The stored collect state decides the direction of the toggle, not the text
				// currently shown on the button.
				if (CollectManager.getInstance()
						.isCollect(entry.getRadioId())) {
					
				
					closeMoreMenu(position, mListView, viewHolder.mMoreButton);
					viewHolder.mCollectText.setText("收藏");
					viewHolder.mCollectText
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									mActivity.getResources().getDrawable(
											FmDrawableRes.fm_list_item_uncollect_icon),
									null, null);
					mCollected = false;
					Toast.makeText(mActivity.getApplicationContext(),
							FmStringRes.fm_collect_cancel_tip, Toast.LENGTH_SHORT)
							.show();
					// The storage change is posted 300 ms later on the clicked view, after the
					// menu has been closed and the label updated.
					view.postDelayed(new Runnable() {
						@Override
						public void run() {
							CollectManager.getInstance().setCollect(
									entry, false,0);

						}
					}, 300);
					// The last KPI argument is 2 when a station is removed from the collection and
					// 1 when it is added.
					KpiStatistics.getInstance(mActivity).reportKpi(
							5, 0L, 0L, 0, 2);
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.COLLECT_CANCEL));
				} else {
				
					closeMoreMenu(position, mListView, viewHolder.mMoreButton);
					viewHolder.mCollectText.setText("已收藏");
					viewHolder.mCollectText
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									mActivity.getResources().getDrawable(
											FmDrawableRes.fm_list_item_collect_icon),
									null, null);
					mCollected = true;
					
					
					Toast.makeText(mActivity.getApplicationContext(),
							FmStringRes.fm_collect_success_tip, Toast.LENGTH_SHORT)
							.show();
					view.postDelayed(new Runnable() {
						@Override
						public void run() {

							CollectManager.getInstance().setCollect(
									entry, true,0);

						}
					}, 300);
					KpiStatistics.getInstance(mActivity).reportKpi(
							5, 0L, 0L, 0, 1);
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.COLLECT_ADD));
				}
			
				
				// Clears the menu and busy flags so the next item click is handled normally.
				mPendingAction = 0;
				mMenuShown = false;
				mBusy = false;
			}

		});

		// set deletetext
		holder.mDeleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {

				final int positionShow;
				// Turns the list position into an index in the recent preview. For example, with
				// two collected previews, row 5 gives 5 - (2 + 1 + 1) = 1; with none, row 4 gives
				// 4 - 3 = 1.
				if(mCollectPreview.size()>0&&position>(mCollectPreview.size() + 2-1)){
					 positionShow = position - (mCollectPreview.size()+1+1);
				}else if(mCollectPreview.size()==0&&position>2){
					positionShow = position - (2+1);
				}else{
					positionShow = 0;
				}
			
				closeMoreMenu(position, mListView, viewHolder.mMoreButton);
				// Deletes the stored row whose key is this station's radio id and whose type is 2.
				String selection = "key = ? and type = ? ";
				String[] args = new String[2];
				args[0] = String.valueOf(entry.getRadioId());
				args[1] = String.valueOf(2);

				RadioListDao.getInstance().delete(selection,
						args);

				// The displayed row and its recent preview entry are removed; the full recent list
				// is left as it was.
				mItems.remove(position);
			
				mRecentPreview.remove(positionShow);
				notifyDataSetChanged();
				
				// The broadcast goes out 300 ms after the list is refreshed.
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						BroadcastHelper.sendBroadcast(new Intent(
								"KG_ACTION_RECENT_DATA"));
					}
				}, 300);

				mPendingAction = 0;
				mMenuShown = false;
				mBusy = false;
				Toast.makeText(mActivity.getApplicationContext(), "已从最近收听中移除",
						Toast.LENGTH_SHORT).show();
				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.RECENT_DELETE));
			}

		});

		// Rebinding the expanded row restores its collect label and icon from mCollected rather
		// than querying storage again.
		if (mExpandedPosition == position) {
			if (mCollected) {
				holder.mCollectText.setText("已收藏");
				holder.mCollectText.setCompoundDrawablesWithIntrinsicBounds(
						null,
						mActivity.getResources().getDrawable(
								FmDrawableRes.fm_list_item_collect_icon), null,
						null);
			} else {
				holder.mCollectText.setText("收藏");
				holder.mCollectText.setCompoundDrawablesWithIntrinsicBounds(
						null,
						mActivity.getResources().getDrawable(
								FmDrawableRes.fm_list_item_uncollect_icon), null,
						null);
			}
			// Visibility and rotation are set here only when QuickMenuUtils reports the row is
			// not animating, so a running animation keeps control of the child view.
			if (QuickMenuUtils.isMenuPosition(position) == false) {
				holder.mChildView.setVisibility(View.VISIBLE);
				
				ImageUtils.rotate(holder.mMoreButton, 180f);
			}
		} else {
			// Collapsed rows are hidden and their button is turned back, unless an animation for
			// this row is still running.
			if (QuickMenuUtils.isMenuPosition(position) == false) {
				holder.mChildView.setVisibility(View.GONE);
				ImageUtils.rotate(holder.mMoreButton, 0f);

			}
		}
		
		// Passes the entry's channel image URL, this row's cover view and the default drawable to
		// the loader given to the constructor.
		mImageLoader.a(entry.getChannelImageUrl(), holder.mCoverImage, DbPaths
				.getDimension(FmDimenRes.fm_channel_img_round), DbPaths
				.getDimension(FmDimenRes.fm_channel_img_round), -3552823,
 1, mDefaultDrawable);
		return convertView;
	}

	/**
	 * Highlights the touched view, then returns the view's own touch handling so its normal click
	 * behavior still runs.
	 */
	View.OnTouchListener mTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			onTouchHighlight(view, event);

			return view.onTouchEvent(event);
		}

	}; // end mTouchListener

	/**
	 * Long-pressing a row toggles its more menu just as the more button does, and consumes the
	 * event.
	 */
	private AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			System.out.println("12321323");

			// 初始化值，position是当前被点击的item的地址
			int viewPosition = position - mListView.getHeaderViewsCount();

			// The menu views are looked up on the pressed row, so they can be null for header or
			// empty rows.
			TextView mCollectText = (TextView) view
					.findViewById(FmIdRes.fm_mine_collect);
			ImageView moreBtn = (ImageView) view
					.findViewById(FmIdRes.fm_mine_more_btn_view);

			// Positions that fall on list header views give a negative value and are not consumed.
			if (viewPosition >= 0) {
				toggleMoreMenu(viewPosition, mListView, mCollectText, moreBtn,
						mItems.get(viewPosition));
				return true;
			}

			return false;
		}
	};

	/**
	 * Chooses between restoring state and playing the clicked station, using the busy flag and the
	 * click-tracking fields.
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View itemView,
				final int position, long id) {

			if (mBusy) {
				return;
			}
			if (mClickedPosition == position) { // 上次点击的是当前项，忽略这次点击
				return;
			}
			// Recorded before any branch, so a second click on this position is ignored until the
			// next resetState.
			mClickedPosition = position;
			if (mMenuShown && mLastPosition != position) { // 恢复上次设置的状态
				resetState();
				notifyDataSetChanged();
				return;
			}

			// A click on the same row while a hide is pending only resets the state, without
			// starting playback.
			if (mNormalMode
					&& mPendingAction == -1
					&& mLastPosition == position) { // 正打算隐藏上次显示的行

				resetState();

			} else if (mNormalMode) { // 直接播放点击的项

				// 播放点击的item,如果是收藏或者最近的电台，要考虑到头部和空项
				if(mCollectPreview.size()>0&&position>(mCollectPreview.size() + 2-1)){
					// Recent rows begin after the collected header, the collected preview rows and
					// the recent header. For example, with two collected previews, row 4 plays
					// recent index 4 - (2 + 2) = 0.
					int positonPlay = position - (mCollectPreview.size()+2);
					playRadio(positonPlay,1);					
					
				}else if(mCollectPreview.size()==0&&position>2){
					// With no collected previews, the collected header, its empty row and the
					// recent header take rows 0 to 2, so row 3 plays recent index 0.
					int positonMinus = (2+1);

					playRadio(position-positonMinus,1);
				}else if(mCollectPreview.size()>0&&position>=1&&position<(mCollectPreview.size() + 1)){
					// Collected preview rows start at row 1 after their header, so row 1 plays
					// collected index 0; header rows match no branch and start nothing.
					int positonMinus = 1;
					playRadio(position-positonMinus,2);
				}

				resetState();
			} else {
				mNormalMode = true; // 若当前是编辑模式，则切换回普通模式
			}

		}
	};

	/**
	 * Type 1 plays from the full recent list and type 2 from the full collected list; the chosen
	 * event tells a replay of the station already playing or buffering apart from a new one.
	 */
	public void playRadio(final int positonPlay,final int fromTpye) {
	
		// An empty list skips both the statistics and playback; the index is expected to lie
		// inside the preview, which is the start of the full list.
		if (fromTpye == 1 && mRecentAll.size() > 0) {
			if (AppStatistics.isPlaying() || AppStatistics.isBuffering())
			{
				
				if(mRecentAll.get(positonPlay).getRadioId() ==
						AppStatistics.getCurrentRadioId()){//同一个电台
					
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.PLAY_CURRENT_RADIO));
					
				}else{//不同电台
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.PLAY_RECENT_RADIO));
					
				}

			}else{//正停止 
				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.PLAY_RECENT_RADIO));
				
			}
			// The whole recent list and the index go to the playback manager, so playback covers
			// the full list, not only the preview.
			RadioListManager.getInstance().playRadio(mActivity, mRecentAll, positonPlay);

		} else if (fromTpye == 2 && mCollectAll.size() > 0) {
			if (AppStatistics.isPlaying() || AppStatistics.isBuffering())
			{
				
				if(mCollectAll.get(positonPlay).getRadioId() ==
						AppStatistics.getCurrentRadioId()){//同一个电台
					
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.PLAY_CURRENT_RADIO));
					
				}else{//不同电台
					ServiceHelper.sendStatistics(new StatEvent(mActivity,
							StatisticsKey.PLAY_COLLECT_RADIO));
					
				}

			}else{//正停止 
				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.PLAY_COLLECT_RADIO));
				
			}
			RadioListManager.getInstance().playRadio(mActivity, mCollectAll, positonPlay);
		}
	};

	/**
	 * Caches a station row's child views so recycled rows skip the findViewById lookups.
	 */
	static class ViewHolder {

		ImageView mCoverImage;
		/** The m play mark. */
		ImageView mPlayMark;
		/** The m name text. */
		TextView mNameText;

		ImageView mMoreButton;

		View mChildView;

		TextView mCollectText;

		TextView mDeleteText;

		View mDivider;

	} // end ViewHolder

	/**
	 * Restores normal mode and clears the pending action, menu flag and tracked positions; it does
	 * not change the expanded position.
	 */
	public void resetState() {
		mNormalMode = true;
		mLastPosition = -1;
		mPendingAction = 0;
		mMenuShown = false;
		mClickedPosition = -1;
	}

	/**
	 * 释放所有的数据
	 */
	public void clearAllData() {

		// Clears every list and drops the default cover; the list is not notified, so callers
		// refresh it themselves.
		if (mItems != null) {
			mItems.clear();
		}

		if (mNewItems != null) {
			mNewItems.clear();
		}

		if (mCollectPreview != null) {
			mCollectPreview.clear();
		}

		if (mRecentPreview != null) {
			mRecentPreview.clear();
		}

		if (mCollectAll != null) {
			mCollectAll.clear();
		}

		if (mRecentAll != null) {
			mRecentAll.clear();
		}

		if (mDefaultDrawable != null) {
			mDefaultDrawable = null;
		}

	}

	/**
	 * 释放收藏的数据
	 */
	public void clearCollectData() {

		// Clears only the collected backing lists; rows already displayed stay in mItems until the
		// next applyPending.
		if (mCollectPreview != null) {
			mCollectPreview.clear();
		}

		if (mCollectAll != null) {
			mCollectAll.clear();
		}

	}

	/**
	 * 释放最近收听的数据
	 */
	public void clearRecentData() {

		// Clears only the recent backing lists; displayed rows are not touched.
		if (mRecentPreview != null) {
			mRecentPreview.clear();
		}

		if (mRecentAll != null) {
			mRecentAll.clear();
		}

	}

	/**
	 * Shows the pressed color while a finger is down, and white when it lifts, is cancelled or
	 * lands outside.
	 */
	private void onTouchHighlight(final View view, MotionEvent event) {

		// Masking removes the pointer index bits, so multi-touch events match the base
		// actions.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			view.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			view.setBackgroundResource(android.R.color.white);
			break;
		case MotionEvent.ACTION_MOVE:
			int x = (int) event.getX();
			int y = (int) event.getY();
			int width = view.getWidth();
			int height = view.getHeight();
			// A move inside the view's bounds keeps the pressed color. For example, on a 100 pixel
			// wide view, x = 120 switches the background to white.
			if ((x >= 0) && (x <= width) && (y >= 0) && (y <= height)) {
				view.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
			} else {
				view.setBackgroundResource(android.R.color.white);
			}
			break;
		}
	}

	/**
	 * Only one row can be expanded at a time: expanding a new row collapses the old one, and
	 * toggling the same row collapses it.
	 */
	private void toggleMoreMenu(final int position,
			 final ListView listView,
			TextView collectText, ImageView moreButton,
			final RadioEntry entry) {
		int collapsePosition = -1;
		int expandPosition = position;
		// Negative positions, as from header rows, do nothing.
		if (position >= 0) {
			// For example, with row 3 expanded, toggling row 5 collapses 3 and expands 5, and a
			// menu-shown statistic is sent.
			if (position != this.mExpandedPosition) {
				if (this.mExpandedPosition >= 0)
					collapsePosition = this.mExpandedPosition;
				this.mExpandedPosition = position;
				ServiceHelper.sendStatistics(new StatEvent(mActivity,
						StatisticsKey.MORE_MENU_SHOW));
			} else {
				// Toggling the already expanded row collapses it and leaves no row expanded.
				expandPosition = -1;
				collapsePosition = position;
				this.mExpandedPosition = -1;
			}

			// The collect label is read from storage each time the menu is toggled, and mCollected
			// keeps that value for later rebinds.
			if ((entry != null) && (collectText != null)) {
			
				if (CollectManager.getInstance()
						.isCollect(entry.getRadioId())) {
					collectText.setText("已收藏");
					collectText.setCompoundDrawablesWithIntrinsicBounds(null,
							this.mActivity.getResources().getDrawable(FmDrawableRes.fm_list_item_collect_icon), null, null);
					this.mCollected = true;
				} else {
					collectText.setText("收藏");
					collectText.setCompoundDrawablesWithIntrinsicBounds(null,
							this.mActivity.getResources().getDrawable(FmDrawableRes.fm_list_item_uncollect_icon), null, null);
					this.mCollected = false;
				}
			}

			// Expanding and collapsing run as one animation; -1 on either side means there is
			// nothing to expand or nothing to collapse.
			QuickMenuUtils.startMenuAnimation(expandPosition, collapsePosition, listView);
			toggleMoreButton(moreButton);
			// The collapsed row's more button is reset only when that row is currently visible;
			// off-screen rows get the image again in getItemView.
			View collapsedView = QuickMenuUtils.getVisibleChildAt(listView,
					collapsePosition);
			if (collapsedView != null) {
				ImageView collapsedMoreButton = (ImageView) collapsedView
						.findViewById(FmIdRes.fm_mine_more_btn_view);
				if (collapsedMoreButton != null) {
					collapsedMoreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_press);
					collapsedMoreButton.setSelected(false);
				}
			}
		}
	}

	/**
	 * Starts a collapse animation for the row, clears the expanded position and flips the row's
	 * more button back.
	 */
	private void closeMoreMenu(final int position,
			final ListView listView, ImageView moreButton) {
		if (position >= 0) {
			QuickMenuUtils.startMenuAnimation(-1, position, listView);
			this.mExpandedPosition = -1;
			toggleMoreButton(moreButton);
		}
	}

	/**
	 * Lets callers set which row is expanded before the next bind, without starting an animation.
	 */
	public void setExpandedPosition(final int position) {
		this.mExpandedPosition = position;
	}

	/**
	 * The button's selected flag records which image is shown, so each call swaps the image and
	 * flips the flag.
	 */
	private void toggleMoreButton(final ImageView moreButton) {
		if (moreButton != null) {
			if (moreButton.isSelected()) {
				moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_press);
				moreButton.setSelected(false);
			} else {
				moreButton.setImageResource(FmDrawableRes.fm_item_more_btn_default_pressed);
				moreButton.setSelected(true);
			}
		}
	}

}

/*
 * Shows the user's collected radio channels in a list and lets them play one channel or delete
 * several in an edit mode. A load starts in loadCollect, or from a tap on the refresh or empty
 * view, and queues message 1 to handleWorkerMessage. That method queries type-1 rows newest first
 * and posts message 0 to dispatchMessage, which fills the adapter or shows the empty view. Deletes
 * go from the footer bar into CollectManager, whose broadcast comes back to collectDataReceiver,
 * while player callbacks arrive as message codes that only redraw the list. Receivers and the
 * callback are set up in onActivityCreated or onResume and released in onDestroy or onPause.
 */
package com.zaltatro.fm.mycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.common.apm.ApmDataEnum;
import com.zaltatro.common.apm.ApmReporter;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.settings.AppSettings;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class CollectFragment extends FmBaseWorkerFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		RadioChannelAdapter.OnSelectionCountListener, FooterBar.FooterActionListener {
	private View rootView;

	private ListView listView;
	private RadioChannelAdapter collectAdapter;
	private View loadingLayout;
	private View refreshLayout;
	private View noRadioLayout;
	private View contentLayout;
	private ImageButton backButton;
	private TextView titleText;
	private View titleBarRoot;
	private ImageButton menuButton;
	private ImageButton editButton;
	private View editCancelView;
	private View editHead;
	/**
	 * Footer popup shown while in edit mode; its delete action comes back through onFooterClick
	 * and its dismissal through onDismiss.
	 */
	private FooterBar editPopup;
	private CheckBox checkAllBox;
	private TextView checkCountText;
	private f imageLoader;
	private BroadcastReceiver topReceiver;
	private FragmentCallback collectCallback;
	/**
	 * Read once in onActivityCreated; when true no load event is reported.
	 */
	private boolean skipApmReport;

	public String sourceTag = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(FmLayoutRes.fm_fragment_edit, container, false);
		return rootView;
	}

	/**
	 * initViews must run first, because the adapter setup and loadCollect use listView, titleText
	 * and the layout views it looks up.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
        imageLoader = new f(getActivity(), "fm_radio_image");
		collectAdapter = new RadioChannelAdapter(getActivity(), imageLoader, listView,1);
		collectAdapter.setSelectionListener(this);
		listView.setAdapter(collectAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);

		loadCollect();

		// Registered here and unregistered in onDestroy; player state changes then reach
		// dispatchMessage as message codes.
		collectCallback = new CollectFragment.FragmentCallback(this);
		AppStatistics.registerCallback(collectCallback);

		IntentFilter filter = new IntentFilter();
		filter.addAction("android.kugou.fm.locatinchange");
		// Stays registered until onDestroy, so collection changes made on other pages reload this
		// list even while the fragment is paused.
		registerCollectReceiver();

		// Registered only between onResume and onPause, so a jump-to-top broadcast is ignored
		// while the fragment is not in front.
		topReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("action_radio_top")) {
					listView.setSelection(0);
				}
			}
		};

        // Start, parameter, success and end are all recorded here in one step, before the queued
        // query has returned.
        skipApmReport = AppSettings.getInstance().isStatisticsDisabled();
        if (!skipApmReport) {
            ApmReporter.getInstance().start(ApmDataEnum.FM_COLLECT_LOAD, 0);
            ApmReporter.getInstance().addParam(ApmDataEnum.FM_COLLECT_LOAD, "para", "1");
            ApmReporter.getInstance().setSuccess(ApmDataEnum.FM_COLLECT_LOAD, true);
            ApmReporter.getInstance().end(ApmDataEnum.FM_COLLECT_LOAD, 0);
        }
	}

	/**
	 * Clears the old rows and shows the loading view before queueing the query. Removing any
	 * pending message 1 first means repeated calls leave at most one query waiting.
	 */
	private void loadCollect() {
		titleText.setText("我的收藏");
		showLoading();
		collectAdapter.clearEntries();
		workerHandler.removeMessages(1);
		workerHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// imageLoader is only set in onActivityCreated, so it can still be null here.
		if(null != imageLoader){
		    imageLoader.c();
			imageLoader.f();
		}

		if (editPopup != null) {
			editPopup.dismiss();
		}
		AppStatistics.unregisterCallback(collectCallback);
		if (collectDataReceiver != null) {
			BroadcastHelper.unregisterReceiver(collectDataReceiver);
		}
        // The footer listener is static and shared by every FooterBar, so clearing it keeps the
        // bar from calling back into a destroyed fragment.
        FooterBar.setListener(null);
	}

	private void initViews() {
		listView = (ListView) rootView.findViewById(FmIdRes.fm_all_list);

		contentLayout = rootView.findViewById(FmIdRes.fm_channel_fragment_content);
		loadingLayout = rootView.findViewById(FmIdRes.fm_loading_layout);
		refreshLayout = rootView.findViewById(FmIdRes.fm_refresh_layout);

		refreshLayout.setOnClickListener(this);
		noRadioLayout = rootView.findViewById(FmIdRes.fm_no_radio_layout);
		noRadioLayout.setOnClickListener(this);
		backButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_back_image);
        titleText = (TextView) rootView.findViewById(FmIdRes.fm_common_title_txt);
		titleBarRoot = rootView.findViewById(FmIdRes.fm_common_title_bar_root);
		titleBarRoot.setVisibility(View.GONE);
		menuButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_menu);

		backButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

        editButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_edit);
		editCancelView = rootView.findViewById(FmIdRes.fm_common_title_edit_cancel);
		editButton.setOnClickListener(this);
		editCancelView.setOnClickListener(this);
		editHead = rootView.findViewById(FmIdRes.fm_edit_head);
		checkAllBox = (CheckBox) rootView.findViewById(FmIdRes.fm_checkall);
		checkAllBox.setOnCheckedChangeListener(this);
		checkAllBox.setOnClickListener(this);
		checkCountText = (TextView) rootView.findViewById(FmIdRes.fm_checkCount);
		editPopup = new FooterBar(activity);
        // Sets a static listener: the fragment that called setListener last is the one that gets
        // footer clicks.
        FooterBar.setListener(this);

		ViewUtils.adjustTitleBar(rootView
				.findViewById(FmIdRes.fm_common_title_bar_root), getActivity(),
				rootView.findViewById(FmIdRes.fm_common_title_bar_root).getParent());
		// Double tap on the title bar scrolls the list back to the top
		titleBarRoot.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				int action = motionEvent.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Example: taps at 0 ms and 400 ms. The first makes tapCount 1 and queues
					// TAP_DELAY for 1000 ms. The second makes it 2 and queues DOUBLE_TAP with arg1
					// 2 for 500 ms, which scrolls to the top and resets the count to 0, so the
					// later TAP_DELAY finds the count is not 1 and does nothing.
					tapCount++;
					if (tapCount == 1) {
						Message msg = tapHandler.obtainMessage(TAP_DELAY);
						msg.what = TAP_DELAY;
						msg.arg1 = tapCount;
						tapHandler.sendMessageDelayed(msg, 1000);
					} else if (tapCount > 1) {
						Message msg = tapHandler.obtainMessage(DOUBLE_TAP);
						msg.what = DOUBLE_TAP;
						msg.obj = v;
						msg.arg1 = tapCount;
						tapHandler.sendMessageDelayed(msg, 100);
					}
					break;
				}
				// Returning false lets the title bar go on handling the touch as usual.
				return false;
			}
		});
	}

	/**
	 * Message 1 runs the query; the result is returned as message 0 through sendMessage, and the
	 * views are only changed in dispatchMessage.
	 */
	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
		case 1:
			ArrayList<RadioEntry> data;
            String whereStr = "type = ?  ";
            String[] args = {String.valueOf(1)};
            // Newest additions come first, so the list is sorted by add_time in descending order.
            String orderStr = String.format("%s desc ", "add_time");
            data = RadioListDao.getInstance().query(whereStr, args, orderStr);

			Message dispatchMsg = Message.obtain();
			dispatchMsg.what = 0;
			dispatchMsg.obj = data;
			sendMessage(dispatchMsg);
			break;
		}
	}

	@Override
	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
		case 0:
			ArrayList<RadioEntry> data = (ArrayList<RadioEntry>) msg.obj;
			// An empty result hides the edit button, so edit mode cannot be entered with no rows.
			if (data.size() > 0) {
				editButton.setVisibility(View.VISIBLE);
				collectAdapter.clearEntries();
				collectAdapter.addEntries(data);
				collectAdapter.notifyDataSetChanged();
				showList();
				// A load status is broadcast only when rows were found; an empty result sends
				// nothing.
				sendLoadStatus(1);
			} else {
				editButton.setVisibility(View.GONE);
				showEmpty();
			}
			break;

		// These codes come from FragmentCallback (play, completion, pause, error); they only
		// redraw the rows, without a new query.
		case 13140:
		case 13141:
		case 13144:
		case 13145:
			refreshAdapter();
			break;
		}
	}

	private void sendLoadStatus(int status) {
		Intent statusIntent = new Intent("kg_action_radio_fm_load_status");
		statusIntent.putExtra("kg_action_radio_fm_load_status", status);
		BroadcastHelper.sendBroadcast(statusIntent);
	}

	/**
	 * showLoading, showList and showEmpty each leave exactly one of the four layouts visible and
	 * hide the other three.
	 */
	private void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showList() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
		noRadioLayout.setVisibility(View.GONE);
	}

	private void showEmpty() {
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The refresh and empty views reload in the same way as loadCollect, but leave the current
		// adapter rows in place.
		if (id == FmIdRes.fm_refresh_layout) {
			showLoading();
			if (workerHandler != null) {
				workerHandler.removeMessages(1);
				workerHandler.sendEmptyMessage(1);
			}
		} else if (id == FmIdRes.fm_no_radio_layout) {
			showLoading();
			if (workerHandler != null) {
				workerHandler.removeMessages(1);
				workerHandler.sendEmptyMessage(1);
			}
		} else if (id == FmIdRes.fm_common_title_back_image) {
			finish(true);
		} else if (id == FmIdRes.fm_common_title_edit) {
			collectAdapter.setSelectionMode(true);
			editButton.setVisibility(View.GONE);
			editHead.setVisibility(View.VISIBLE);
			collectAdapter.setExpandedPosition(-1);
			collectAdapter.notifyDataSetChanged();
			showEditPopup();
			ServiceHelper.sendStatistics(new StatEvent(getActivity(),
					StatisticsKey.FM_COLLECT_EDIT));
		} else if (id == FmIdRes.fm_common_title_edit_cancel) {
			collectAdapter.setSelectionMode(false);
			editButton.setVisibility(View.VISIBLE);
			editHead.setVisibility(View.GONE);
			collectAdapter.notifyDataSetChanged();
			// setChecked does not fire onClick, so unticking the box here does not run the
			// select-all branch.
			checkAllBox.setChecked(false);
			hideEditPopup();
		} else if (id == FmIdRes.fm_common_title_menu) {
			showMenu(true);
		} else if (id == FmIdRes.fm_checkall) {
			collectAdapter.setSelectAll(checkAllBox.isChecked());
			collectAdapter.notifyDataSetChanged();
			checkCountText.setText("已选" + collectAdapter.getSelectedCount()
					+ "个");
		}

	}

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Outside edit mode a tap plays the row. The header count is subtracted so that pos
			// indexes the adapter: with one header, list position 3 becomes entry 2. In edit mode
			// the tap only toggles that row's check box.
			if (!collectAdapter.isSelectionMode()) {
				int pos = position - listView.getHeaderViewsCount();
				openRadio(pos, collectAdapter);
			} else {
				((CheckBox) view.findViewById(FmIdRes.fm_item_select)).toggle();
			}
		}
	};

	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Idle and touch scrolling make the same imageLoader call; only a fling makes the
			// other one.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				imageLoader.e();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				imageLoader.e();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				imageLoader.d();
				break;

			}
		}
	};

	/**
	 * Stops with a network tip if there is no connection. Otherwise it records whether the tapped
	 * channel is the one already playing or buffering, then hands the whole list and the position
	 * to RadioListManager.
	 */
	private void openRadio(int position, RadioChannelAdapter adapter) {
		if (!NetworkUtils.isNetworkAvailable()) {
			NetworkUtils.showNetworkTip(1010);
			return;
		}

		RadioEntry entry = (RadioEntry) adapter.getItem(position);
		// A channel counts as current only while playing or buffering and with a matching radio
		// id; every other case is logged as another channel.
		if (AppStatistics.isPlaying() || AppStatistics.isBuffering()) {
			if (adapter.getEntryList().get(position).getRadioId() == AppStatistics.getCurrentRadioId()) {
				ServiceHelper.sendStatistics(new StatEvent(getActivity(),
						StatisticsKey.FM_COLLECT_PLAY_CURRENT));
			} else {
				ServiceHelper.sendStatistics(new StatEvent(getActivity(),
						StatisticsKey.FM_COLLECT_PLAY_OTHER));
			}
		} else {
			ServiceHelper.sendStatistics(new StatEvent(getActivity(),
					StatisticsKey.FM_COLLECT_PLAY_OTHER));
		}
		RadioListManager.getInstance().playRadio(getActivity(),
				adapter.getEntryList(), position);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_radio_top");
		BroadcastHelper.registerReceiver(topReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		BroadcastHelper.unregisterReceiver(topReceiver);
	}

	/**
	 * Holds the fragment through a WeakReference, so the registered callback does not keep it
	 * alive; once it has been collected, the events are dropped.
	 */
	private static class FragmentCallback extends RemoteCallbackStub {

		private WeakReference<CollectFragment> fragmentRef;

		public FragmentCallback(CollectFragment fragment) {
			super();
			this.fragmentRef = new WeakReference<CollectFragment>(fragment);
		}

		@Override
		public void onBuffering() throws RemoteException {
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
		}

		@Override
		public void onPlay() throws RemoteException {
			CollectFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.sendEmptyMessage(13140);
			}
		}

		@Override
		public void onPause() throws RemoteException {
			CollectFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.sendEmptyMessage(13144);
			}
		}

		@Override
		public void onError(int current, int total)
				throws RemoteException {
			CollectFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.sendEmptyMessage(13145);
			}
		}

		@Override
		public void onCompletion() throws RemoteException {
			CollectFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.sendEmptyMessage(13141);
			}
		}
	}

	private void refreshAdapter() {
		collectAdapter.notifyDataSetChanged();
	}
	/**
	 * Highlights the touched view and still passes the event to its own onTouchEvent, so clicks
	 * are handled as usual.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			updateTouchHighlight(v, event);
			return v.onTouchEvent(event);
		}
	};

	/**
	 * Tracks whether editPopup is on screen, so that show and hide each act only once.
	 */
	private boolean popupShowing = false;
	private static final int DOUBLE_TAP = 0;
	private static final int TAP_DELAY = 2;

	private void updateTouchHighlight(final View v, MotionEvent event) {
		final int action = event.getAction();
		final int w = v.getWidth();
		final int h = v.getHeight();

		final int x = (int) event.getX();
		final int y = (int) event.getY();
		// The bounds are inclusive: a move exactly at x equal to the width still counts as inside.
		boolean hit = x >= 0 && x <= w && y >= 0 && y <= h;

		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			v.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
			v.setBackgroundResource(android.R.color.white);
			break;
		case MotionEvent.ACTION_MOVE:
			if (hit) {
				v.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
			} else {
				// Moved out of the button. Remove the highlight.
				v.setBackgroundResource(android.R.color.white);
			}
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}

	/**
	 * Keeps the select-all box in step with the rows: it is ticked only when the selected count
	 * equals the adapter's row count.
	 */
	@Override
	public void onSelectionCountChanged(int count) {
		checkCountText.setText("已选" + count + "个");

		if (count != collectAdapter.getCount()) {
			checkAllBox.setChecked(false);
		} else {
			checkAllBox.setChecked(true);
		}

	}

	/**
	 * Shown against the decor view at the bottom, raised by the navigation bar height so that it
	 * sits above that bar.
	 */
	public void showEditPopup() {
		if (!popupShowing) {
			editPopup.showAtLocation(getActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0+ViewUtils.getNavigationBarHeight(activity));
		}
		popupShowing = true;
	}

	public void hideEditPopup() {
		if (popupShowing) {
			editPopup.dismiss();
		}
		popupShowing = false;
	}

	/**
	 * Removes every selected collection and drops those entries from the adapter's list; with
	 * nothing selected it only shows a tip.
	 */
	@Override
	public void onFooterClick(View v) {

		if (collectAdapter.getSelectedCount() > 0) {

			Iterator<Integer> iter = collectAdapter.getSelectedPositions()
					.iterator();
			ArrayList<RadioEntry> entries = collectAdapter.getEntries();
			ArrayList<RadioEntry> temp = new ArrayList<RadioEntry>();

			// All the entries are gathered first and removed afterwards, because removing by index
			// during the loop would shift later positions. Each setCollect call passes operator 4,
			// so collectDataReceiver does not reload for these deletes.
			while (iter.hasNext()) {
				RadioEntry entry = entries.get(iter.next());
				CollectManager.getInstance().setCollect(entry,
						false, 4);
				temp.add(entry);
			}
			for (int i = 0; i < temp.size(); i++) {
				entries.remove(temp.get(i));
			}

			collectAdapter.setSelectAll(false);
			collectAdapter.notifyDataSetChanged();
			checkCountText.setText("已选" + "0" + "个");
			Toast.makeText(getActivity().getApplicationContext(),FmStringRes.fm_has_cancel_collect_radio_tip,Toast.LENGTH_SHORT).show();
			KpiStatistics.getInstance(getActivity())
					.reportKpi(5,0,0,0,2);
			ServiceHelper.sendStatistics(new StatEvent(getActivity(),
					StatisticsKey.FM_COLLECT_CANCEL));

			// Once the last row is gone, edit mode is left and the page closes after 300 ms.
			if (entries.size() <= 0) {
				collectAdapter.setSelectionMode(false);
				editButton.setVisibility(View.GONE);
				editHead.setVisibility(View.GONE);
				collectAdapter.notifyDataSetChanged();
				checkAllBox.setChecked(false);
				hideEditPopup();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						finish(true);
					}
				}, 300);
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(),FmStringRes.fm_no_radio_has_select_tip,Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Dismissing the footer clicks the cancel view, which leaves edit mode through onClick.
	 * Because that branch shows the edit button again, it is hidden once more if no rows remain.
	 */
	@Override
	public void onDismiss() {
		editCancelView.performClick();

		if (collectAdapter.getCount() < 1) {
			editButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScreenStateChanged(int state) {
		super.onScreenStateChanged(state);
		// Only state 1 is handled; it hides the edit popup.
		if (state == 1) {
			hideEditPopup();
		}

	}

	private BroadcastReceiver collectDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("KG_ACTION_COLLECT_DATA".equals(intent.getAction()) && collectAdapter != null) {
            	int operator = intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0);

				// Operator 4 marks deletes made on this page, which onFooterClick has already
				// applied to the list. Any other operator clears the rows and queues a fresh
				// query.
				if(operator != 4){
					//其他页面由于收藏引起的收藏列表变化，这里需要通知ListView修改
					collectAdapter.clearEntries();
					collectAdapter.setExpandedPosition(-1);
					workerHandler.removeMessages(1);
					workerHandler.sendEmptyMessage(1);
				} else if(collectAdapter.getCount() == 0){
					//收藏页面有任何收藏操作，只有在收藏列表显示已空的时候清空才有用
					showEmpty();
				}
            }
        }
    };

	/**
	 * 注册本地收藏广播接收器
	 */
	private void registerCollectReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("KG_ACTION_COLLECT_DATA");
		BroadcastHelper.registerReceiver(collectDataReceiver, filter);
	}

	@Override
	protected void onSkinAllChanged() {
		super.onSkinAllChanged();

	}

	private int tapCount;
	/**
	 * Each message carries the tapCount from when it was sent. DOUBLE_TAP acts only if no further
	 * tap has come since then and the count is at least 2; TAP_DELAY clears a single tap left
	 * unmatched after 1000 ms.
	 */
	private Handler tapHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			final int currentCount = tapCount;
			int sentCount = msg.arg1;
			switch (msg.what) {
			case DOUBLE_TAP:
				// Example: three fast taps queue DOUBLE_TAP with arg1 2 and then with arg1 3. The
				// first finds tapCount 3 and is skipped; the second matches and scrolls once.
				if (sentCount == currentCount) {
					if (currentCount >= 2) {
						if(listView != null && listView.getCount() > 0){
							listView.setSelection(0);
						}
						resetTapCount();
					}
				} else {
					break;
				}
				break;
			case TAP_DELAY:
				if (currentCount == 1) {
					resetTapCount();
				}
				break;
			default:
				break;
			}
		}
	};

	protected void resetTapCount() {
		tapCount = 0;
	}
}

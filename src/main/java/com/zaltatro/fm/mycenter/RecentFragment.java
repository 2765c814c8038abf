/*
 * Shows the recently played radio list and lets the user play an entry or select and delete
 * several. The list comes from RadioListDao rows whose type is "2", newest add_time first. Loading
 * is split in two: a what-1 message to workerHandler runs the query in handleWorkerMessage, and
 * the result comes back as what 0 to dispatchMessage, which fills RadioChannelAdapter and picks
 * the loading, list or empty layout. Edit mode is state shared by the adapter's selection mode,
 * the edit head, the check-all box and the FooterBar popup. Playback events arrive through a
 * weakly held callback as codes that only redraw the list.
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

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 最近收听
 *
 */
public class RecentFragment extends FmBaseWorkerFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, RadioChannelAdapter.OnSelectionCountListener,
        FooterBar.FooterActionListener {

    private View rootView;
    /**
     * contentLayout, noRadioLayout, loadingLayout and refreshLayout are switched by showLoading,
     * showList and showEmpty.
     */
    private View contentLayout, noRadioLayout, loadingLayout, refreshLayout, titleBar, editHead;
    private ListView listView;
    private f imageLoader;
    /**
     * Built in onActivityCreated, so it is null before then; dataReceiver checks for that.
     */
    private RadioChannelAdapter adapter;
    private ImageButton titleBackButton, menuButton;
    private ImageButton editButton;
    private View editCancelButton;
    private TextView titleText;
    private CheckBox checkAllBox;
    private TextView checkCountText;
    /**
     * Footer popup shown in edit mode; its click and dismiss come back through onFooterClick and
     * onDismiss because this fragment registers itself as the FooterBar listener.
     */
    private FooterBar selectPopup;
    /**
     * Registered with AppStatistics in onActivityCreated and unregistered in onDestroy; it holds
     * the fragment only weakly.
     */
    private RecentFragmentCallback playCallback;
    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the fragment is
     * resumed. It is created in onActivityCreated, which runs before the first onResume.
     */
    private BroadcastReceiver pageReceiver;
    public String pageTag = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(FmLayoutRes.fm_fragment_recent, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();

        // The image loader must exist before the adapter is built and before scrollListener can
        // fire, since both use it.
        imageLoader = new f(getActivity(), "fm_radio_image");
        adapter = new RadioChannelAdapter(getActivity(), imageLoader, listView, 2);
        adapter.setSelectionListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        listView.setOnScrollListener(scrollListener);

        // Starts the first query; the page stays in the loading layout until dispatchMessage gets
        // the result.
        reloadData();
        playCallback = new RecentFragmentCallback(this);
        AppStatistics.registerCallback(playCallback);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.kugou.fm.locatinchange");
        // dataReceiver is registered here and kept until onDestroy, unlike pageReceiver, so a
        // delete broadcast sent while this page is paused still triggers a reload.
        registerDataReceiver();
        pageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("action_radio_top")) {
                    listView.setSelection(0);
                } else if (action.equals("KG_RECENT_FROM_WHERE_PAGE")) {
                    int from = intent.getIntExtra("KG_RECENT_FROM_WHERE_PAGE", 0);
                    // Only a sender value of 1 with no loaded entries switches to the empty
                    // layout; other values, or a non-empty list, leave the view as it is.
                    if (from == 1 && adapter.getEntries().size() == 0) {
                        showEmpty();
                    }
                }
            }
        };
    }

    /**
     * Also receives the broadcast this fragment sends itself in onFooterClick, so every delete
     * ends with a fresh query of the table.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("KG_ACTION_RECENT_DATA".equals(intent.getAction())) {
                // Guards against a broadcast delivered before the adapter exists.
                if (adapter != null) {
                    adapter.clearEntries();
                    workerHandler.removeMessages(1);
                    workerHandler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Puts the page into its loading state and queues a fresh query; the adapter is emptied first
     * so dispatchMessage starts from no entries.
     */
    private void reloadData() {

        titleText.setText("最近收听");
        showLoading();

        adapter.clearEntries();
        // Removing pending what-1 messages before sending collapses repeated requests, so several
        // reloads in a row queue only one query.
        workerHandler.removeMessages(1);
        workerHandler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.c();
            imageLoader.f();
        }
        if (selectPopup != null) {
            selectPopup.dismiss();
        }

        // Pairs with registerCallback in onActivityCreated; after this the fragment gets no more
        // playback codes.
        AppStatistics.unregisterCallback(playCallback);

        if (dataReceiver != null) {
            BroadcastHelper.unregisterReceiver(dataReceiver);
        }
        // Undoes FooterBar.setListener(this) from initViews; the listener is set through the
        // class, not through the selectPopup instance.
        FooterBar.setListener(null);

    }

    /**
     * Looks up every view from rootView, so it must run after onCreateView has inflated the
     * layout; it also creates selectPopup and installs the title-bar tap handling.
     */
    private void initViews() {
        listView = (ListView) rootView.findViewById(FmIdRes.fm_all_list);
        contentLayout = rootView.findViewById(FmIdRes.fm_channel_fragment_content);
        loadingLayout = rootView.findViewById(FmIdRes.fm_loading_layout);
        refreshLayout = rootView.findViewById(FmIdRes.fm_refresh_layout);
        // Both the refresh layout and the empty layout are clickable and rerun the query through
        // onClick.
        refreshLayout.setOnClickListener(this);
        noRadioLayout = rootView.findViewById(FmIdRes.fm_no_radio_layout);
        noRadioLayout.setOnClickListener(this);

        titleBackButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_back_image);
        titleText = (TextView) rootView.findViewById(FmIdRes.fm_common_title_txt);
        titleBar = rootView.findViewById(FmIdRes.fm_common_title_bar_root);
        titleBar.setVisibility(View.GONE);
        menuButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_menu);
        titleBackButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        editButton = (ImageButton) rootView.findViewById(FmIdRes.fm_common_title_edit);
        editCancelButton = rootView.findViewById(FmIdRes.fm_common_title_edit_cancel);
        editButton.setOnClickListener(this);
        editCancelButton.setOnClickListener(this);
        editHead = rootView.findViewById(FmIdRes.fm_edit_head);
        checkAllBox = (CheckBox) rootView.findViewById(FmIdRes.fm_checkall);
        checkAllBox.setOnCheckedChangeListener(this);
        // Check-all is handled on click, not on checked change: onSelectionCountChanged calls
        // setChecked itself, and that must not select or clear every row again.
        checkAllBox.setOnClickListener(this);
        checkCountText = (TextView) rootView.findViewById(FmIdRes.fm_checkCount);

        selectPopup = new FooterBar(activity);
        FooterBar.setListener(this);

        ViewUtils.adjustTitleBar(rootView.findViewById(FmIdRes.fm_common_title_bar_root), getActivity());
        // Each press raises tapCount and posts a message tagged with the count at that moment. The
        // first press posts TAP_DELAY after 1000 ms; later presses post DOUBLE_TAP after 100 ms.
        // tapHandler compares the tag with the live count. Returning false leaves the event to the
        // view's other handling.
        titleBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        ++tapCount;
                        if (tapCount == 1) {// 单击
                            Message msg = tapHandler.obtainMessage(TAP_DELAY);
                            msg.what = TAP_DELAY;
                            msg.arg1 = tapCount;
                            tapHandler.sendMessageDelayed(msg, 1000L);
                        } else if (tapCount > 1) {
                            Message msg = tapHandler.obtainMessage(DOUBLE_TAP);
                            msg.what = DOUBLE_TAP;
                            msg.obj = v;
                            msg.arg1 = tapCount;
                            tapHandler.sendMessageDelayed(msg, 100L);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

    }

    /**
     * Runs the recent-list query for what 1 and hands the list on with what 0, the code
     * dispatchMessage treats as a finished query; other codes are ignored.
     */
    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                ArrayList<RadioEntry> entries;
                // Selects rows with type "2" sorted by add_time descending, so the most recently
                // added entry is at position 0.
                entries = RadioListDao.getInstance().query(
                        "type = ?  ",
                        new String[] {
                                "2"
                        },
                        String.format("%s desc ",
                                "add_time"));
                // The list travels in obj; dispatchMessage casts it back.
                Message message = Message.obtain();
                message.what = 0;
                message.obj = entries;
                sendMessage(message);
                break;
        }
    }


    /**
     * Case 0 carries the query result. The four 1314x codes come from RecentFragmentCallback and
     * only redraw the existing rows, without a new query.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:
                ArrayList<RadioEntry> entries = (ArrayList<RadioEntry>) msg.obj;
                if (entries.size() > 0) {
                    // Replaces rather than appends, so two results arriving in a row cannot
                    // duplicate rows.
                    adapter.clearEntries();
                    adapter.addEntries(entries);
                    adapter.notifyDataSetChanged();
                    showList();
                    // If edit mode is already open, the edit button stays hidden; otherwise it
                    // reappears now that there is something to edit.
                    if (editHead.getVisibility() == View.VISIBLE)
                    {
                        editButton.setVisibility(View.GONE);
                    } else {
                        editButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With no rows there is nothing to edit, so the edit button goes away along
                    // with the switch to the empty layout.
                    editButton.setVisibility(View.GONE);
                    showEmpty();
                }
                break;
            case 13140:
            case 13141:
            case 13144:
            case 13145:
                refreshAdapter();
                break;
            default:
                break;
        }
    }

    /**
     * Each of the three show methods sets all four layouts, so whichever ran last leaves exactly
     * one visible.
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
        final int id = v.getId();

        if (id == FmIdRes.fm_refresh_layout) {
            showLoading();
            // workerHandler is inherited and is checked for null before use.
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
            // Entering edit mode: the adapter shows selection, the edit head replaces the edit
            // button, and the delete footer pops up.
            adapter.setSelectionMode(true);
            editButton.setVisibility(View.GONE);
            editHead.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
            showSelectPopup();
            // 埋点
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.CLICK_RECENT_EDIT));
        } else if (id == FmIdRes.fm_common_title_edit_cancel) {
            // Leaving edit mode reverses each step of the edit branch and unchecks check-all;
            // onDismiss also reaches this branch through performClick.
            adapter.setSelectionMode(false);
            editButton.setVisibility(View.VISIBLE);
            editHead.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            checkAllBox.setChecked(false);
            hideSelectPopup();
        } else if (id == FmIdRes.fm_common_title_menu) {
            showMenu(true);
        } else if (id == FmIdRes.fm_checkall) {
            // Selection follows the box's new state, and the count label is rewritten from
            // getSelectedCount afterwards.
            adapter.setSelectAll(checkAllBox.isChecked());
            adapter.notifyDataSetChanged();
            checkCountText.setText("已选" + adapter.getSelectedCount() + "个");
        }
    }

    /**
     * 播放第position首歌曲， 使用RadioListManager类实现
     */
    private void playItem(int position, RadioChannelAdapter adapter) {
        // Without network nothing is played or counted; a tip is shown instead.
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNetworkTip(1010);
            return;
        }
        RadioEntry radio = (RadioEntry) adapter.getItem(position);
        // 埋点
        if (AppStatistics.isPlaying() || AppStatistics.isBuffering()) {
            if (adapter.getEntryList().get(position).getRadioId() == AppStatistics
                    .getCurrentRadioId()) {
                ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.CLICK_RECENT_CURRENT_RADIO));
            } else {
                ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.CLICK_RECENT_RADIO));
            }
        } else {
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.CLICK_RECENT_RADIO));
        }

        // The whole entry list and the index are passed, not just the one entry.
        RadioListManager.getInstance().playRadio(getActivity(), adapter.getEntryList(), position);
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // ListView positions include header rows, so the header count is subtracted before
            // indexing the adapter's list. In selection mode a tap toggles the row's check box
            // instead of playing.
            if (!adapter.isSelectionMode())
                playItem(position - listView.getHeaderViewsCount(), adapter);
            else {
                CheckBox select = (CheckBox) view.findViewById(FmIdRes.fm_item_select);
                select.toggle();
            }
        }
    };

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    imageLoader.e();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    imageLoader.e();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    imageLoader.d();
                    break;
                default:
                    break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

    };

    /**
     * Relays playback events to the fragment as message codes. The fragment is held through a
     * WeakReference, so this registered callback does not keep a destroyed fragment reachable.
     * Once the fragment is collected, get() returns null and events are dropped. Buffering events
     * send nothing.
     */
    private static class RecentFragmentCallback extends RemoteCallbackStub {

        private WeakReference<RecentFragment> fragmentRef;

        public RecentFragmentCallback(RecentFragment fragment) {
            fragmentRef = new WeakReference<RecentFragment>(fragment);
        }

        @Override
        public void onBuffering() throws RemoteException {
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
        }

        @Override
        public void onPlay() throws RemoteException {
            // Posts a code for dispatchMessage rather than touching views directly.
            RecentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13140);
            }
        }

        @Override
        public void onPause() throws RemoteException {
            RecentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13144);
            }
        }

        @Override
        public void onError(int cur, int total) throws RemoteException {
            RecentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13145);
            }
        }

        @Override
        public void onCompletion() throws RemoteException {
            RecentFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13141);
            }
        }

    }

    /**
     * Paired with onPause, so the scroll-to-top and source-page broadcasts are handled only while
     * the page is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter pageFilter = new IntentFilter();
        pageFilter.addAction("action_radio_top");
        pageFilter.addAction("KG_RECENT_FROM_WHERE_PAGE");
        BroadcastHelper.registerReceiver(pageReceiver, pageFilter);

    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastHelper.unregisterReceiver(pageReceiver);
    }

    /**
     * Redraws rows from the current entries without querying again.
     */
    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新单元格的背景颜色
     * 
     * @param cellItem
     *            单元格
     * @param motionEvent
     *            滑动等事件
     */
    private void updateItemBackground(View cellItem, MotionEvent motionEvent) {
        // ACTION_MASK strips the pointer-index bits so the switch sees only the action code.
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                cellItem.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE: {
                cellItem.setBackgroundResource(android.R.color.white); // 默认白色
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Coordinates are relative to the row, so the finger has left it when x or y falls
                // outside 0..width or 0..height. For example, a 400-wide row with x = 420 goes
                // back to white.
                int x = (int) motionEvent.getX();
                int y = (int) motionEvent.getY();
                int width = cellItem.getWidth();
                int heigth = cellItem.getHeight();
                if (x < 0 || x > width || y < 0 || y > heigth) { // 已经滑出该Item
                    cellItem.setBackgroundResource(android.R.color.white); // 默认白色
                } else {
                    cellItem.setBackgroundResource(FmColorRes.fm_list_item_pressed_color);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * Keeps the label and check-all in step with the adapter. Check-all is set only when the
     * selected count equals the row count: 3 of 3 checks it, 2 of 3 clears it, and 0 of 0 also
     * checks it.
     */
    @Override
    public void onSelectionCountChanged(int count) {
        checkCountText.setText("已选" + count + "个");
        if (count != adapter.getCount()) {
            checkAllBox.setChecked(false);
        } else {
            checkAllBox.setChecked(true);
        }
    }

    /**
     * Tracks whether the footer popup is showing, so showSelectPopup does not show it twice and
     * hideSelectPopup only dismisses it when shown.
     */
    private boolean editMode = false;

    public void showSelectPopup() {
        if (!editMode) {
            // Anchored to the window's decor view at the bottom, spanning the full width.
            selectPopup.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM
                    | Gravity.FILL_HORIZONTAL, 0, 0);
        }
        editMode = true;
    }

    public void hideSelectPopup() {
        if (editMode) {
            selectPopup.dismiss();
        }
        editMode = false;
    }

    /**
     * Deletes the selected entries from the table and from the adapter, then broadcasts a reload.
     * If nothing is selected, only a tip is shown.
     */
    @Override
    public void onFooterClick(View v) {// 删除功能
        int count = adapter.getSelectedCount();
        if (count > 0) {
            // Entries are looked up by selected position first and removed afterwards by object,
            // because removing while iterating would shift later indexes. With positions 1 and 3
            // selected, removing index 1 first would make 3 point at what used to be index 4.
            Iterator<Integer> iterator = adapter.getSelectedPositions().iterator();
            ArrayList<RadioEntry> entries = adapter.getEntries();
            ArrayList<RadioEntry> tempEntries = new ArrayList<RadioEntry>();// 遍历一遍，删除数据源中的数据项，用list删除
            while (iterator.hasNext()) {
                RadioEntry entry = entries.get(iterator.next());
                // Each row is matched by its radio id in the key column and by the same type value
                // the query uses.
                String where = "key = ? and type = ? ";
                String[] selectionArgs = new String[] {
                        String.valueOf(entry.getRadioId()),
                        String.valueOf(2)
                };
                RadioListDao.getInstance().delete(where, selectionArgs);
                tempEntries.add(entry);// 数据删除后，逻辑也需要删除，防止数组越界
            }
            for (int i = 0; i < tempEntries.size(); i++) {
                entries.remove(tempEntries.get(i));
            }
            adapter.setSelectAll(false);
            adapter.notifyDataSetChanged();
            checkCountText.setText("已选" + 0 + "个");
            Toast.makeText(getActivity().getApplicationContext(), FmStringRes.fm_has_delete_chosed_radio_tip, Toast.LENGTH_SHORT)
                    .show();
            // This broadcast also reaches this fragment's own dataReceiver, which reloads the list
            // from the table.
            BroadcastHelper.sendBroadcast(new Intent("KG_ACTION_RECENT_DATA"));
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.DELETE_RECENT_RADIO));
            // When the last entry is gone, edit mode is closed and the page finishes after a 300
            // ms delay posted on a new Handler.
            if (entries.size() <= 0) {
                adapter.setSelectionMode(false);
                editButton.setVisibility(View.GONE);
                editHead.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                checkAllBox.setChecked(false);
                hideSelectPopup();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish(true);
                    }
                }, 300);
            }
        } else {
            Toast.makeText(getActivity().getApplicationContext(), FmStringRes.fm_no_radio_has_select_tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closing the footer popup by any means leaves edit mode through the cancel button's click
     * path. The cancel branch always shows the edit button, so it is hidden again here if no rows
     * are left.
     */
    @Override
    public void onDismiss() {
        editCancelButton.performClick();
        if(adapter.getCount()<1){
            editButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Only screenState 1 closes the popup, and editMode is reset with it.
        if (screenState == 1) {
            hideSelectPopup();
        }
    }

    /**
     * Called once, from onActivityCreated; the matching unregister is in onDestroy.
     */
    private void registerDataReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KG_ACTION_RECENT_DATA");
        BroadcastHelper.registerReceiver(dataReceiver, intentFilter);
    }

    /**
     * Only these two what codes are acted on; tapHandler returns at once for any other.
     */
    private static final int DOUBLE_TAP = 0;
    private static final int TAP_DELAY = 2;

    /**
     * Counts presses on the title bar since the last reset; tapHandler reads it against the count
     * carried in each message.
     */
    private int tapCount;

    /**
     * A DOUBLE_TAP message acts only if no press came after it was posted and the count is at
     * least 2; it then scrolls to the top and resets. With three quick presses, the message tagged
     * 2 finds tapCount 3 and returns, and the one tagged 3 scrolls. TAP_DELAY does nothing itself,
     * but afterwards a count of exactly 1 is reset, so a lone press is forgotten after one second.
     */
    private Handler tapHandler = new Handler() {// 单击，双击事件处理

        public void handleMessage(Message msg) {

            int currentCount = tapCount;
            int sentCount = msg.arg1;

            switch (msg.what) {

                case DOUBLE_TAP:
                    if (sentCount == currentCount) {// 双击
                        if (currentCount >= 2) {
                            // 双击操作
                            if (listView != null && listView.getCount() > 0) {
                                listView.setSelection(0);
                            }
                            resetTapCount();
                        }
                    } else {
                        // 操作过程被中断，不做处理
                        return;
                    }
                    break;
                case TAP_DELAY:// 延迟时间
                    break;
                default:
                    return;
            }
            if (currentCount == 1) {// 单击
                resetTapCount();
            }
        }
    };

    /**
     * Lets row backgrounds follow the finger, then returns the row's own onTouchEvent result so
     * normal click handling still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        public boolean onTouch(View cellItem, MotionEvent motionEvent) {
            updateItemBackground(cellItem, motionEvent);
            return cellItem.onTouchEvent(motionEvent);
        }

    };

    /**
     * Called from tapHandler after a handled double tap or an expired single tap.
     */
    protected void resetTapCount() {
        tapCount = 0;
    }
    
    @Override
    protected void onSkinAllChanged() {
        super.onSkinAllChanged();
    }
}

/*
 * Shows the user's collected and recently played radio entries in one list and keeps it current.
 * After the view exists, initAdapter builds the adapter, the section headers and the empty
 * placeholders, then queues loadRecentMessage. handleWorkerMessage queries both lists from
 * RadioListDao, tags each entry with a view type, and sends the lists as a map under
 * refreshMessage to dispatchMessage, which fills the adapter with the collect section first and
 * the recent section second. Data broadcasts queue a reload, while player callbacks, data-changed
 * broadcasts and onResume only redraw through refresh().
 */
package com.zaltatro.fm.mycenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.res.R;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.framework.component.base.BaseWorkerFragment;
import com.zaltatro.fm.main.FMMainFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFragment extends BaseWorkerFragment {

    /**
     * Worker message id that reloads both the recent and the collect lists from the database.
     */
    private final int loadRecentMessage = 2;
    /**
     * Message id that carries the loaded lists, as a map, back to dispatchMessage.
     */
    private final int refreshMessage = 3;
    private ListView listView;
    private MineFmAdapter adapter;
    private f imageLoader;
    private RemoteListener remoteListener;
    /**
     * These two headers and the two empty placeholders below are built once in initAdapter and
     * reused on every refresh, so the same instances go into the adapter each time.
     */
    private RadioEntry recentHeader;
    private RadioEntry collectHeader;
    private ArrayList<RadioEntry> radioEntries = new ArrayList<>();
    private RadioEntry emptyRecentEntry;
    private RadioEntry emptyCollectEntry;
    private FragmentActivity fragmentActivity;


    /**
     * Listens on the three actions registered in registerDataReceiver; it stays registered until
     * onDestroy.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("KG_ACTION_RECENT_DATA".equals(action)) {
                // Removing any pending load before sending a new one folds a burst of broadcasts
                // into a single database reload.
                workerHandler.removeMessages(loadRecentMessage);
                workerHandler.sendEmptyMessage(loadRecentMessage);
            }

            // A change to the collect data also triggers the shared load, which rebuilds both
            // sections.
            if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                workerHandler.removeMessages(loadRecentMessage);
                workerHandler.sendEmptyMessage(loadRecentMessage);
            }

            // Only redraws the list from the adapter's current data; nothing is read from the
            // database.
            if ("KG_ACTION_MINE_DATA".equals(action)) {
                refresh();
            }

        }
    };

    /**
     * 滑动监听
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Idle and touch scrolling call the same image loader method, and flinging calls a
            // different one.
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    imageLoader.e();
                    break;
                case SCROLL_STATE_TOUCH_SCROLL:
                    imageLoader.e();
                    break;
                case SCROLL_STATE_FLING:
                    imageLoader.d();
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    public MyFragment() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fm_fragment_my, container, false);

        fragmentActivity = getActivity();

        listView = (ListView) v.findViewById(R.id.fm_mine_all_list);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initAdapter needs listView, so this must run after onCreateView has set it.
        prepare();
        initAdapter();

        // The listener holds the fragment only weakly, so keeping it registered does not keep a
        // destroyed fragment in memory.
        remoteListener = new RemoteListener(this);
        AppStatistics.registerCallback(remoteListener);

        registerDataReceiver();
    }

    private void prepare() {

    }

    private void registerDataReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("KG_ACTION_RECENT_DATA");
        intentFilter.addAction("KG_ACTION_COLLECT_DATA");
        intentFilter.addAction("KG_ACTION_MINE_DATA");
        BroadcastHelper.registerReceiver(dataReceiver, intentFilter);
    }

    private void initAdapter() {
        // The image loader is shared by the adapter and the scroll listener, so it must exist
        // before either uses it.
        imageLoader = new f(getActivity(), "fm_radio_image");
        adapter = new MineFmAdapter(getActivity(), listView, imageLoader);
        listView.setOnScrollListener(scrollListener);
        listView.setAdapter(adapter);
        // Each row kind gets its own view type: header recent 1, header collect 2, recent items 4,
        // collect items 5, empty recent 6, empty collect 7.
        recentHeader = new RadioEntry();
        recentHeader.setViewType(1);

        collectHeader = new RadioEntry();
        collectHeader.setViewType(2);

        emptyRecentEntry = new RadioEntry();
        emptyRecentEntry.setViewType(6);

        emptyCollectEntry = new RadioEntry();
        emptyCollectEntry.setViewType(7);
        // Queues the first load; later loads come only from the data broadcasts.
        postEmptyMessage(loadRecentMessage);
    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case loadRecentMessage:

                Map<String, List<RadioEntry>> radioMap = new HashMap<>();

                /** 获取最近收听列表 */
                List<RadioEntry> recentList;
                // Recent entries are the rows with type 2, ordered by add_time descending, so the
                // newest is first.
                final String columnSelectionClause = "type = ?  ";
                String[] selectionArgs = new String[]{String.valueOf(2)};
                String sortOrder = String.format("%s desc ", "add_time");
                recentList = RadioListDao.getInstance().query(columnSelectionClause, selectionArgs, sortOrder);

                /** 获取收藏列表*/
                List<RadioEntry> collectList;
                String columnSelection = "type = ?  ";
                // Collect entries are the rows with type 1, using the same newest-first order.
                String[] collectSelectionArgs = new String[]{String.valueOf(1)};
                String sort = String.format("%s desc ", "add_time");
                collectList = RadioListDao.getInstance().query(columnSelection, collectSelectionArgs, sort);

                /** mine 所有数据*/

                Message message = new Message();

                //给最近收听model设置ViewType
                for (int i = 0; i < recentList.size(); i++) {
                    // Overwrites the view type on every loaded entry, so the adapter can tell
                    // recent rows (4) from collect rows (5).
                    recentList.get(i).setViewType(4);
                }

                radioMap.put("mine_recent", recentList);

                for (int i = 0; i < collectList.size(); i++) {
                    collectList.get(i).setViewType(5);
                }

                radioMap.put("mine_collect", collectList);

                message.what = refreshMessage;
                message.obj = radioMap;
                // The result is sent only after this call returns, so the list is not filled
                // before the main fragment has first started.
                FMMainFragment.instance.waitForFragmentFirstStart();
                sendMessage(message);
                break;
        }
    }

    @Override
    protected void dispatchMessage(Message msg) {

        switch (msg.what) {
            case refreshMessage:
                // The worker always stores both lists under "mine_recent" and "mine_collect", so
                // the two lookups below are non-null for maps built by handleWorkerMessage.
                if (msg != null && msg.obj instanceof Map) {

                    HashMap<String, List<RadioEntry>> radioMap = (HashMap<String, List<RadioEntry>>) msg.obj;
                    List<RadioEntry> recentList = radioMap.get("mine_recent");
                    List<RadioEntry> collectList = radioMap.get("mine_collect");

                    /** 收藏部分 **/
                    adapter.addItem(collectHeader);
                    // An empty section clears the adapter's existing data for that section and
                    // shows its placeholder row in place of items, so the header is never left
                    // with no rows under it.
                    if (collectList.size() == 0) {
                        adapter.clearCollectData();
                        adapter.addItem(emptyCollectEntry);

                    } else {
                        // Section id 2 goes with the collect list here and 1 with the recent list
                        // below, so keep these ids in step with the adapter.
                        adapter.addItems((ArrayList<RadioEntry>) collectList, 2);
                    }

                    /** 最近收听部分 **/
                    adapter.addItem(recentHeader);
                    if (recentList.size() == 0) {
                        adapter.clearRecentData();
                        adapter.addItem(emptyRecentEntry);
                    } else {
                        adapter.addItems((ArrayList<RadioEntry>) recentList, 1);
                    }
                }

                // Runs even when obj is not a map: it collapses any expanded row, then applies the
                // items queued by addItem and addItems.
                adapter.setExpandedPosition(-1);
                adapter.applyPending();

                break;
            // Play, completion, pause and error events from RemoteListener all end here and only
            // redraw the list.
            case 13140:
            case 13141:
            case 13144:
            case 13145:
                refresh();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 刷新数据
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppStatistics.unregisterCallback(remoteListener);
        // adapter and imageLoader are created only in onActivityCreated, so they can still be null
        // if the fragment is destroyed before then.
        if (adapter != null) {
            adapter.clearAllData();
        }
        if (dataReceiver != null) {
            BroadcastHelper.unregisterReceiver(dataReceiver);
        }
        if (imageLoader != null) {
            imageLoader.c();
            imageLoader.f();
        }
    }

    /**
     * Resets the adapter's state and redraws it with its current items; before initAdapter has
     * run, it does nothing.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.resetState();
            adapter.notifyDataSetChanged();
        }
    }

    public void scrollToTop() {
        // Jumps straight to the first row; it is skipped if the view was never created.
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment; player events reach the fragment
     * as message ids through sendEmptyMessage.
     */
    private static class RemoteListener extends RemoteCallbackStub {

        private WeakReference<MyFragment> fragmentRef;

        public RemoteListener(MyFragment fragment) {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            fragmentRef = new WeakReference<MyFragment>(fragment);
        }

        @Override
        public void onBuffering() throws RemoteException {

        }

        @Override
        public void onBufferingEnd() throws RemoteException {

        }

        @Override
        public void onPlay() throws RemoteException {
            // Once the fragment has been collected, get() returns null and the event is dropped;
            // each callback below follows the same pattern.
            MyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13140);
            }
        }

        @Override
        public void onPause() throws RemoteException {
            MyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13144);
            }
        }

        @Override
        public void onError(int listId, int position) throws RemoteException {
            MyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13145);
            }
        }

        @Override
        public void onCompletion() throws RemoteException {
            MyFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13141);
            }
        }
    }
}

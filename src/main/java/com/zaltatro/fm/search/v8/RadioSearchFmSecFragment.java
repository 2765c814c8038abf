/*
 * Shows the radio channels found for a search key stored in preferences, and fills in each
 * channel's current song name. A message to workerHandler reads the key and runs
 * RadioSearchRequester. The entries then come back through handler, which fills
 * NearChannelAdapter, shows the list and starts batched song lookups. The keys are split into
 * groups of at most 40, and each finished group advances pageIndex and queues the next one until
 * pageCount is reached. A scroll coming to rest, a song-info broadcast and playback callbacks
 * trigger further lookups or redraws, and load outcomes go out as a broadcast carrying -1, 1 or 2.
 */
package com.zaltatro.fm.search.v8;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.zaltatro.common.base.ResultCountEvent;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.PrefsUtil;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.data.SongListLoader;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.nearpage.NearChannelAdapter;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Search and song-lookup work is posted to workerHandler and handled in handleWorkerMessage. View
 * updates are posted to handler and handled in dispatchMessage.
 */
public class RadioSearchFmSecFragment extends FmBaseWorkerFragment implements
        View.OnClickListener {
    private View rootView;
    private String locationKey;
    private ListView listView;
    private NearChannelAdapter adapter;
    private View contentLayout;
    private View noRadioLayout;
    private View refreshLayout;
    private View loadingLayout;
    private Button refreshButton;
    private BroadcastReceiver topReceiver;
    /**
     * Read before the visible-row lookup posts a redraw. When it is true, the song names are still
     * written into the entries, but the list is not notified.
     */
    private Boolean suppressRefresh = false;
    private FragmentStateCallback stateCallback;
    /**
     * Compared with msg.arg1 in dispatchMessage, and set back to 0 by resetState. Failure messages
     * act only when this is 1 or above and matches the request.
     */
    private int currentRequest = 0;
    /**
     * Most channel keys sent in one song lookup; buildKeyBatches uses it to size the batches.
     */
    private final static int PAGE_SIZE = 40;
    private ArrayList<RadioEntry> categoryList;
    private int categoryIndex;
    /**
     * Batch state for song lookups: pageKeys holds one "*"-joined key string per batch, pageIndex
     * is the next batch to fetch and pageCount is the number of batches. buildKeyBatches rebuilds
     * all three.
     */
    private ArrayList<String> pageKeys;
    private int pageIndex;
    private int pageCount;
    private int totalCount;
    private String searchKey;
    private f imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Requires fragment arguments: with none, bundle is null and the next line throws.
        Bundle bundle = getArguments();
        categoryList = bundle.getParcelableArrayList("fm_near_category_list");
        categoryIndex = bundle.getInt("fm_near_category_index");
        rootView = inflater.inflate(FmLayoutRes.fm_fragment_category,
                container, false);
        contentLayout = rootView.findViewById(FmIdRes.fm_location_content);
        listView = (ListView) rootView.findViewById(FmIdRes.fm_location_listview);

        loadingLayout = rootView.findViewById(FmIdRes.fm_location_loading_layout);
        refreshLayout = rootView.findViewById(FmIdRes.fm_location_refresh_layout);
        refreshButton = (Button) rootView.findViewById(FmIdRes.btn_refresh);
        noRadioLayout = rootView.findViewById(FmIdRes.fm_location_no_radio_layout);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // topReceiver is built in onActivityCreated, which the lifecycle runs before the first
        // onResume. Registration here pairs with the unregister in onPause, so the top action is
        // heard only while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_radio_top");
        BroadcastHelper.registerReceiver(topReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastHelper.unregisterReceiver(topReceiver);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClickListeners();
        locationKey = SystemUtils.getCityName(this.getActivity());
        imageLoader = new f(getActivity(), "fm_radio_image");
        adapter = new NearChannelAdapter(this, listView, imageLoader, 3);
        adapter.setSearchMode(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        // Scroll state drives image loading and the delayed refresh of visible song names.
        listView.setOnScrollListener(scrollListener);
        // A recreated view runs this again: the earlier callback and receiver are released first.
        AppStatistics.unregisterCallback(stateCallback);
        stateCallback = new FragmentStateCallback(this);
        AppStatistics.registerCallback(stateCallback);
        // Must follow the adapter setup above, because loadRadioList clears the adapter and the
        // search result is later added to it.
        loadRadioList();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.kugou.fm.msg.refresh.song.info");
        intentFilter.addAction("KG_ACTION_COLLECT_DATA");
        BroadcastHelper.unregisterReceiver(collectReceiver);
        BroadcastHelper.registerReceiver(collectReceiver, intentFilter);
        // Moves the list back to the first row when the top action arrives.
        topReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals("action_radio_top")) {
                    listView.setSelection(0);
                }
            }
        };
    };

    private void bindClickListeners() {
        refreshButton.setOnClickListener(this);
        noRadioLayout.setOnClickListener(this);
    }

    /**
     * Empties the list, then either queues the search on the worker or, with no network,
     * broadcasts -1 at once. Removing any pending 66 first means repeated taps run only one
     * search.
     */
    private void loadRadioList() {
        adapter.clear();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            workerHandler.removeMessages(66);
            workerHandler.sendEmptyMessage(66);
        } else {
            sendLoadStatus(-1);
        }
    }

    @Override
    protected void onSkinAllChanged() {
        super.onSkinAllChanged();
    }

    /**
     * Handles messages posted to handler. 68 is a loaded search result, 70 redraws after a
     * visible-row lookup, and 13140, 13141, 13144 and 13145 come from playback callbacks and also
     * just redraw. 73 shows the refresh layout, and 81 ends one song batch.
     */
    @Override
    protected void dispatchMessage(Message msg) {
        // Snapshot of the request in flight, so a failure is acted on only when msg.arg1 names
        // this request.
        int requestId = currentRequest;
        int arg = msg.arg1;
        switch (msg.what) {
        // request failed
        case 0:
            if (arg == requestId) {
                if (requestId == 1) {
                    resetState();
                } else if (requestId >= 2) {
                    // For a later request, the list returns to the top before the state is reset;
                    // the count check keeps an empty list from being scrolled.
                    if (listView != null && listView.getCount() > 0) {
                        listView.setSelection(0);
                    }
                    resetState();
                }
            }
            break;
        case 2:
            if (requestId == 1) {
                resetState();
            }
            break;
        // search result loaded
        case 68:
            // msg.obj is result.programs, set by case 66 in handleWorkerMessage.
            ArrayList<RadioEntry> entryList = (ArrayList<RadioEntry>) msg.obj;
            if (entryList != null) {
                // A non-empty list is shown, the lookup chain starts with 80, and 1 is broadcast.
                // An empty list broadcasts 2 and a null one -1; both leave whichever layout was
                // visible.
                if (entryList.size() > 0) {
                    adapter.addEntries(entryList);
                    adapter.notifyDataSetChanged();
                    showContent();
                    workerHandler.sendEmptyMessage(80);
                    sendLoadStatus(1);
                } else {
                    sendLoadStatus(2);
                }
            } else {
                sendLoadStatus(-1);
            }
            break;
        case 70:
            adapter.notifyDataSetChanged();
            break;
        case 13140:
            refreshAdapter();
            break;
        case 13141:
            refreshAdapter();
            break;
        case 73:
            showRefreshLayout();
            break;
        case 13144:
            refreshAdapter();
            break;
        case 13145:
            refreshAdapter();
            break;
        // one batch of song info loaded, go on with the next one
        case 81:
            adapter.notifyDataSetChanged();
            // pageIndex moves on even after a failed batch, because case 69 sends 81 from its
            // catch too, so one bad batch does not stall the rest. Case 69 stops once pageIndex
            // reaches pageCount.
            pageIndex++;
            workerHandler
                    .sendEmptyMessage(69);
            break;
        }
    }

    protected void resetState() {
        currentRequest = 0;
    }

    /**
     * Runs the network and lookup work. 66 searches, 80 builds the key batches, 69 fetches one
     * batch and 71 refreshes the visible rows. Results reach the views only through messages to
     * handler.
     */
    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
        // run the search request
        case 66:
            // Obtained before the search so it can carry the programs list as obj.
            Message successMessage = handler
                    .obtainMessage(68);
            RadioSearchRequester requester = new RadioSearchRequester(
                    getActivity());
            // Read each time the message runs, so a reload picks up a key saved since the last
            // search.
            searchKey = PrefsUtil.getString(getActivity(), "radio_search_key", "");
            RadioSearchRequester.SearchResult result = requester.search(searchKey);
            // search returns null only when the request threw; status 1 is the success value
            // parseSearchResult also checks.
            if (result != null && result.status == 1) {
                ArrayList<RadioEntry> programs = result.programs;
                successMessage.obj = programs;
                // Drops an undelivered earlier result so only the newest list reaches
                // dispatchMessage.
                handler.removeMessages(68);
                handler.sendMessage(successMessage);
                // Posts the program count on EventBus, even when the count is zero.
                EventBus.getDefault().post(new ResultCountEvent(1, programs.size()));
            } else {
                sendLoadStatus(-1);
            }
            break;

        // load song info for the current batch of keys
        case 69:
            try {
                ArrayList<RadioEntry> entryList = adapter.getEntries();
                // Ends the chain once every batch is done or the list is empty. No 81 is sent
                // then, so no further 69 follows.
                if (pageIndex < pageCount && pageKeys != null
                        && entryList != null && entryList.size() > 0) {
                    String keys = pageKeys.get(pageIndex);
                    if (!TextUtils.isEmpty(keys)) {
                        // The returned map is keyed by radio id and looked up with each entry's
                        // getRadioId.
                        HashMap<Long, SongEntry> songMap = SongListLoader
                                .getInstance().fetchSongs(keys);
                        int i = 0;
                        int count = entryList.size();
                        if (count > 0) {
                            RadioEntry entry = null;
                            SongEntry song = null;
                            // Every entry in the list is matched, not only this batch's. Entries
                            // with no song in the map keep their previous name.
                            for (i = 0; i < count; i++) {
                                entry = entryList.get(i);
                                song = songMap.get(entry.getRadioId());
    
                                if (song != null) {
                                    entry.setSongName(song.getSongName());
                                }
                            }
                            // Sent when this batch was fetched, or failed below. An empty key
                            // string ends the chain silently.
                            handler.sendEmptyMessage(81);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure during the fetch or update, including a null map, still sends 81 so
                // the chain moves to the next batch.
                handler.sendEmptyMessage(81);
            }
            break;
        // refresh song info of the visible items
        case 71:
            try {
                if (listView != null && adapter != null) {
                    int firstVisiblePosition = listView.getFirstVisiblePosition();
                    int lastVisiblePosition = listView.getLastVisiblePosition();
                    ArrayList<RadioEntry> entryList = adapter.getEntries();
                    if (entryList != null && entryList.size() > 0) {
                        // Joins the ids of the rows currently on screen. For example, rows 3 to 5
                        // give "id3*id4*id5" once the trailing "*" is dropped.
                        StringBuffer idsBuffer = new StringBuffer();
                        RadioEntry visibleEntry = null;
                        for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {
                            visibleEntry = entryList.get(i);
                            idsBuffer.append(visibleEntry.getRadioId()).append("*");
                        }
                        // With no rows visible, last is below first, the buffer stays empty and
                        // deleteCharAt throws. The catch below ends the refresh without a redraw.
                        idsBuffer.deleteCharAt(idsBuffer.length() - 1);
                        String keys = idsBuffer.toString();
                        if (!TextUtils.isEmpty(keys)) {
                            HashMap<Long, SongEntry> songMap = SongListLoader.getInstance()
                                    .fetchSongs(keys);
    
                            int i = 0;
                            int count = entryList.size();
                            if (count > 0) {
                                RadioEntry entry = null;
                                SongEntry song = null;
                                for (i = 0; i < count; i++) {
                                    entry = entryList.get(i);
                                    song = songMap.get(entry.getRadioId());
    
                                    if (song != null) {
                                        entry.setSongName(song.getSongName());
                                    }
                                }
                                if (!suppressRefresh) {
                                    handler.sendEmptyMessage(70);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            break;
        // split the channel keys into batches
        case 80:
            // Starts the chain only when at least one batch exists. buildKeyBatches resets
            // pageIndex, so the first 69 fetches pageKeys.get(0).
            ArrayList<RadioEntry> entryList = adapter.getEntries();
            if (entryList != null && entryList.size() > 0) {
                pageKeys = buildKeyBatches(entryList);
                if (pageKeys.size() > 0) {
                    this.workerHandler
                            .sendEmptyMessage(69);
                }
            }
            break;
        }
    }

    /**
     * Joins channel keys with "*" into strings of at most PAGE_SIZE keys and sets pageCount. With
     * 85 entries you get two full batches plus one of 5, so pageCount is 3. pageIndex starts
     * again at the first batch.
     */
    private ArrayList<String> buildKeyBatches(ArrayList<RadioEntry> entryList) {
        try {
            pageKeys = new ArrayList<String>();
            pageIndex = 0;
            totalCount = entryList.size();
            RadioEntry entry = null;
            int pageSize = PAGE_SIZE;
            // count is the number of full batches; the remainder, if any, becomes one shorter
            // batch after the loop.
            int count = totalCount / pageSize;
            for (int i = 0; i < count; i++) {
                StringBuffer keyBuffer = new StringBuffer();
                int listIndex = 0;
                for (int j = 0; j < pageSize; j++) {
                    // With a page size of 40, batch 1 covers entries 40 to 79.
                    listIndex = i * pageSize + j;
                    entry = entryList.get(listIndex);
                    long songKey = entry.getRadioId();
                    keyBuffer.append(String.valueOf(songKey)).append("*");
                }
                // Drops the trailing "*" so the keys are separated, not terminated.
                keyBuffer.deleteCharAt(keyBuffer.length() - 1);
                pageKeys.add(keyBuffer.toString());
            }
            int size = totalCount % pageSize;
            if (size > 0) {
                StringBuffer keyBuffer = new StringBuffer();
                int listIndex = 0;
                for (int i = 0; i < size; i++) {
                    // The remainder starts right after the last full batch. For example, with 85
                    // entries and count 2, i runs over entries 80 to 84.
                    listIndex = count * pageSize + i;
                    entry = entryList.get(listIndex);
                    long songKey = entry.getRadioId();
                    keyBuffer.append(String.valueOf(songKey)).append("*");
                }
                keyBuffer.deleteCharAt(keyBuffer.length() - 1);
                pageKeys.add(keyBuffer.toString());
                pageCount = count + 1;
            } else {
                pageCount = count;
            }
        } catch (Exception e) {
        }
        return pageKeys;
    }

    /**
     * The queue handed to the player is a copy of the adapter's original entries. The start index
     * is where the tapped channel's radio id sits in that list, and the raw position is used if no
     * id matches.
     */
    private void playRadio(int position, NearChannelAdapter clickedAdapter) {
        RadioEntry entry = clickedAdapter.getEntry(position);
        ArrayList<RadioEntry> entries = new ArrayList<RadioEntry>();
        entries.addAll(adapter.getOriginalEntries());
        int newPosition = position;
        for (int i = 0; i < entries.size(); i++) {
            if (entry.getRadioId() == entries.get(i).getRadioId()) {
                newPosition = i;
                break;
            }
        }
        // With nothing playing or buffering, a start-play event is logged. Otherwise a
        // click-playing event is logged only when the tapped channel is the one already playing.
        if (!AppStatistics.isPlaying() && !AppStatistics.isBuffering()) {
            ServiceHelper.sendStatistics(new StatEvent(getActivity(),
                    StatisticsKey.SEARCH_RADIO_START_PLAY));
        } else {
            RadioEntry playEntry = entries.get(newPosition);
            if (playEntry.getRadioId() == AppStatistics.getCurrentRadioId()) {
                ServiceHelper.sendStatistics(new StatEvent(getActivity(),
                        StatisticsKey.SEARCH_RADIO_CLICK_PLAYING));
            }

        }
        RadioListManager.getInstance()
                .playRadio(getActivity(), entries, newPosition);
    }

    /**
     * Taps made with no network only show a tip; other taps start playback and report a KPI event
     * with code 7.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> view, View v, int position, long id) {
            /*无网提示*/
            if (!NetworkUtils.isNetworkAvailable()) {
                NetworkUtils.showNetworkTip(1010);
                return;
            }
            playRadio(position, adapter);
            //---------------------KPI统计-------------------------
            KpiStatistics.getInstance(getActivity()).reportKpi(
                    7,
                    0L, 0L, 0, 0);
        }
    };

    /**
     * The refresh button and the no-result layout both show loading, then check again after 100
     * ms. The reload runs when there is no network, in which case loadRadioList broadcasts -1, or
     * when EnvironmentManager reports online. A connected device that is not online gets the
     * offline tip and the refresh layout instead.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == FmIdRes.btn_refresh
                || id == FmIdRes.fm_location_no_radio_layout) {
            showLoading();
            // Posted on the clicked view, so the check runs on the UI thread after the loading
            // layout has been drawn.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getActivity())
                            || com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                        loadRadioList();
                    } else {
                        ViewUtils.showOfflineTip(getActivity());
                        showRefreshLayout();
                    }
                }

            }, 100);
        } else if (id == FmIdRes.fm_common_title_back_image) {
            finish(true);
        } else if (id == FmIdRes.fm_common_title_menu) {
            showMenu(true);
        }

    }

    /**
     * Each show method leaves exactly one of the four layouts visible.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showRefreshLayout() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
        // The refresh layout also counts as a failed load for whoever listens to the status
        // broadcast.
        sendLoadStatus(-1);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    /**
     * Uses the same string as the action and the extra key. -1 is sent for no network or a failed
     * search, 1 after results are shown, and 2 for an empty result. Both handler and worker code
     * call it.
     */
    private void sendLoadStatus(int state) {
        Intent intent = new Intent("kg_action_radio_search_fm_load_status");
        intent.putExtra("kg_action_radio_search_fm_load_status", state);
        BroadcastHelper.sendBroadcast(intent);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Releases the adapter, the playback callback, the collect receiver and the image loader.
     * topReceiver needs nothing here, because onPause has already unregistered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.recycle();
        }
        AppStatistics.unregisterCallback(stateCallback);
        if (collectReceiver != null) {
            try {
                BroadcastHelper.unregisterReceiver(collectReceiver);
            } catch (Exception e) {
            }
        }
        if (imageLoader != null) {
            imageLoader.c();
            imageLoader.f();
        }
    }

    /**
     * A touch scroll cancels a pending visible-row refresh. Coming to rest schedules one 2000 ms
     * later when the network is up, so only rows the user stops on are looked up.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case SCROLL_STATE_TOUCH_SCROLL:
                workerHandler
                        .removeCallbacks(RadioSearchFmSecFragment.this.delayedRefresh);
                imageLoader.e();
                break;
            case SCROLL_STATE_IDLE:
                if (NetworkUtils.isNetworkAvailable(getActivity())) {
                    workerHandler.postDelayed(
                            RadioSearchFmSecFragment.this.delayedRefresh, 2000);
                }
                // 再加载图片
                imageLoader.e();
                break;
            case SCROLL_STATE_FLING:
                imageLoader.d();
                break;
            }
        }

        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }
    };

    /**
     * Replaces any queued 71 with a single one, so several triggers in a row collapse into one
     * refresh.
     */
    private Runnable delayedRefresh = new Runnable() {

        @Override
        public void run() {
            workerHandler
                    .removeMessages(71);
            workerHandler
                    .sendEmptyMessage(71);
        }

    };

    /**
     * Song-info broadcasts queue a visible-row refresh the same way delayedRefresh does. Collect
     * broadcasts pass the collect flag and the source page to the adapter, defaulting to false and
     * 0.
     */
    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.kugou.fm.msg.refresh.song.info".equals(action)) {
                workerHandler
                        .removeMessages(71);
                workerHandler
                        .sendEmptyMessage(71);
            } else if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                if (adapter != null) {
                    adapter.setFavourite(
                            intent.getBooleanExtra("collect",
                                    false),
                            intent.getIntExtra(
                                    "KG_COLLECT_FROM_WHERE_PAGE", 0));
                }
            }
        }
    };

    /**
     * Turns playback events into messages that dispatchMessage answers with a list redraw. The
     * weak reference lets the fragment be collected even while AppStatistics still holds this
     * callback; after that, events are dropped.
     */
    private static class FragmentStateCallback extends RemoteCallbackStub {
        private WeakReference<RadioSearchFmSecFragment> fragmentRef;

        public FragmentStateCallback(RadioSearchFmSecFragment fragment) {
            this.fragmentRef = new WeakReference<RadioSearchFmSecFragment>(
                    fragment);
        }

        /**
         * Buffering changes do not alter the list, so they send nothing.
         */
        @Override
        public void onBuffering() throws RemoteException {
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
        }

        @Override
        public void onPlay() throws RemoteException {
            RadioSearchFmSecFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13140);
            }
        }

        @Override
        public void onPause() throws RemoteException {
            RadioSearchFmSecFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13144);
            }
        }

        @Override
        public void onError(int what, int extra) throws RemoteException {
            RadioSearchFmSecFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13145);
            }
        }

        @Override
        public void onCompletion() throws RemoteException {
            RadioSearchFmSecFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13141);
            }
        }
    }
}

/*
 * Shows a paged list of radio stations for the user's province category and fills in each
 * station's current song name. Work is split across two message handlers: handleWorkerMessage does
 * the network loading for messages sent to workerHandler, and dispatchMessage applies the results
 * to the views for messages sent to handler. A full list comes from loadData (codes 51 or 52). The
 * paged path runs 40, then 34, with each page arriving as 36; scrolling to the bottom requests the
 * next page. Playback callbacks and broadcasts also post messages or trigger reloads, so all view
 * changes go through the same handler.
 */
package com.zaltatro.fm.allpage;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.res.R;
import com.zaltatro.common.apm.ApmDataEnum;
import com.zaltatro.common.apm.ApmReporter;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.settings.AppSettings;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.data.ProgramListLoader;
import com.zaltatro.fm.data.RadioListFetcher;
import com.zaltatro.fm.data.RadioResult;
import com.zaltatro.fm.data.RadioSearchFetcher;
import com.zaltatro.fm.data.SongListLoader;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.nearpage.NearChannelAdapter;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.search.SearchDialog;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.main.FMMainFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The list holds headerView at position 0 and bottomLoadingView as its last row, so list positions
 * and adapter indexes differ by one throughout this class.
 */
public class FmAllFragment extends FmBaseWorkerFragment implements View.OnClickListener {
    private View rootView;
    private View searchView;
    private View loadingLayout;
    private View refreshLayout;
    private View noRadioLayout;
    private Button refreshButton;
    private ListView listView;
    private View searchRadioView;
    private TextView searchRadioText;
    private NearChannelAdapter adapter;
    private f imageLoader;

    private String cityName;
    private SearchDialog searchDialog;
    private View bottomLoadingView;
    private LinearLayout headerView;
    private View bottomShowView;
    /**
     * Index into pageKeys of the next page to request. It is advanced only by dispatchMessage case
     * 36 after a non-empty page.
     */
    private int pageIndex;
    /**
     * Number of pages, set only by splitIntoPages. It stays at its default 0 when only the 51/52
     * load has run.
     */
    private int pageCount;
    /**
     * Count of channel ids in the last array passed to splitIntoPages.
     */
    private int totalCount;
    private PlaybackCallback playbackCallback;
    /**
     * Each element joins up to 30 channel ids with "*". The string is sent as one search query and
     * later reused as a song lookup key.
     */
    private ArrayList<String> pageKeys;
    /**
     * The page string most recently requested in worker case 34. Worker case 37 uses it to look up
     * songs for that page.
     */
    private String currentKeys;
    private ImageView headerIcon;
    /**
     * Mirrors the visibility of bottomShowView, so the footer is only shown or hidden when its
     * state actually changes.
     */
    private Boolean footerShown = true;
    private TextView categoryTitle;
    private TextView locationText;
    /**
     * True from a touch scroll until the list goes idle. Worker case 39 reads it to skip redrawing
     * while the user is still scrolling.
     */
    private Boolean isScrolling = false;
    /**
     * Adapter position of the last row, footer included. onScroll updates it and
     * onScrollStateChanged compares against it.
     */
    private int lastVisibleIndex;
    /**
     * Read once in onActivityCreated. When true, the worker loads skip every ApmReporter call.
     */
    private boolean statsDisabled;
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position >= 1) { //需要减去头部view
                // Any KPI reporting failure is printed and swallowed, so it never stops the click
                // that already started playback.
                FmAllFragment.this.playRadioAt(position - 1, FmAllFragment.this.adapter);

                try {
                    KpiStatistics.getInstance(FmAllFragment.this.getActivity()).reportKpi(7,
                            0L, 0L, 0, 0);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

    };
    /**
     * Controls paging and the delayed song lookup. Idle means the list has settled, so a lookup is
     * scheduled and, at the bottom, the next page is requested. A touch scroll cancels the pending
     * lookup.
     */
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // totalItemCount counts the header and footer. With 30 stations it is 32, so
            // lastVisibleIndex is 31, the footer row.
            lastVisibleIndex = totalItemCount - 1;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    isScrolling = false;

                    // The song lookup runs 2 seconds after the list settles. A new touch scroll
                    // removes it, so fast repeated scrolls trigger no lookups.
                    Boolean netWorkState = NetworkUtils.isNetworkAvailable(getActivity());
                    if (netWorkState) {
                        workerHandler.postDelayed(delayedLoadTask, 2000);
                    }
                    // True only when the bottom row is visible, i.e. the user has reached the end
                    // of the loaded rows.
                    if (view.getLastVisiblePosition() == lastVisibleIndex) {

                        if (netWorkState == false) {
                            if (footerShown) {
                                handler.sendEmptyMessage(50);
                            }
                        } else {
                            // With a network but the environment offline, the footer is hidden and
                            // a tip is shown. The break exits before the second e() call below.
                            if (!com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                                if (footerShown) {
                                    bottomShowView.setVisibility(View.GONE);
                                    footerShown = false;
                                }

                                ViewUtils.showOfflineTip(getActivity());
                                imageLoader.e();
                                break;
                            } else {
                                if (!footerShown) {
                                    bottomShowView.setVisibility(View.VISIBLE);
                                    footerShown = true;
                                }
                                // Worker case 34 loads the page at pageIndex. If the previous page
                                // is still in flight, this can request the same pageIndex again.
                                workerHandler.sendEmptyMessage(34);
                            }
                        }
                    }
                    imageLoader.e();
                    break;
                // Removing delayedLoadTask here is what keeps the song lookup from running
                // mid-scroll.
                case SCROLL_STATE_TOUCH_SCROLL:
                    isScrolling = true;
                    workerHandler.removeCallbacks(delayedLoadTask);
                    imageLoader.e();
                    break;
                // isScrolling is not changed on a fling; it keeps the true set by the touch scroll
                // that started it.
                case SCROLL_STATE_FLING:
                    imageLoader.d();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Looks up the Category for the saved province name, using the fallback name when none is
     * saved. If the name is not in the database, it builds an unsaved Category: the special name
     * maps to categoryId 3, and anything else to the fallback title with id 7. Each call reads the
     * prefs and the database again.
     */
    public Category getCategory() {
        String cityname = MessagePrefs.getPrefs().getUserProvince();
        if (TextUtils.isEmpty(cityname)) {
            cityname = "北京";
        }
        Category category = CategoryDao.getInstance().findByName(cityname);
        if (category == null) {
            // The special name gets the shorter title set here. The header click handler below
            // maps that title back to this name.
            if (cityname.equals("国家台")) {
                category = new Category();
                category.setTitle("国家");
                category.setCategoryId(3);
            } else {
                category = new Category();
                category.setTitle("北京");
                category.setCategoryId(7);
            }

        }
        return category;
    }

    /**
     * Removing before sending collapses repeated triggers into a single pending lookup in worker
     * case 39.
     */
    private final Runnable delayedLoadTask = new Runnable() {

        @Override
        public void run() {
            workerHandler.removeMessages(39);
            workerHandler.sendEmptyMessage(39);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fm_district_fragment, container,
                false);
        // The search, footer and header layouts are inflated without a parent so they can be
        // attached to the list as header and footer later.
        searchView = inflater.inflate(R.layout.fm_near_search_view, null,
                false);
        bottomLoadingView = inflater.inflate(
                R.layout.fm_all_bottow_view_loading, null, false);
        headerView = (LinearLayout) inflater.inflate(R.layout.fm_district_header, null,
                false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) rootView.findViewById(R.id.fm_near_listview);
        loadingLayout = rootView.findViewById(R.id.fm_near_loading_layout);
        refreshLayout = rootView.findViewById(R.id.fm_near_refresh_layout);
        refreshButton = (Button) rootView.findViewById(R.id.btn_refresh);
        noRadioLayout = rootView.findViewById(R.id.fm_near_no_radio_layout);
        searchRadioView = searchView.findViewById(R.id.fm_near_search_radio);
        searchRadioText = (TextView) searchView
                .findViewById(R.id.fm_search_radio_text);

        bottomShowView = bottomLoadingView
                .findViewById(R.id.fm_all_bottow_view_show);

        categoryTitle = (TextView) headerView
                .findViewById(R.id.fm_near_category_header_title);

        locationText = (TextView) headerView.findViewById(R.id.fm_near_header_location);
        headerIcon = (ImageView) headerView.findViewById(R.id.header_title_icon);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.bindClickListeners(); // 点击事件接口
        this.cityName = SystemUtils.getCityName(getActivity());

        imageLoader = new f(getActivity(), "fm_radio_image");

        // The adapter is created here, after the views exist, because it takes the ListView and
        // the loader object.
        adapter = new NearChannelAdapter(this, listView, imageLoader, 2);
        searchView.setVisibility(View.INVISIBLE);
        // The header and footer are added before setAdapter, as older ListView versions require.
        // This also puts the header at position 0, which the click and lookup code offset for.
        this.listView.addHeaderView(headerView);
        this.listView.addFooterView(bottomLoadingView);
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setOnScrollListener(scrollListener);
        // PlaybackCallback holds only a weak reference. It is unregistered in onDestroy.
        this.playbackCallback = new PlaybackCallback(this);
        AppStatistics.registerCallback(playbackCallback);

        locationText.setText(getCategory().getTitle());
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                    ViewUtils.showOfflineTip(getActivity());
                } else {
                    Bundle bundle = new Bundle();
                    // Reverses the mapping in getCategory: the short title shown for the national
                    // category is passed back as the name getCategory searches for.
                    if (locationText.getText().toString().equals("国家")) {
                        bundle.putString("fm_location_name", "国家台");
                    } else {
                        bundle.putString("fm_location_name", locationText.getText().toString());
                    }
                    bundle.putBoolean("fm_location_select", true);
                    startFragment(FmProvinceFragment.class, bundle);
                    ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_ALL_CLICK_LOCATION));
                }
            }
        });


        // The loading layout stays up until dispatchMessage shows the list, the refresh layout or
        // the no-radio layout.
        showLoading();
        loadData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.kugou.fm.locatinchange");
        intentFilter.addAction("KG_ACTION_COLLECT_DATA");
        // Receives favourite changes and location changes for the whole life of the fragment,
        // until onDestroy unregisters it.
        BroadcastHelper.registerReceiver(collectReceiver, intentFilter);

        // Only created here. It is registered in onResume and unregistered in onPause, so it is
        // active only while the fragment is resumed.
        topReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("action_radio_top")) {
                    listView.setSelection(0);
                }

            }
        };

        statsDisabled = AppSettings.getInstance().isStatisticsDisabled();
    }

    private void bindClickListeners() {
        refreshButton.setOnClickListener(this);
        noRadioLayout.setOnClickListener(this);
        searchRadioView.setOnClickListener(this);
        searchRadioText.setText("可搜索全部电台");
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Resetting the selection is posted to the UI thread, while the loading work runs on the
        // worker thread. The rows are cleared first, so a reload of a shown list does not add
        // every station a second time.
        adapter.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.resetSelection();
            }
        });
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            // The title check follows getCategory: the special name yields this title, and worker
            // case 52 then loads category 3 directly.
            if (getCategory().getTitle().equals("国家")) {
                workerHandler.removeMessages(52);
                workerHandler.sendEmptyMessage(52);
            } else {
                workerHandler.removeMessages(51);
                workerHandler.sendEmptyMessage(51);
            }
        } else {
            showRefresh();
        }
    }

    /**
     * 发送加载状态
     */
    private void sendLoadStatus(int loadStatus) {
        // The action string is also the extra key. The value is one of the status codes listed at
        // dispatchMessage case 36.
        Intent intent = new Intent("kg_action_radio_fm_load_status");
        intent.putExtra("kg_action_radio_fm_load_status", loadStatus);
        BroadcastHelper.sendBroadcast(intent);
    }

    @Override
    protected void dispatchMessage(Message msg) {

        // Handles results and UI requests for messages sent to handler. The cases touch views,
        // while the loading itself happens in handleWorkerMessage.
        switch (msg.what) {
            case 38: {
                adapter.notifyDataSetChanged();
                break;
            }
            case 49:
                showRefresh();
                break;

            // These four codes come from PlaybackCallback on play, completion, pause and error.
            // Each one redraws the rows so the adapter can reflect playback state.
            case 13140:
            case 13141:
            case 13144:
            case 13145: {
                refreshAdapter();
                break;
            }
            // Appends one loaded page. pageIndex advances only when entries arrive, so an empty or
            // failed page is requested again on the next scroll to the bottom. An empty first load
            // shows the no-radio layout. The load status broadcast is 1 for loaded, 2 for empty and
            // -1 for failed.
            case 36: {

                // Both the full-list loads (51/52) and the paged search (34) post a RadioResult
                // here under code 36.
                RadioResult result = (RadioResult) msg.obj;
                if (result.isSuccess()) {
                    ArrayList<RadioEntry> radios = result.getRadios();
                    if (radios != null && radios.size() > 0) {
                        adapter.addEntries(radios);
                        adapter.notifyDataSetChanged();
                        showList();
                        pageIndex += 1;

                        // Once the last page is in, the footer is removed so scrolling to the
                        // bottom no longer requests pages. After a 51/52 load pageCount is 0, so
                        // the first non-empty result removes it right away.
                        if (pageIndex >= pageCount) {
                            listView.removeFooterView(bottomLoadingView);
                        }
                        sendLoadStatus(1); //加载成功
                    } else {
                        if (adapter.getCount() == 0) {
                            loadingLayout.setVisibility(View.GONE);
                            noRadioLayout.setVisibility(View.VISIBLE);
                        }
                        sendLoadStatus(2); //加载为空
                    }
                } else {
                    sendLoadStatus(-1); // 加载失败
                }
                break;
            }
            // Sent when a later page fails or the network is missing at the bottom. It hides the
            // footer text but keeps the footer row.
            case 50: {

                bottomShowView.setVisibility(View.GONE);
                footerShown = false;
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void handleWorkerMessage(Message msg) {

        // Runs the loading work for messages sent to workerHandler. Results go back to handler as
        // 36, 38, 49 or 50, never applied to views directly.
        switch (msg.what) {

            case 51: {
                // The category id comes from getCategory, which reads prefs and the database
                // again.
                ProgramListLoader loader = new ProgramListLoader(getActivity(), getCategory().getCategoryId());
                if (!statsDisabled)
                    ApmReporter.getInstance().start(ApmDataEnum.FM_ALL_LOAD_RADIO, -2L);
                // getCategory never returns null in the shown code, so this branch always runs the
                // load.
                if (getCategory() != null) {
                    RadioResult radioResult = loader.loadPrograms();
                    if (!statsDisabled) {
                        ApmReporter.getInstance().addParam(ApmDataEnum.FM_ALL_LOAD_RADIO, "para", "2");
                        ApmReporter.getInstance().setSuccess(ApmDataEnum.FM_ALL_LOAD_RADIO, radioResult.isSuccess());
                        ApmReporter.getInstance().end(ApmDataEnum.FM_ALL_LOAD_RADIO, -2L);
                    }
                    if (radioResult.isSuccess()) {
                        Message rMessage = new Message();
                        rMessage.what = 36;
                        rMessage.obj = radioResult;
                        // An earlier result for code 36 that is still pending is dropped, so only
                        // the newest result is delivered.
                        handler.removeMessages(36);
                        handler.sendMessage(rMessage);
                    } else {
                        handler.sendEmptyMessage(49);
                    }
                } else {
                    handler.sendEmptyMessage(49);
                }
                break;
            }

            // 国家台
            case 52: {
                // Uses category 3 directly, the same id getCategory assigns to the national
                // category.
                ProgramListLoader loader = new ProgramListLoader(getActivity(), 3);
                if (!statsDisabled)
                    ApmReporter.getInstance().start(ApmDataEnum.FM_ALL_LOAD_RADIO, -2L);
                if (getCategory() != null) {
                    RadioResult radioResult = loader.loadPrograms();
                    if (!statsDisabled) {
                        ApmReporter.getInstance().addParam(ApmDataEnum.FM_ALL_LOAD_RADIO, "para", "2");
                        ApmReporter.getInstance().setSuccess(ApmDataEnum.FM_ALL_LOAD_RADIO, radioResult.isSuccess());
                        ApmReporter.getInstance().end(ApmDataEnum.FM_ALL_LOAD_RADIO, -2L);
                    }
                    if (radioResult.isSuccess()) {
                        Message rMessage = new Message();
                        rMessage.what = 36;
                        rMessage.obj = radioResult;
                        handler.removeMessages(36);
                        handler.sendMessage(rMessage);
                    } else {
                        handler.sendEmptyMessage(49);
                    }
                } else {
                    handler.sendEmptyMessage(49);
                }
                break;
            }


            // Fills song names for the page last requested in case 34, using currentKeys as the
            // lookup key. Entries with no song in the returned map keep their old name.
            case 37: {
                try {
                    ArrayList<RadioEntry> list = adapter
                            .getEntries();
                    int len = list.size();
                    if (list != null && len > 0) {
                        if (!TextUtils.isEmpty(currentKeys)) {
                            HashMap<Long, SongEntry> map = SongListLoader.getInstance()
                                    .fetchSongs(currentKeys);
                            for (int i = 0; i < len; i++) {
                                RadioEntry entry = list.get(i);
                                SongEntry song = map.get(entry.getRadioId());
                                if (song != null) {
                                    entry.setSongName(song.getSongName());
                                }
                            }
                            handler.sendEmptyMessage(38);
                        }

                    }
                } catch (Exception e) {

                }
                break;
            }
            case 34: {
                try {
                    // Stops once pageIndex reaches the number of pages. For example, with 3 pages
                    // nothing loads when pageIndex is 3.
                    if (pageIndex < pageKeys.size() && pageKeys != null) {
                        String pageKey = pageKeys.get(pageIndex);
                        if (!TextUtils.isEmpty(pageKey)) {
                            currentKeys = pageKey;
                            // currentKeys is set before the search, so it names the requested page
                            // even if the search fails.
                            RadioResult result = RadioSearchFetcher.getInstance().searchRadios(pageKey);
                            if (result.isSuccess()) {
                                Message rMessage = new Message();
                                rMessage.what = 36;
                                rMessage.obj = result;
                                // Called on the worker thread before the first result is
                                // delivered.
                                FMMainFragment.instance.waitForFragmentFirstStart();
                                handler.removeMessages(36);
                                handler.sendMessage(rMessage);
                            } else {
                                // A failed first page switches to the refresh screen. A failed
                                // later page only hides the footer text, and pageIndex stays the
                                // same so the page can be retried.
                                if (pageIndex == 0) {
                                    handler.sendEmptyMessage(49);
                                } else {
                                    handler.removeMessages(50);
                                    handler.sendEmptyMessage(50);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    if (pageIndex == 0) {
                        handler.sendEmptyMessage(49);
                    } else {
                        handler.removeMessages(50);
                        handler.sendEmptyMessage(50);
                    }
                }
                break;
            }
            // Fetches the whole channel id array, splits it into pages of 30, then starts loading
            // page 0 via case 34. An empty array or any exception shows the refresh screen
            // instead.
            case 40: {
                try {
                    JSONArray array = RadioListFetcher.getInstance()
                            .fetchChannelArray();
                    if (array.length() > 0) {
                        // splitIntoPages also sets pageKeys, pageCount and totalCount as fields,
                        // not just through its return value.
                        pageKeys = splitIntoPages(array);
                        if (pageKeys.size() > 0) {
                            workerHandler.sendEmptyMessage(34);
                        } else {
                            handler.sendEmptyMessage(49);
                        }
                    } else {
                        handler.sendEmptyMessage(49);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(49);
                }
                break;
            }
            case 39:
                try {
                    // Converts list positions to adapter indexes by removing the header. First
                    // visible 0 (the header) becomes 0, and first visible 5 becomes 4.
                    int firstItemIndex = listView.getFirstVisiblePosition();
                    if (firstItemIndex == 0) {
                        firstItemIndex = 0;
                    } else {
                        firstItemIndex -= 1;
                    }
                    // Positions are shifted because the list holds a header view at position 0.
                    // The footer (removed once the last page is in) may be the last visible row,
                    // so the index is capped at the last entry.
                    int lastItemIndex = Math.min(listView.getLastVisiblePosition() - 1, adapter.getCount() - 1);
                    ArrayList<RadioEntry> list = adapter
                            .getEntries();
                    if (list != null && list.size() > 0) {
                        StringBuffer sb = new StringBuffer();
                        // Joins the visible stations' ids. Ids 101, 102 and 103 become
                        // "101*102*103" once the trailing "*" is removed.
                        for (int i = firstItemIndex; i <= lastItemIndex; i++) {
                            sb.append(list.get(i).getRadioId()).append("*");
                        }
                        // Any exception here, including when no row was appended, ends the case
                        // quietly through the catch below.
                        sb.deleteCharAt(sb.length() - 1);
                        String ids = sb.toString();
                        if (!TextUtils.isEmpty(ids)) {
                            HashMap<Long, SongEntry> map = SongListLoader.getInstance()
                                    .fetchSongs(ids);
                            int len = list.size();
                            if (len > 0) {
                                // The returned map is applied to every loaded entry, not only the
                                // visible range; entries without a match are left unchanged.
                                for (int i = 0; i < len; i++) {
                                    RadioEntry entry = list.get(i);
                                    SongEntry song = map.get(entry.getRadioId());
                                    if (song != null) {
                                        entry.setSongName(song.getSongName());
                                    }
                                }
                                // If a scroll has started since this lookup began, the redraw is
                                // skipped. The next idle state schedules a fresh lookup.
                                if (!isScrolling) {
                                    handler.sendEmptyMessage(38);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * 把json分页
     */
    private ArrayList<String> splitIntoPages(JSONArray array) {
        // Splits the ids into pages of 30 joined by "*". For 65 ids, nPage is 2 and leftCount is
        // 5, giving 3 page strings and pageCount 3. For exactly 60 ids it gives 2 strings and
        // pageCount 2. A JSONException stops the split early and returns the pages built so far.
        try {
            pageKeys = new ArrayList<String>();
            totalCount = array.length();
            int nPage = totalCount / 30;
            for (int i = 0; i < nPage; i++) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < 30; j++) {
                    int index = 30 * i + j;
                    sb.append(array.getString(index)).append("*");
                }
                sb.deleteCharAt(sb.length() - 1);
                pageKeys.add(sb.toString());
            }
            int leftCount = totalCount % 30;
            if (leftCount > 0) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < leftCount; j++) {
                    int index = 30 * nPage + j;
                    sb.append(array.getString(index)).append("*");
                }
                sb.deleteCharAt(sb.length() - 1);
                pageKeys.add(sb.toString());
                pageCount = nPage + 1;
            } else {
                pageCount = nPage;
            }
        } catch (JSONException e) {
        }
        return pageKeys;
    }

    /**
     * 点击收听某一个电台
     */
    private void playRadioAt(int position, NearChannelAdapter entryAdapter) {
        // Without a network it shows a tip and plays nothing. A position past the adapter's count
        // is ignored.
        if (!NetworkUtils.isNetworkAvailable()) {
            NetworkUtils.showNetworkTip(1010);
            return;
        }
        if (position >= entryAdapter.getCount()) {
            return;
        }
        RadioEntry entry = entryAdapter.getEntry(position);
        ArrayList<RadioEntry> entries = new ArrayList<RadioEntry>();
        // The queue handed to the player is the adapter's original entry list. The clicked station
        // is found there by radio id, and the displayed position is kept if no id matches.
        entries.addAll(adapter.getOriginalEntries());
        int realIndex = position;
        for (int i = 0; i < entries.size(); i++) {
            if (entry.getRadioId() == entries.get(i).getRadioId()) {
                realIndex = i;
                break;
            }
        }
        // Clicking the station that is already playing or buffering is recorded as a separate
        // statistics event from a normal station click.
        if (AppStatistics.isPlaying() || AppStatistics.isBuffering()) {
            if (entries.get(realIndex).getRadioId() == AppStatistics.getCurrentRadioId()) {
                ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_ALL_CLICK_PLAYING_RADIO));
            } else {
                ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_ALL_CLICK_RADIO));
            }
        } else {
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_ALL_CLICK_RADIO));
        }
        // The whole list is passed as the play queue, so the player can move on to the
        // neighbouring stations.
        RadioListManager.getInstance().playRadio(getActivity(), entries, realIndex);
    }

    /**
     * 刷新可视区域的歌曲
     */
    public void refreshVisibleSongs() {
        // Does nothing before the worker handler exists. Otherwise it queues a single
        // visible-range song lookup, like delayedLoadTask but without the delay.
        if (workerHandler != null) {
            workerHandler.removeMessages(39);
            workerHandler.sendEmptyMessage(39);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The loading screen is shown right away. The actual check runs 100 ms later, posted on
        // the clicked view.
        if (id == R.id.btn_refresh || id == R.id.fm_near_no_radio_layout) {
            showLoading();
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A network that is up while the environment is offline leads straight back to
                    // the refresh screen. With no network, loadData itself shows the refresh
                    // screen.
                    if (NetworkUtils.isNetworkAvailable(getActivity()) && !com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                        ViewUtils.showOfflineTip(getActivity());
                        showRefresh();
                    } else {
                        loadData();
                    }
                }
            }, 100);
        } else if (id == R.id.fm_near_search_radio) {
            // The search dialog is created on first use and then reused for later clicks.
            if (searchDialog == null) {
                searchDialog = new SearchDialog(getActivity(),
                        -1,
                        FMMainFragment.instance.getRootLayout(), false);
            }
            searchDialog.show();
            KpiStatistics.getInstance(FmAllFragment.this.getActivity()).reportKpi(4,
                    0L, 0L, 0, 0);

            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_ALL_CLICK_SEARCH));
        }
    }

    /**
     * showLoading, showRefresh and showList each set all four layouts, so exactly one of them is
     * visible after any call.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showRefresh() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showList() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Receives playback events and forwards them as messages to the fragment. The weak reference
     * stops the registered callback from keeping a destroyed fragment alive.
     */
    private static class PlaybackCallback extends RemoteCallbackStub {
        private WeakReference<FmAllFragment> fragmentRef;

        public PlaybackCallback(FmAllFragment fragment) {
            super();
            this.fragmentRef = new WeakReference<FmAllFragment>(fragment);
        }

        /**
         * Buffering start and end are ignored; only play, pause, error and completion cause a
         * redraw.
         */
        @Override
        public void onBuffering() throws RemoteException {
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
        }

        @Override
        public void onPlay() throws RemoteException {
            // Once the fragment has been collected, events are dropped quietly.
            FmAllFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13140);
            }
        }

        @Override
        public void onPause() throws RemoteException {
            FmAllFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13144);
            }
        }

        @Override
        public void onError(int status, int num)
                throws RemoteException {
            FmAllFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13145);
            }
        }

        @Override
        public void onCompletion() throws RemoteException {
            FmAllFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13141);
            }
        }

    }

    /**
     * Created in onActivityCreated before the first onResume registers it.
     */
    private BroadcastReceiver topReceiver;
    /**
     * Set from the location-change broadcast's "fm_all" bundle when that bundle is present.
     */
    private boolean isCountryFilter = false;

    /**
     * Handles two actions. A favourite change updates the adapter's marks. A location change
     * clears the list and reloads, but only when the category title differs from the one shown in
     * the header.
     */
    private final BroadcastReceiver collectReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                if (adapter != null) {
                    adapter.setFavourite(intent.getBooleanExtra("collect", false),
                            intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));
                }
            } else if ("android.kugou.fm.locatinchange".equals(action)) {
                // getBundleExtra is called twice, and the flag is updated only when the bundle
                // exists.
                if (intent.getBundleExtra("fm_all") != null)
                    isCountryFilter = intent.getBundleExtra("fm_all").getBoolean("fm_all_country", false);
                // An unchanged location keeps the current list and skips any network work.
                if (getCategory().getTitle().equals(locationText.getText().toString())) return;
                adapter.clear();
                adapter.notifyDataSetChanged();
                reloadData();
            }
        }
    };

    /**
     * Safe to call before the views exist, since it does nothing while listView is null.
     */
    public void scrollToTop() {
        if (this.listView != null) {
            this.listView.setSelection(0);

        }
    }

    @Override
    protected void onSkinColorChanged() {
        super.onSkinColorChanged();
    }

    /**
     * Public entry point for skin changes, delegating to the overridden hook.
     */
    public void refreshSkin() {
        onSkinColorChanged();
    }

    @Override
    protected void onSkinAllChanged() {
        super.onSkinAllChanged();
    }

    /**
     * 重新加载数据
     */
    public void reloadData() {
        // Has two paths. When the refresh screen is up and the list hidden, it only retries the
        // load. Otherwise it first refreshes the header title and makes sure an adapter exists.
        // Either way, when a network is available but is neither Wi-Fi nor online, nothing
        // happens.
        if (refreshLayout != null && refreshLayout.getVisibility() == View.VISIBLE &&
                listView != null && listView.getVisibility() == View.GONE) {
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                if (NetworkUtils.getNetworkType(getActivity()) == NetworkUtils.TYPE_WIFI || com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                    showLoading();
                    loadData();
                }
            } else {
                showRefresh();
            }
        } else {
            if (refreshLayout == null || listView == null) return;
            locationText.setText(getCategory().getTitle());
            // A newly created adapter here is not attached to listView; only the field is
            // replaced.
            if (adapter == null) {
                if (imageLoader == null)
                    imageLoader = new f(getActivity(), "fm_radio_image");
                adapter = new NearChannelAdapter(this, listView, imageLoader, 2);
            }
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                if (NetworkUtils.getNetworkType(getActivity()) == NetworkUtils.TYPE_WIFI || com.zaltatro.common.environment.EnvironmentManager.isOnline()) {
                    showLoading();
                    loadData();
                }
            } else {
                showRefresh();
            }

        }

    }

    /**
     * Releases what onActivityCreated set up: the adapter, the playback callback, collectReceiver
     * and the loader object. topReceiver is already unregistered by onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.recycle();
        }
        AppStatistics.unregisterCallback(playbackCallback);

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
     * Pairs with onPause, so scroll-to-top broadcasts are handled only while the fragment is
     * resumed.
     */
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
}

/*
 * Drives the FM all page and its province pickers end to end against the loopback server
 * replacement. Each test starts the app, moves to a page, acts on real views, and checks station
 * names, the stored province, playback state, recorded stat keys and the requests the server
 * received. The @Before here runs after FmTestBase's, so the server log is already empty when
 * reset clears the province, playback, stat events and the popup singleton. Private fields are
 * reached by reflection where the views give no access.
 */
package com.zaltatro.fm.allpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.framework.component.base.ViewPager;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.nearpage.NearChannelAdapter;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.search.LocationPopupWindow;
import com.zaltatro.fm.search.SearchDialog;
import com.zaltatro.res.R;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class AllPageTest extends FmTestBase {
    /**
     * Expected station names in list order. assertEquals on lists fails on a different order or on
     * a repeated row, and that is how the once-each check works.
     */
    private static final List<String> BEIJING = Arrays.asList("北京新闻广播", "北京音乐广播", "北京交通广播", "北京文艺广播");
    private static final List<String> SHANGHAI = Arrays.asList("上海新闻广播", "上海流行音乐");

    @Before
    public void reset() throws Exception {
        // An empty province marked as not fetched gives every test the same starting point, rather
        // than the province an earlier test picked.
        MessagePrefs.getPrefs().setUserProvince("");
        MessagePrefs.getPrefs().setUserProvinceFetched(false);
        // Playback and ServiceHelper.EVENTS are shared statics. Without this reset, a station or
        // stat key left by an earlier test could satisfy the asserts.
        PlaybackService.getInstance().release();
        ServiceHelper.EVENTS.clear();
        // Clears the static instance so that getInstance(a) builds a popup for this test's
        // activity instead of returning one made for an earlier activity.
        Field popup = LocationPopupWindow.class.getDeclaredField("instance");
        popup.setAccessible(true);
        popup.set(null, null);
    }

    @After
    public void online() {
        // This runs even when a test fails, so the offline switch in the no-network test cannot
        // leak into later tests.
        EnvironmentManager.setOnline(true);
    }

    private static <T extends Fragment> T page(FmStartActivity a, Class<T> type) {
        // Top-level fragments are joined with FMMainFragment's child fragments, because pages can
        // live in either manager. Only added fragments count, so a closed page yields null.
        List<Fragment> pages = new ArrayList<Fragment>(a.getSupportFragmentManager().getFragments());
        pages.addAll(FMMainFragment.instance.getChildFragmentManager().getFragments());
        for (Fragment f : pages) {
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    private static ListView list(Fragment page, int id) {
        return (ListView) page.getView().findViewById(id);
    }

    /**
     * A ListView with header views wraps its adapter in HeaderViewListAdapter; unwrapping returns
     * the NearChannelAdapter in either case.
     */
    private static NearChannelAdapter stations(ListView list) {
        Adapter a = list.getAdapter();
        return (NearChannelAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        // Names come from the adapter's entries, not from drawn rows, so stations scrolled off
        // screen are included.
        for (RadioEntry e : stations(list).getEntries()) names.add(e.getName());
        return names;
    }

    /**
     * The index counts adapter entries, not list positions. On the all page, songName(list, 1) is
     * the row at position 2, because the header takes position 0.
     */
    private static String songName(ListView list, int index) throws Exception {
        Field f = RadioEntry.class.getDeclaredField("songName");
        f.setAccessible(true);
        return (String) f.get(stations(list).getEntries().get(index));
    }

    private static List<StatisticsKey> stats() {
        List<StatisticsKey> keys = new ArrayList<StatisticsKey>();
        for (StatEvent e : ServiceHelper.EVENTS) keys.add(e.key);
        return keys;
    }

    /**
     * Selects pager item 1, the all page, then settles so its load and HTTP calls finish before
     * any assertion runs.
     */
    private static void showAllPage() {
        ((ViewPager) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_mPager)).setCurrentItem(1);
        settle();
    }

    private static void tapRow(ListView list, int position) {
        // getChildAt indexes visible children only, so the first visible position is subtracted;
        // with the list at the top, position 2 is child 2. The position is also passed as the id.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        settle();
    }

    private static void scrollStops(ListView list) throws Exception {
        // The list's private scroll listener is called with SCROLL_STATE_IDLE, as a finished
        // scroll would call it. idleFor then runs posts delayed by up to two seconds of looper
        // time, and settle waits out the song-name request.
        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        ((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        settle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The all page lists the stored province's stations once each, even after the page is selected again; a tap plays. */
    @Test
    public void allPageListsProvinceAndPlaysTappedStation() throws Exception {
        // Collects the load-status extra of every matching broadcast during the run; an intent
        // without the extra adds 0.
        final List<Integer> loadStatus = new ArrayList<Integer>();
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadStatus.add(intent.getIntExtra("kg_action_radio_fm_load_status", 0));
            }
        }, new IntentFilter("kg_action_radio_fm_load_status"));
        FmStartActivity a = startApp();
        showAllPage(); // selecting the page reloads it: fails without the mend in loadData (every row twice)
        FmAllFragment all = page(a, FmAllFragment.class);
        ListView list = list(all, FmIdRes.fm_near_listview);
        assertEquals(BEIJING, names(list));
        assertEquals("北京", ((TextView) all.getView().findViewById(R.id.fm_near_header_location)).getText().toString());
        assertTrue(loadStatus.contains(1));

        // Only the requests caused by the scroll below are counted.
        FmServer.received.clear();
        scrollStops(list); // song names of every visible row, the last one included
        // A single request carries all four station ids joined by '*', including 2004 from the
        // last visible row.
        assertEquals("[/v7/song_list/2001*2002*2003*2004]", FmServer.received.toString());
        assertEquals("平凡之路", songName(list, 1));

        tapRow(list, 2); // position 0 is the header
        // Position 2 is the second station, so its radio id 2002 becomes current and starts
        // playing.
        assertEquals(2002L, PlaybackService.getInstance().getCurrent().getRadioId());
        assertEquals(PlaybackService.STATE_PLAYING, PlaybackService.getInstance().getState());
        // After the tap, only the playing row shows its play mark: child 2 is visible and child 1,
        // the first station, is gone.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
        // Tapping the station that is already playing is recorded under a separate stat key, so
        // both keys must appear.
        tapRow(list, 2);
        assertTrue(stats().containsAll(Arrays.asList(StatisticsKey.FM_ALL_CLICK_RADIO, StatisticsKey.FM_ALL_CLICK_PLAYING_RADIO)));
    }

    /** The header's location opens the province page in select mode; a pick is stored and the all page reloads for it. */
    @Test
    public void headerLocationPicksProvinceOrNational() {
        FmStartActivity a = startApp();
        showAllPage();
        FmAllFragment all = page(a, FmAllFragment.class);
        ListView list = list(all, FmIdRes.fm_near_listview);
        // Child 0 is the header, and clicking it opens the province page.
        list.getChildAt(0).performClick();
        settle();
        FmProvinceFragment provinces = page(a, FmProvinceFragment.class);
        ListView rows = list(provinces, FmIdRes.fm_province_list);
        // The regex drops whitespace-only lines so that only the province names are compared, with
        // national first.
        assertEquals("国家台\n北京\n上海\n广东\n浙江\n", visibleText(rows).replaceAll("(?m)^\\s+$\\n", ""));
        // Row 1, 北京, the current province, shows the selection image; row 2 does not.
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(FmIdRes.fm_province_item_image).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(2).findViewById(FmIdRes.fm_province_item_image).getVisibility());

        // Picking row 2 stores 上海, leaves the fetched flag false, closes the province page and
        // reloads the same list object.
        tapRow(rows, 2);
        assertEquals("上海", MessagePrefs.getPrefs().getUserProvince());
        assertFalse(MessagePrefs.getPrefs().isUserProvinceFetched());
        assertNull(page(a, FmProvinceFragment.class));
        assertEquals(SHANGHAI, names(list));
        assertTrue(stats().contains(StatisticsKey.FM_SELECT_PROVINCE));

        // In the second round, row 0 picks national, which stores 国家台 and loads the national
        // stations.
        list.getChildAt(0).performClick();
        settle();
        tapRow(list(page(a, FmProvinceFragment.class), FmIdRes.fm_province_list), 0);
        assertEquals("国家台", MessagePrefs.getPrefs().getUserProvince());
        assertTrue(stats().contains(StatisticsKey.FM_SELECT_NATIONAL));
        assertEquals(Arrays.asList("中国之声", "经济之声", "音乐之声"), names(list));
    }

    /** The main page's category button drops down the provinces in rows of six; a pick is stored, broadcast and shown. */
    @Test
    public void categoryPopupPicksProvince() {
        FmStartActivity a = startApp();
        showAllPage();
        // The title's category button opens LocationPopupWindow, the singleton that reset cleared.
        FMMainFragment.instance.getView().findViewById(FmIdRes.fm_common_title_category).performClick();
        settle();
        LocationPopupWindow popup = LocationPopupWindow.getInstance(a);
        assertTrue(popup.isShowing());
        ListView rows = (ListView) popup.getContentView().findViewById(FmIdRes.fm_location_province_change_list);
        // Four provinces fit in one row of six, so the list has a single row.
        assertEquals(1, rows.getCount());
        View row = rows.getChildAt(0);
        TextView beijing = (TextView) row.findViewById(FmIdRes.fm_textView1);
        TextView guangdong = (TextView) row.findViewById(FmIdRes.fm_textView3);
        assertEquals("北京上海广东浙江", visibleText(row).replace("\n", ""));
        // The cell for the current province, 北京, is disabled.
        assertFalse(beijing.isEnabled());

        guangdong.performClick();
        // Advances the paused looper by one second so delayed posts run before the popup is
        // checked as closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertFalse(popup.isShowing());
        assertEquals("广东", MessagePrefs.getPrefs().getUserProvince());
        assertEquals(Arrays.asList("广东新闻广播", "广东音乐之声"), names(list(page(a, FmAllFragment.class), FmIdRes.fm_near_listview)));
    }

    /** The location channel page (opened by the host with a category) lists, fetches song names in batches, plays, goes back. */
    @Test
    public void locationChannelPageListsPlaysAndGoesBack() throws Exception {
        FmStartActivity a = startApp();
        FmServer.received.clear();
        Bundle args = new Bundle();
        // The category is looked up by name in CategoryDao and passed in the arguments Bundle
        // under fm_location_category.
        args.putParcelable("fm_location_category", CategoryDao.getInstance().findByName("上海"));
        FMMainFragment.instance.startFragment(FmLocationChannelFragment.class, args);
        settle();
        FmLocationChannelFragment channels = page(a, FmLocationChannelFragment.class);
        ListView list = list(channels, FmIdRes.fm_location_listview);
        assertEquals("上海台", ((TextView) channels.getView().findViewById(FmIdRes.fm_common_title_txt)).getText().toString());
        assertEquals(SHANGHAI, names(list));
        // received was cleared after startApp, so this song_list request came from the channel
        // page's own load.
        assertTrue(FmServer.received.contains("/v7/song_list/3001*3002"));
        assertEquals("稻香", songName(list, 1));

        // Position 1 plays radio 3002, the second id in that request.
        tapRow(list, 1);
        assertEquals(3002L, PlaybackService.getInstance().getCurrent().getRadioId());
        assertTrue(stats().contains(StatisticsKey.PLAY_NEW_RADIO_OTHER_CATEGORY));

        channels.getView().findViewById(FmIdRes.fm_common_title_menu).performClick();
        channels.getView().findViewById(FmIdRes.fm_common_title_back_image).performClick();
        settle();
        assertNull(page(a, FmLocationChannelFragment.class));
    }

    /** Without network the pages show the refresh view and load on retry; offline, the header shows the tip only. */
    @Test
    public void noNetworkRefreshAndRetryOfflineTip() {
        FmStartActivity a = startApp();
        // The current network is saved so it can be restored before the retry.
        NetworkInfo network = connectivity().getActiveNetworkInfo();
        // With no active network, both pages must show their refresh layout instead of the list.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        showAllPage();
        FmAllFragment all = page(a, FmAllFragment.class);
        View refresh = all.getView().findViewById(R.id.fm_near_refresh_layout);
        ListView list = list(all, FmIdRes.fm_near_listview);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        Bundle args = new Bundle();
        args.putParcelable("fm_location_category", CategoryDao.getInstance().findByName("上海"));
        FMMainFragment.instance.startFragment(FmLocationChannelFragment.class, args);
        settle();
        FmLocationChannelFragment channels = page(a, FmLocationChannelFragment.class);
        assertEquals(View.VISIBLE, channels.getView().findViewById(FmIdRes.fm_location_refresh_layout).getVisibility());

        shadowOf(connectivity()).setActiveNetworkInfo(network);
        channels.getView().findViewById(FmIdRes.fm_refresh_img).performClick();
        // Runs posts delayed by up to 100 ms after the retry click, then settles for the load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(SHANGHAI, names(list(channels, FmIdRes.fm_location_listview)));
        // Finishing the channel page returns to the all page, whose own retry button is tested
        // next.
        channels.finish();
        settle();

        all.getView().findViewById(R.id.btn_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(BEIJING, names(list)); // fails without the mend in loadData (the kept rows twice)

        // In offline mode the header click only shows the toast, and the province page stays
        // closed.
        EnvironmentManager.setOnline(false);
        list.getChildAt(0).performClick();
        settle();
        assertNull(page(a, FmProvinceFragment.class));
        assertEquals("当前为离线模式，请切换到在线模式后再试", ShadowToast.getTextOfLatestToast());
    }

    /** The collect broadcast redraws an open row menu, action_radio_top scrolls to the top; the (never shown) search row opens SearchDialog. */
    @Test
    public void collectAndTopBroadcastsAndSearchRow() throws Exception {
        // A 240dp-high screen is set before startApp so the list cannot show every row at once and
        // setSelection(4) actually scrolls it.
        RuntimeEnvironment.setQualifiers("h240dp");
        FmStartActivity a = startApp();
        showAllPage();
        FmAllFragment all = page(a, FmAllFragment.class);
        ListView list = list(all, FmIdRes.fm_near_listview);
        // Child 1 is the first station row; its more button opens the row menu that holds the
        // collect entry.
        list.getChildAt(1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        settle();
        TextView collect = (TextView) list.getChildAt(1).findViewById(FmIdRes.fm_near_collect);
        assertEquals("收藏", collect.getText().toString());
        // A collect broadcast with collect set to true and source page 0 flips the text of the
        // open menu.
        Intent collected = new Intent("KG_ACTION_COLLECT_DATA").putExtra("collect", true).putExtra("KG_COLLECT_FROM_WHERE_PAGE", 0);
        BroadcastHelper.sendBroadcast(collected);
        settle();
        // Child 1 is fetched again because the row is redrawn after the broadcast.
        assertEquals("取消收藏", ((TextView) list.getChildAt(1).findViewById(FmIdRes.fm_near_collect)).getText().toString());

        list.setSelection(4);
        settle();
        assertTrue(list.getFirstVisiblePosition() > 0);
        BroadcastHelper.sendBroadcast(new Intent("action_radio_top"));
        settle();
        assertEquals(0, list.getFirstVisiblePosition());

        // The search row is never shown, so its view is taken from the private field and clicked
        // directly.
        Field search = FmAllFragment.class.getDeclaredField("searchRadioView");
        search.setAccessible(true);
        ((View) search.get(all)).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SearchDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(stats().contains(StatisticsKey.FM_ALL_CLICK_SEARCH));
    }
}

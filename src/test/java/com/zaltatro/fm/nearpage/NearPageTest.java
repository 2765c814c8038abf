package com.zaltatro.fm.nearpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.TextView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;
import com.zaltatro.fm.search.SearchDialog;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmStringRes;

import org.junit.After;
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
import java.util.TreeSet;

import fmserver.FmServer;

/** The main page's nearby page: featured sections, category grid, search bar, taps, retry, rows' quick menu. */
@RunWith(RobolectricTestRunner.class)
public class NearPageTest extends FmTestBase {

    /**
     * Several tests go offline and the setting is static, so it is restored after each test.
     */
    @After
    public void online() {
        EnvironmentManager.setOnline(true);
    }

    /**
     * A missing page fails the test with a clear message rather than a null dereference later.
     */
    static FmNearFragment near() {
        for (Fragment f : FMMainFragment.instance.getChildFragmentManager().getFragments()) {
            if (f instanceof FmNearFragment) return (FmNearFragment) f;
        }
        throw new AssertionError("no near page");
    }

    static ListView list(Fragment page, int id) {
        return (ListView) page.getView().findViewById(id);
    }

    /** Runs what the main thread has posted for the next ms (taps' and the menu's delays and animations). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The fragment in the activity's content container, which is the page opened last over the
     * main page.
     */
    static Fragment top(FmStartActivity a) {
        return a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The shown row of an adapter position (the list scrolled so it is on screen). */
    static View row(ListView list, int pos) {
        int p = pos + list.getHeaderViewsCount();
        if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
            list.setSelection(p);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    static String songName(RadioEntry e) throws Exception {
        // Reads the private field directly; setAccessible lets the read pass the field's access
        // check.
        Field f = RadioEntry.class.getDeclaredField("songName");
        f.setAccessible(true);
        return (String) f.get(e);
    }

    static boolean sent(StatisticsKey key) {
        // Iterates over a copy, so an event sent during the loop cannot break the iteration.
        for (StatEvent e : new ArrayList<StatEvent>(ServiceHelper.EVENTS)) {
            if (key == e.key) return true;
        }
        return false;
    }

    static boolean kpi(String query) {
        for (String r : new ArrayList<String>(FmServer.received)) {
            // Only requests to the /kpi path count, matched on a query fragment such as "stype=4".
            if (r.startsWith("/kpi") && r.contains(query)) return true;
        }
        return false;
    }

    /** Five featured sections (header and three channels each), scrollable to the end, with song names fetched. */
    @Test
    public void featuredSectionsLoadWithSongNames() throws Exception {
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        NearSectionAdapter adapter = (NearSectionAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> titles = new ArrayList<String>();
        // Each section is a header followed by three channels, so rows 0, 4, 8 and so on are
        // headers, and a header's first text line is its title. Every other row must show a
        // frequency.
        for (int i = 0; i < adapter.getCount(); i++) {
            String text = visibleText(row(list, i));
            if (i % 4 == 0) titles.add(text.split("\n")[0]);
            else assertTrue(text, text.contains("FM "));
        }
        assertEquals(Arrays.asList("音乐精选", "新闻精选", "娱乐精选", "情感精选", "生活精选"), titles);
        assertTrue(visibleText(list).contains("浙江之声"));   // the last row of 生活精选 is shown
        // 音乐之声 is on air with a song on the server; 中国之声 has none
        for (RadioEntry e : adapter.getChannels()) {
            if (e.getName().equals("音乐之声")) assertEquals("青花瓷", songName(e));
            if (e.getName().equals("中国之声")) assertNull(songName(e));
        }
    }

    /** A grid cell (page two's 交通) and a section's 更多 (新闻精选) open the category page for their category. */
    @Test
    public void categoryGridAndSectionMoreOpenCategoryPage() {
        FmStartActivity a = startApp();
        FmNearFragment near = near();
        // Tag 8 sits on the grid's second page.
        near.getCategoryPager().setCurrentItem(1);
        settle();
        View cell = near.getView().getRootView().findViewWithTag("8");
        // isShown fails if the cell is only in the hierarchy and not on the page that is shown.
        assertTrue(cell.isShown());
        cell.performClick();
        settle();
        assertTrue(sent(StatisticsKey.NEAR_CATEGORY_TRAFFIC_CLICK));
        FmCategoryChannelFragment page = (FmCategoryChannelFragment) top(a);
        assertEquals("交通台", page.getArguments().getString("fm_near_category_title"));
        assertTrue(visibleText(list(page, FmIdRes.fm_location_listview)).contains("北京交通广播"));
        // Closes the category page to go back to the nearby list.
        page.finish();
        settle();

        ListView list = list(near, FmIdRes.fm_near_listview);
        // Row 4 is the header of the second section, 新闻精选, because rows 0 to 3 belong to the
        // first.
        row(list, 4).findViewById(FmIdRes.fm_near_category_header_btn_more).performClick();
        settle();
        page = (FmCategoryChannelFragment) top(a);
        assertEquals("新闻台", page.getArguments().getString("fm_near_category_title"));
        // The second section gives index 1.
        assertEquals(1, page.getArguments().getInt("fm_near_category_index"));
        assertTrue(visibleText(page.getView()).contains("中国之声"));
    }

    /** The search bar opens the search dialog and reports KPI 4 and 7. */
    @Test
    public void searchBarOpensSearchDialog() {
        startApp();
        near().getView().getRootView().findViewById(FmIdRes.fm_near_search_radio).performClick();
        settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SearchDialog && dialog.isShowing());
        assertTrue(kpi("stype=4"));
        assertTrue(kpi("stype=7"));
    }

    /** A tap plays the channel with the section list as the queue; its row then shows the playing mark. */
    @Test
    public void tapChannelPlaysWithMark() {
        PlaybackService.getInstance().release();
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        // performItemClick takes the list position including headers, while row takes the adapter
        // position.
        int p = list.getHeaderViewsCount() + 5;     // 新闻精选's first channel
        list.performItemClick(row(list, 5), p, p);
        settle();
        PlaybackService player = PlaybackService.getInstance();
        assertEquals(PlaybackService.STATE_PLAYING, player.getState());
        // 15 is five sections of three channels each.
        assertEquals(15 + 2, player.getQueue().length);   // the player's list wraps round at both ends
        assertEquals("中国之声", player.getCurrent().getName());
        assertTrue(sent(StatisticsKey.NEAR_NEWS_RADIO_CLICK));
        assertEquals(View.VISIBLE, row(list, 5).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
        // Row 6 is the next channel in the same section; only the tapped row carries the mark.
        assertEquals(View.GONE, row(list, 6).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
    }

    /** In offline mode the page shows retry; a tap on retry gives the offline tip; back online, retry loads. */
    @Test
    public void retryWhenNothingLoaded() {
        // Going offline before start makes the first load fail, so retry shows. The @After method
        // turns it back on.
        EnvironmentManager.setOnline(false);
        startApp();
        FmNearFragment near = near();
        View refresh = near.getView().findViewById(FmIdRes.fm_near_refresh_layout);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        near.getView().findViewById(FmIdRes.fm_refresh_img).performClick();
        later(200);
        assertEquals("当前为离线模式，请切换到在线模式后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, refresh.getVisibility());
        EnvironmentManager.setOnline(true);
        // This time the retry is called directly, not by a tap.
        near.retryLoadIfNeeded();
        settle();
        assertEquals(View.GONE, refresh.getVisibility());
        assertTrue(visibleText(list(near, FmIdRes.fm_near_listview)).contains("音乐精选"));
    }

    /** Back online on Wi-Fi, a tap on retry reloads the sections (not the network tip). */
    @Test
    public void retryTapOnWifiReloads() {
        EnvironmentManager.setOnline(false);
        startApp();
        FmNearFragment near = near();
        View refresh = near.getView().findViewById(FmIdRes.fm_near_refresh_layout);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        EnvironmentManager.setOnline(true);
        network(ConnectivityManager.TYPE_WIFI);
        near.getView().findViewById(FmIdRes.fm_refresh_img).performClick();
        later(200);
        settle();
        assertEquals(View.GONE, refresh.getVisibility());
        assertTrue(visibleText(list(near, FmIdRes.fm_near_listview)).contains("音乐精选"));
    }

    /** With a tap listener set, a drag of the category pager released under 50 px still ends and settles on the page. */
    @Test
    public void shortDragOfCategoryPagerSettles() {
        startApp();
        FmCategoryViewPager pager = near().getCategoryPager();
        // The listener overrides nothing; only the fact that one is set matters here.
        pager.setOnSingleTouchListener(new FmCategoryViewPager.OnSingleTouchListener() { });
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // The finger goes down at x 200 and moves 10 px every 100 ms, four times, reaching x 160:
        // 40 px in all.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, y, 0));
        for (int i = 1; i <= 4; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 200 - 10 * i, y, 0));
        }
        // The drag moved the pager, so there is a scroll for the release to settle.
        assertTrue(pager.getScrollX() > 0);
        // The finger is released at x 160, still 40 px from the start, under the 50 px mark.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 160, y, 0));
        // Fifty steps of 16 ms give 800 ms of stepping.
        for (int i = 0; i < 50; i++) {   // no frames are drawn here, so the pager's scroll is stepped as drawing does
            later(16);
            pager.computeScroll();
        }
        // A 40 px drag is too short to change page, so the pager settles back on page 0.
        assertEquals(0, pager.getScrollX());
    }

    /** Scrolled to the end, the visible-rows song refresh asks for exactly the channels on screen; scrollToTop goes back. */
    @Test
    public void visibleSongRefreshAndScrollToTop() {
        startApp();
        FmNearFragment near = near();
        ListView list = list(near, FmIdRes.fm_near_listview);
        // getCount includes the headers, so subtracting them gives the last adapter position.
        row(list, list.getCount() - list.getHeaderViewsCount() - 1);
        settle();
        // Only the refresh's own requests should be left to compare.
        FmServer.received.clear();
        near.refreshVisibleSongInfo();
        settle();
        TreeSet<String> shown = new TreeSet<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View mark = list.getChildAt(i).findViewById(FmIdRes.fm_near_play_mark);
            // A row's play mark is tagged with its channel id; header rows have no mark and are
            // skipped.
            if (mark != null) shown.add(String.valueOf(mark.getTag()));
        }
        TreeSet<String> asked = new TreeSet<String>();
        for (String r : new ArrayList<String>(FmServer.received)) {
            // The ids are the last path segment, joined by '*'. For example,
            // ".../song_list/5001*5002" gives 5001 and 5002.
            if (r.contains("song_list")) asked.addAll(Arrays.asList(r.substring(r.lastIndexOf('/') + 1).split("\\*")));
        }
        // Sorted sets make the check ignore order and duplicates.
        assertEquals(shown, asked);
        assertTrue(shown.contains("5001"));     // 浙江之声, the last row
        near.scrollToTop();
        settle();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    /** More button opens the row menu; collect stores the channel with toast, KPI and statistic; again uncollects. */
    @Test
    public void rowMenuCollectAndUncollect() {
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        // Adapter position 1 is the first channel of the first section, the row used below.
        RadioEntry channel = (RadioEntry) list.getItemAtPosition(list.getHeaderViewsCount() + 1);
        // Starts uncollected, so the first tap collects.
        CollectManager.getInstance().setCollect(channel, false, 2);
        row(list, 1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        View menu = row(list, 1).findViewById(FmIdRes.fm_list_item_child_view);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(sent(StatisticsKey.FM_NEAR_OPEN_MENU));
        menu.findViewById(FmIdRes.fm_near_collect).performClick();
        later(400);
        settle();
        assertTrue(CollectManager.getInstance().isCollect(channel.getRadioId()));
        assertEquals(RuntimeEnvironment.getApplication().getString(FmStringRes.fm_collect_success_tip), ShadowToast.getTextOfLatestToast());
        // collect=1 is reported for a collect; the uncollect below reports collect=2.
        assertTrue(kpi("stype=5") && kpi("collect=1"));
        assertTrue(sent(StatisticsKey.FM_NEAR_COLLECT));
        // The menu closes itself after a collect.
        assertEquals(View.GONE, row(list, 1).findViewById(FmIdRes.fm_list_item_child_view).getVisibility());

        row(list, 1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        assertEquals("已收藏", ((TextView) row(list, 1).findViewById(FmIdRes.fm_near_collect)).getText().toString());
        row(list, 1).findViewById(FmIdRes.fm_near_collect).performClick();
        later(400);
        settle();
        assertFalse(CollectManager.getInstance().isCollect(channel.getRadioId()));
        assertTrue(kpi("collect=2") && sent(StatisticsKey.FM_NEAR_UNCOLLECT));
    }

    /** A long press opens the menu; the programme schedule opens ProgramFragment for the channel; offline it only tips. */
    @Test
    public void longPressMenuOpensProgrammeSchedule() {
        FmStartActivity a = startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        int p = list.getHeaderViewsCount() + 2;
        RadioEntry channel = (RadioEntry) list.getItemAtPosition(p);
        // a section header has no menu
        int h = list.getHeaderViewsCount();
        // Row 0 is a section header; the listener returns false and opens no menu.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), h, h));
        View item = row(list, 2);
        list.getOnItemLongClickListener().onItemLongClick(list, item, p, p);
        later(300);
        assertEquals(View.VISIBLE, row(list, 2).findViewById(FmIdRes.fm_list_item_child_view).getVisibility());
        // Going offline only after the menu is open, so the offline path is taken by the menu's
        // button.
        EnvironmentManager.setOnline(false);
        row(list, 2).findViewById(FmIdRes.fm_near_show_program).performClick();
        later(400);
        assertEquals("当前为离线模式，请切换到在线模式后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(top(a) instanceof ProgramFragment);
        EnvironmentManager.setOnline(true);
        // The menu is opened again before the online tap.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), p, p);
        later(300);
        row(list, 2).findViewById(FmIdRes.fm_near_show_program).performClick();
        later(400);
        Fragment page = top(a);
        assertTrue(page instanceof ProgramFragment);
        assertEquals(channel.getName(), page.getArguments().getString("radioName"));
        assertEquals(channel.getRadioId(), page.getArguments().getLong("radioKey"));
        assertTrue(sent(StatisticsKey.FM_NEAR_SHOW_PROGRAM));
    }

    /** The menu animator tells its listener about an expand, with no row collapsing. */
    @Test
    public void menuAnimationListenerHearsExpand() {
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        row(list, 1);
        final List<String> heard = new ArrayList<String>();
        // Position 1 expands, and -1 collapses no row. The row is brought on screen first so it
        // has a view to animate.
        QuickMenuAnimator.startMenuAnimation(1, -1, list, new Animation.AnimationListener() {
            public void onAnimationStart(Animation a) { heard.add("start"); }
            public void onAnimationEnd(Animation a) { heard.add("end"); }
            public void onAnimationRepeat(Animation a) { }
        });
        later(300);
        assertEquals(Arrays.asList("start", "end"), heard);
    }

    /** Share from the row menu opens the share panel for the channel; with no network it only toasts. */
    @Test
    public void rowMenuShare() {
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        row(list, 1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        row(list, 1).findViewById(FmIdRes.fm_near_share).performClick();
        later(400);
        Activity panel = sharePanel();
        assertTrue(visibleText(panel.getWindow().getDecorView()).contains("新浪微博"));
        assertTrue(sent(StatisticsKey.FM_NEAR_SHARE));
        panel.finish();

        // With no network type set, share must only toast and start no activity.
        network(-1);
        row(list, 1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        row(list, 1).findViewById(FmIdRes.fm_near_share).performClick();
        later(400);
        assertEquals(RuntimeEnvironment.getApplication().getString(FmStringRes.comm_no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A collect made on another page (the all page) reaches the open menu row of this page. */
    @Test
    public void collectBroadcastSyncsOpenRow() {
        startApp();
        ListView list = list(near(), FmIdRes.fm_near_listview);
        RadioEntry channel = (RadioEntry) list.getItemAtPosition(list.getHeaderViewsCount() + 1);
        CollectManager.getInstance().setCollect(channel, false, 2);
        row(list, 1).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        assertEquals("收藏", ((TextView) row(list, 1).findViewById(FmIdRes.fm_near_collect)).getText().toString());
        // A collect made outside this page, through CollectManager directly; settle lets it reach
        // the open row's label.
        CollectManager.getInstance().setCollect(channel, true, 2);
        settle();
        assertEquals("已收藏", ((TextView) row(list, 1).findViewById(FmIdRes.fm_near_collect)).getText().toString());
    }
}

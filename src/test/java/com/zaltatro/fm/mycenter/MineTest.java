/*
 * Robolectric tests of the "mine" tab: its short favourite and recent lists, the full recent and
 * collect pages with their row menu and edit mode, and CollectManager's store and broadcasts.
 * Stations are stored directly through RadioListDao (type 1 favourite, type 2 recent, listen times
 * set so that the first key is newest) before the app is started and the third tab opened. Tests
 * then tap rows and buttons and check the visible text, the adapter's rows, the player's current
 * station and queue, the DAO row counts, toasts and broadcast intents. Timing matters: later()
 * idles the main looper past the 300 ms delays and 200 ms menu animations before views are read.
 */
package com.zaltatro.fm.mycenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.res.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The mine page, the recent and collect pages with their edit mode, and the favourites store. */
@RunWith(RobolectricTestRunner.class)
public class MineTest extends FmTestBase {

    /**
     * The started activity, set by startOnMine; top() and the options-menu checks read it, so they
     * need startOnMine first.
     */
    private FmStartActivity app;

    /**
     * Releasing the shared player before each test keeps an earlier test's playback from showing
     * through playing().
     */
    @Before
    public void resetPlayer() {
        PlaybackService.getInstance().release();
    }

    /**
     * Builds a station named "台" plus its key, e.g. key 3 gives "台3", which is what visibleText
     * shows.
     */
    private static RadioEntry station(long key) {
        RadioEntry e = new RadioEntry();
        e.setRadioId(key);
        e.setName("台" + key);
        return e;
    }

    /** Stores stations of a type (1 favourite, 2 recent) with old add times, the first newest. */
    private static void store(int type, long... keys) {
        for (int i = 0; i < keys.length; i++) {
            RadioEntry e = station(keys[i]);
            e.setType(type);
            e.setListenTime(1000 - i);
            RadioListDao.getInstance().insert(e);
        }
    }

    private static int count(int type) {
        // Counts the DAO's rows of one type through a bound selection argument.
        return RadioListDao.getInstance().count("type = ?", new String[] {String.valueOf(type)});
    }

    private ListView startOnMine() {
        app = startApp();
        // Reaches the main page through FMMainFragment's static instance; the third tab child is
        // the mine page.
        ViewGroup tabs = (ViewGroup) FMMainFragment.instance.getView().findViewById(R.id.fm_main_radio);
        tabs.getChildAt(2).performClick();
        settle();
        return (ListView) FMMainFragment.myFragment.getView().findViewById(R.id.fm_mine_all_list);
    }

    private static View row(ListView list, int pos) {
        // Turns an adapter position into a child index; only rows currently on screen have a
        // child, others give null.
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    private static void tap(ListView list, int pos) {
        // The position doubles as the row id in the click.
        list.performItemClick(row(list, pos), pos, pos);
        settle();
    }

    /** Lets the 300 ms delays and the 200 ms menu animations run out. */
    private static void later() {
        // 400 ms covers both the 300 ms and the 200 ms delays.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        settle();
    }

    private Fragment top() {
        // A pushed recent or collect page replaces the main fragment in the content container, so
        // this returns whichever is shown.
        return app.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static long playing() {
        RadioEntry e = PlaybackService.getInstance().getCurrent();
        // -1 means the player has no current station.
        return e == null ? -1 : e.getRadioId();
    }

    /** The mine page's rows as its adapter holds them (a page on top keeps it from laying out): "-" for headers and empty rows. */
    private static String rows(ListView mine) {
        // Reads the adapter, not the views, so it works while another page covers the list; each
        // item must be a RadioEntry, and headers and empty rows have a null name.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mine.getAdapter().getCount(); i++) {
            String name = ((RadioEntry) mine.getAdapter().getItem(i)).getName();
            sb.append(name == null ? "-" : name).append(' ');
        }
        return sb.toString().trim();
    }

    private static PopupWindow footer() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void minePageShowsTwoOfEachPlaysFromTheFullListAndReloads() {
        store(2, 1, 2, 3);
        store(1, 1);
        ListView list = startOnMine();
        // Three recents are stored but only two are listed, so the recent header shows "更多"; with
        // one favourite the favourites header keeps its more button hidden.
        assertEquals("我的收藏\n台1\n最近收听\n更多\n台1\n台2\n", visibleText(list));
        assertFalse(row(list, 0).findViewById(R.id.fm_common_head_more).isShown());

        // Positions: 0 favourites header, 1 台1, 2 recent header, 3 台1, 4 台2; so 4 plays station 2.
        tap(list, 4); // second recent row
        assertEquals(2, playing());
        assertEquals(PlaybackService.STATE_PLAYING, PlaybackService.getInstance().getState());
        List<Long> queue = new ArrayList<Long>();
        for (RadioEntry e : PlaybackService.getInstance().getQueue()) queue.add(e.getRadioId());
        // The queue holds all three recents although the mine page lists only two.
        assertTrue(queue.toString(), queue.containsAll(java.util.Arrays.asList(1L, 2L, 3L)));
        // the host stores the play as a recent and broadcasts it: the page reloads
        assertEquals("我的收藏\n台1\n最近收听\n更多\n台2\n台1\n", visibleText(list));

        // The new favourite comes first, so the recent header moves to position 3.
        CollectManager.getInstance().setCollect(station(3), true, 0);
        settle();
        assertEquals("我的收藏\n台3\n台1\n最近收听\n更多\n台2\n台1\n", visibleText(list));

        row(list, 3).findViewById(R.id.fm_common_head_more).performClick();
        settle();
        assertTrue(top() instanceof RecentFragment);
        assertEquals("最近收听\n台2\n台1\n台3\n", visibleText(top().getView()));
    }

    @Test
    public void headersAndEmptyRowsPlayNothing() {
        store(1, 7);
        store(2, 8);
        ListView list = startOnMine();
        tap(list, 1);
        assertEquals(7, playing());
        tap(list, 0); // favourites header: played index -1 before the mend
        tap(list, 2); // recent header
        assertEquals(7, playing());
        assertEquals(PlaybackService.STATE_PLAYING, PlaybackService.getInstance().getState());
    }

    @Test
    public void quickMenuCollectsUncollectsAndDeletesRecentRows() {
        store(2, 1, 2);
        ListView list = startOnMine();
        // With no favourite, position 1 is the empty row, so the first recent 台1 is at 3 and 台2 at
        // 4.
        assertEquals("我的收藏\n暂无收藏的电台\n最近收听\n台1\n台2\n", visibleText(list));

        View r = row(list, 3);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        assertTrue(r.findViewById(R.id.fm_mine_item_child_view).isShown());
        assertEquals("收藏", text(r.findViewById(R.id.fm_mine_collect)));
        assertTrue(r.findViewById(R.id.fm_mine_delete).isShown());
        r.findViewById(R.id.fm_mine_collect).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        later();
        assertTrue(CollectManager.getInstance().isCollect(1));
        assertEquals("我的收藏\n台1\n最近收听\n台1\n台2\n", visibleText(list));

        // After collecting, position 1 holds 台1 as a favourite.
        r = row(list, 1); // the favourite: no delete, collect reads collected
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        assertEquals("已收藏", text(r.findViewById(R.id.fm_mine_collect)));
        assertFalse(r.findViewById(R.id.fm_mine_delete).isShown());
        r.findViewById(R.id.fm_mine_collect).performClick();
        later();
        assertFalse(CollectManager.getInstance().isCollect(1));
        assertEquals("我的收藏\n暂无收藏的电台\n最近收听\n台1\n台2\n", visibleText(list));

        // After the uncollect, the empty row is back and 台2 is again at 4.
        r = row(list, 4);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        r.findViewById(R.id.fm_mine_delete).performClick();
        assertEquals("已从最近收听中移除", ShadowToast.getTextOfLatestToast());
        later();
        assertEquals(1, count(2));
        assertEquals("我的收藏\n暂无收藏的电台\n最近收听\n台1\n", visibleText(list));
    }

    @Test
    public void deletingTheFirstRecentRowShowsTheNextOneAtOnce() {
        store(2, 1, 2);
        ListView list = startOnMine();
        View r = row(list, 3);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        r.findViewById(R.id.fm_mine_delete).performClick();
        // Only 100 ms pass, short of the 300 ms reload, so the next row must already show without
        // the reload.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // frames before the reload at 300 ms
        assertEquals("我的收藏\n暂无收藏的电台\n最近收听\n台2\n", visibleText(list));
    }

    @Test
    public void aRebindWhileTheMenuAnimatesLeavesTheMenuToTheAnimation() {
        store(2, 1, 2);
        ListView list = startOnMine();
        View r = row(list, 3);
        // The menu view is taken before the clicks so that the same view can be checked after the
        // rebind.
        View menu = r.findViewById(R.id.fm_mine_item_child_view);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        r.findViewById(R.id.fm_mine_more_btn_view).performClick(); // starts the 200 ms collapse
        // a redraw (player callback, onResume) and a layout pass between two animation frames
        FMMainFragment.myFragment.refresh();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // The refresh and the layout pass happen between animation frames and must not hide the
        // menu early.
        assertTrue("the redraw cut the collapse short", menu.getVisibility() == View.VISIBLE);
        later();
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void recentPageEditModeDeletesTheChosenAndClosesWhenEmpty() {
        store(2, 1, 2, 3);
        ListView mine = startOnMine();
        // With no favourites, position 2 is the recent header and its more button opens the recent
        // page.
        row(mine, 2).findViewById(R.id.fm_common_head_more).performClick();
        settle();
        RecentFragment page = (RecentFragment) top();
        View v = page.getView();
        ListView list = (ListView) v.findViewById(R.id.fm_all_list);
        assertEquals("最近收听", text(v.findViewById(R.id.fm_common_title_txt)));
        assertTrue(v.findViewById(R.id.fm_common_title_back_image).isShown());
        assertTrue(v.findViewById(R.id.fm_common_title_menu).isShown());
        View edit = v.findViewById(R.id.fm_common_title_edit);
        assertTrue(edit.isShown());

        // The recent page lists 台1, 台2, 台3 by position, so position 2 plays station 3.
        tap(list, 2);
        assertEquals(3, playing());
        assertEquals("台3\n台1\n台2\n", visibleText(list)); // the play made it the newest

        edit.performClick();
        settle();
        assertFalse(edit.isShown());
        assertTrue(v.findViewById(R.id.fm_edit_head).isShown());
        assertTrue(row(list, 0).findViewById(R.id.fm_item_select).isShown());
        PopupWindow bar = footer();
        assertTrue(bar.isShowing());
        bar.getContentView().performClick(); // nothing chosen yet
        assertEquals("请先选择电台", ShadowToast.getTextOfLatestToast());
        // Position 0 is now 台3; in edit mode the tap only checks it.
        tap(list, 0);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.fm_item_select)).isChecked());
        assertEquals("已选1个", text(v.findViewById(R.id.fm_checkCount)));
        assertEquals(3, playing()); // a tap in edit mode only chooses
        bar.getContentView().performClick();
        settle();
        assertEquals("已删除所选电台", ShadowToast.getTextOfLatestToast());
        assertEquals(2, count(2));
        assertEquals("台1\n台2\n", visibleText(list));
        // The mine page's adapter reads: favourites header, empty row, recent header, then the two
        // remaining recents.
        assertEquals("- - - 台1 台2", rows(mine));

        CheckBox all = (CheckBox) v.findViewById(R.id.fm_checkall);
        all.performClick();
        settle();
        assertEquals("已选2个", text(v.findViewById(R.id.fm_checkCount)));
        bar.getContentView().performClick();
        // later() rather than settle: when the last recents are deleted the bar closes and the
        // page returns to the main fragment, which is checked after the delays.
        later();
        assertEquals(0, count(2));
        assertFalse(bar.isShowing());
        assertTrue(top() instanceof FMMainFragment);
        assertEquals("我的收藏\n暂无收藏的电台\n最近收听\n暂无最近收听的电台\n", visibleText(mine));
    }

    @Test
    public void deletingOneRecentRowOnTheRecentPageTellsTheMinePage() {
        store(2, 1, 2, 3);
        ListView mine = startOnMine();
        row(mine, 2).findViewById(R.id.fm_common_head_more).performClick();
        settle();
        ListView list = (ListView) top().getView().findViewById(R.id.fm_all_list);
        View r = row(list, 0);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        // Here the row menu's delete layout is clicked, not the delete text used on the mine page.
        r.findViewById(R.id.fm_mine_delete_layout).performClick();
        later();
        assertEquals("台2\n台3\n", visibleText(list));
        assertEquals("- - - 台2 台3", rows(mine));
    }

    @Test
    public void collectPageRowMenuAndEditModeUncollectAndTheBackButtonCloses() {
        // Four favourites; position 0 of the mine list is the favourites header with its more
        // button.
        store(1, 1, 2, 3, 4);
        ListView mine = startOnMine();
        row(mine, 0).findViewById(R.id.fm_common_head_more).performClick();
        settle();
        CollectFragment page = (CollectFragment) top();
        View v = page.getView();
        ListView list = (ListView) v.findViewById(R.id.fm_all_list);
        assertEquals("我的收藏", text(v.findViewById(R.id.fm_common_title_txt)));
        assertEquals("台1\n台2\n台3\n台4\n", visibleText(list));

        View r = row(list, 0);
        r.findViewById(R.id.fm_mine_more_btn_view).performClick();
        later();
        assertEquals("取消收藏", text(r.findViewById(R.id.fm_mine_collect)));
        assertFalse(r.findViewById(R.id.fm_mine_delete).isShown());
        r.findViewById(R.id.fm_mine_collect_layout).performClick();
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
        later();
        assertFalse(CollectManager.getInstance().isCollect(1));
        assertEquals("台2\n台3\n台4\n", visibleText(list));
        // The adapter holds the favourites header, two favourites, the recent header and the empty
        // recent row.
        assertEquals("- 台2 台3 - -", rows(mine));

        v.findViewById(R.id.fm_common_title_edit).performClick();
        settle();
        // Positions 1 and 2 are 台3 and 台4 after 台1 was uncollected, leaving 台2.
        tap(list, 1);
        tap(list, 2);
        assertEquals("已选2个", text(v.findViewById(R.id.fm_checkCount)));
        footer().getContentView().performClick();
        settle();
        assertEquals("已取消收藏所选电台", ShadowToast.getTextOfLatestToast());
        assertEquals("台2\n", visibleText(list));
        assertEquals("- 台2 - -", rows(mine));
        v.findViewById(R.id.fm_common_title_edit_cancel).performClick();
        settle();
        assertFalse(footer().isShowing());
        assertFalse(row(list, 0).findViewById(R.id.fm_item_select).isShown());

        v.findViewById(R.id.fm_common_title_back_image).performClick();
        settle();
        assertTrue(top() instanceof FMMainFragment);
    }

    @Test
    public void withoutNetworkATapOnlyTipsAndTheTitleAndTopBroadcastScrollUp() {
        // Twenty recents, keys 100 to 119, make the list long enough to scroll to row 15.
        long[] keys = new long[20];
        for (int i = 0; i < keys.length; i++) keys[i] = 100 + i;
        store(2, keys);
        ListView mine = startOnMine();
        row(mine, 2).findViewById(R.id.fm_common_head_more).performClick();
        settle();
        View v = top().getView();
        ListView list = (ListView) v.findViewById(R.id.fm_all_list);

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-network case; the tap then shows a tip and plays
        // nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(list, 0);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, playing());

        list.setSelection(15);
        settle();
        // The action_radio_top broadcast scrolls the recent page back to its first row.
        BroadcastHelper.sendBroadcast(new Intent("action_radio_top"));
        settle();
        assertEquals(0, list.getFirstVisiblePosition());

        list.setSelection(15);
        settle();
        View title = v.findViewById(R.id.fm_common_title_bar_root);
        // Two ACTION_DOWN events on the title bar act as a double tap; later() lets the delayed
        // scroll run.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        later();
        assertEquals(0, list.getFirstVisiblePosition());

        assertEquals(null, shadowOf(app).getOptionsMenu());
        v.findViewById(R.id.fm_common_title_menu).performClick();
        settle();
        assertNotNull(shadowOf(app).getOptionsMenu());
    }

    @Test
    public void collectManagerStoresBroadcastsAndForgetsFavouritesOnLogout() {
        startApp();
        final List<Intent> sent = new ArrayList<Intent>();
        // Records every KG_ACTION_COLLECT_DATA broadcast so that their count and extras can be
        // checked.
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("KG_ACTION_COLLECT_DATA"));
        CollectManager cm = CollectManager.getInstance();
        store(2, 5);
        assertTrue(cm.isCollectionEmpty());
        assertFalse(cm.isCollect(5)); // a recent is no favourite

        // Collecting the same station twice stores one row but sends two broadcasts; the first
        // carries collect=true and the page code 3.
        cm.setCollect(station(5), true, 3);
        cm.setCollect(station(5), true, 3);
        settle();
        assertTrue(cm.isCollect(5));
        assertFalse(cm.isCollectionEmpty());
        assertEquals(1, count(1));
        assertEquals(2, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("collect", false));
        assertEquals(3, sent.get(0).getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));

        // Uncollecting sends a third broadcast with collect=false.
        cm.setCollect(station(5), false, 0);
        settle();
        assertFalse(cm.isCollect(5));
        assertFalse(sent.get(2).getBooleanExtra("collect", true));

        store(1, 6, 7);
        // Logout removes the stored favourites 6 and 7 with one more broadcast, four in all, and
        // keeps the recent row.
        cm.resetCollectWhenLogout();
        settle();
        assertTrue(cm.isCollectionEmpty());
        assertEquals(1, count(2)); // the recents stay
        assertEquals(4, sent.size());
        assertFalse(sent.get(3).getBooleanExtra("collect", true));
    }
}

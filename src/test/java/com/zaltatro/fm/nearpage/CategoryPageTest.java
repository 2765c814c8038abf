/*
 * Robolectric tests that open a category page from the nearby page's two-page grid and check what
 * it asks the fake server, what its list shows, and what taps, retry and the row menu do. `open`
 * moves the grid pager to the page that holds the tag, taps the cell and hands back the top
 * fragment. `asked` searches the requests the fake server has recorded. Each test starts the app
 * fresh and uses the shared helpers in NearPageTest for rows, delays and statistics.
 */
package com.zaltatro.fm.nearpage;

import static com.zaltatro.fm.nearpage.NearPageTest.later;
import static com.zaltatro.fm.nearpage.NearPageTest.list;
import static com.zaltatro.fm.nearpage.NearPageTest.near;
import static com.zaltatro.fm.nearpage.NearPageTest.row;
import static com.zaltatro.fm.nearpage.NearPageTest.sent;
import static com.zaltatro.fm.nearpage.NearPageTest.songName;
import static com.zaltatro.fm.nearpage.NearPageTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.program.ProgramFragment;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmStringRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import fmserver.FmServer;

/** A category's page (FmCategoryChannelFragment) opened from the nearby page's grid, and its rows' menu. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPageTest extends FmTestBase {

    /** Taps the grid cell of the category (tag 0..11) and returns the page it opens. */
    private static FmCategoryChannelFragment open(FmStartActivity a, String tag) {
        // `near()` throws an AssertionError when the main fragment has no nearby page, so a broken
        // start fails here and not on a null.
        FmNearFragment near = near();
        // Tags 0 to 5 sit on the grid's first page and 6 to 11 on the second; for example, "8"
        // parses to 8, which is not below 6, so pager item 1 is shown.
        near.getCategoryPager().setCurrentItem(Integer.parseInt(tag) < 6 ? 0 : 1);
        // Lets the page change run before the lookup, so the tapped cell is on the shown page.
        settle();
        // Throws a NullPointerException when no view carries the tag, which makes the test fail.
        near.getView().getRootView().findViewWithTag(tag).performClick();
        // Runs the fragment transaction the tap starts, so `top` sees the new page and not the
        // nearby page.
        settle();
        // Throws a ClassCastException when the tap opened anything else.
        return (FmCategoryChannelFragment) top(a);
    }

    private static boolean asked(String path) {
        // Iterates over a copy, so requests recorded during the loop cannot break the iteration.
        for (String r : new ArrayList<String>(FmServer.received)) {
            // Matches by suffix, so a prefix such as a host or version segment does not matter.
            if (r.endsWith(path)) return true;
        }
        // Also returns false when nothing has been recorded.
        return false;
    }

    /** 音乐 loads its typed list with song names; a tap plays the row with the page's list as queue and marks it. */
    @Test
    public void categoryLoadsSongNamesAndPlays() throws Exception {
        // Resets the shared player, so the state, queue and current entry asserted below come from
        // this test only.
        PlaybackService.getInstance().release();
        FmStartActivity a = startApp();
        FmCategoryChannelFragment page = open(a, "6");
        // The category's tag is sent as `type_key`, with type 2.
        assertTrue(asked("program_info_list/type/2/type_key/6"));
        ListView list = list(page, FmIdRes.fm_location_listview);
        NearChannelAdapter adapter = (NearChannelAdapter) list.getAdapter();
        assertEquals(4, adapter.getCount());
        assertEquals("音乐之声", adapter.getEntry(0).getName());
        // The station name is the failure message, so a failure shows which station came back
        // without a song.
        for (RadioEntry e : adapter.getEntries()) assertNotNull(e.getName(), songName(e));
        assertEquals("青花瓷", songName(adapter.getEntry(0)));

        // `row` scrolls the list until position 1 has a view; position and id are both 1.
        list.performItemClick(row(list, 1), 1, 1);
        settle();
        PlaybackService player = PlaybackService.getInstance();
        assertEquals(PlaybackService.STATE_PLAYING, player.getState());
        assertEquals(adapter.getEntry(1).getRadioId(), player.getCurrent().getRadioId());
        // The page's 4 entries plus one extra entry at each end of the queue gives 6.
        assertEquals(4 + 2, player.getQueue().length);
        assertTrue(sent(StatisticsKey.PLAY_CATEGORY_6_RADIO));
        // Only the tapped row shows the playing mark; the next line checks that its neighbour does
        // not.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(FmIdRes.fm_near_play_mark).getVisibility());
    }

    /** 热播榜 (category 0) loads the hot list, most listened first; action_radio_top scrolls back to the top. */
    @Test
    public void hotCategoryAndScrollToTop() {
        FmStartActivity a = startApp();
        FmCategoryChannelFragment page = open(a, "0");
        assertEquals("热播榜", page.getArguments().getString("fm_near_category_title"));
        // The hot category uses the `hot_list` path with two zero segments, not the typed list.
        assertTrue(asked("hot_list/0/0"));
        ListView list = list(page, FmIdRes.fm_location_listview);
        assertEquals("中国之声", ((RadioEntry) list.getItemAtPosition(0)).getName());
        // Scrolling the last row into view moves the first visible position above 0, so the next
        // lines really test the scroll back.
        row(list, list.getCount() - 1);
        assertTrue(list.getFirstVisiblePosition() > 0);
        // The broadcast goes out through the app's own helper, and the page scrolls back to the
        // top when it receives it.
        BroadcastHelper.sendBroadcast(new Intent("action_radio_top"));
        settle();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    /** A category whose fetch fails (体育 has no stations) shows retry, and retry asks again. */
    @Test
    public void failedFetchShowsRetry() {
        FmStartActivity a = startApp();
        FmCategoryChannelFragment page = open(a, "3");
        View refresh = page.getView().findViewById(FmIdRes.fm_location_refresh_layout);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        // The loading view must be gone once retry is shown, or both would overlap.
        assertEquals(View.GONE, page.getView().findViewById(FmIdRes.fm_location_loading_layout).getVisibility());
        // Clearing the record means `asked` below can only match the request the retry tap makes.
        FmServer.received.clear();
        page.getView().findViewById(FmIdRes.btn_refresh).performClick();
        // The retry tap acts after a delay; 200 ms of main-looper time lets it run.
        later(200);
        settle();
        assertTrue(asked("program_info_list/type/2/type_key/3"));
        // The fake server fails again, so retry stays visible.
        assertEquals(View.VISIBLE, refresh.getVisibility());
    }

    /** The row menu on a category page: collect (stored, toast, statistic), programme schedule, share. */
    @Test
    public void rowMenuCollectProgrammeShare() {
        FmStartActivity a = startApp();
        FmCategoryChannelFragment page = open(a, "8");
        ListView list = list(page, FmIdRes.fm_location_listview);
        RadioEntry channel = (RadioEntry) list.getItemAtPosition(0);
        // Starts from a channel that is not collected, so the check after the tap proves this tap
        // stored it.
        CollectManager.getInstance().setCollect(channel, false, 2);

        row(list, 0).findViewById(FmIdRes.fm_near_more_layout).performClick();
        later(300);
        // 300 ms lets the menu's expand animation finish before the row's menu is read.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(FmIdRes.fm_list_item_child_view).getVisibility());
        row(list, 0).findViewById(FmIdRes.fm_near_collect_layout).performClick();
        later(400);
        assertTrue(CollectManager.getInstance().isCollect(channel.getRadioId()));
        assertEquals(RuntimeEnvironment.getApplication().getString(FmStringRes.fm_collect_success_tip), ShadowToast.getTextOfLatestToast());
        assertTrue(sent(StatisticsKey.FM_COLLECT));

        row(list, 0).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        row(list, 0).findViewById(FmIdRes.fm_near_share_layout).performClick();
        later(500);
        // Closes the share panel, so the menu taps that follow reach the app's window.
        sharePanel().finish();
        assertTrue(sent(StatisticsKey.FM_SHARE));

        row(list, 0).findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        later(300);
        row(list, 0).findViewById(FmIdRes.fm_near_show_program_layout).performClick();
        later(400);
        Fragment programme = top(a);
        assertTrue(programme instanceof ProgramFragment);
        assertEquals("北京交通广播", programme.getArguments().getString("radioName"));
        // The first row of the traffic category is key 2003, which reaches the schedule page as
        // `radioKey`.
        assertEquals(2003L, programme.getArguments().getLong("radioKey"));
    }
}

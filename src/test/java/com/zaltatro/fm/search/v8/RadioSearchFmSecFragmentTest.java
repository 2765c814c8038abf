/*
 * Tests the FM search results page opened with a keyword: the list it loads from the server, the
 * collect label, playback on tap, and retry after offline mode. open stores the keyword in the
 * default shared preferences, subscribes a Counts object to the EventBus and a receiver to the
 * load-status broadcast, and only then starts the page, so both record its first load. tearDown
 * unsubscribes the counter and switches back to online.
 */
package com.zaltatro.fm.search.v8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.common.base.ResultCountEvent;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class RadioSearchFmSecFragmentTest extends FmTestBase {
    /**
     * EventBus subscriber that records each ResultCountEvent as one number.
     */
    public static class Counts {
        final List<Integer> counts = new ArrayList<Integer>();

        public void onEvent(ResultCountEvent e) {
            // Encodes an event as type times 1000 plus count. For example, type 1 with 4 results
            // gives 1004. This reads correctly only while count stays below 1000.
            counts.add(e.type * 1000 + e.count);
        }
    }

    private final Counts counts = new Counts();
    /**
     * Load statuses in arrival order, taken from the broadcast's extra; a broadcast without it
     * adds 0.
     */
    private final List<Integer> statuses = new ArrayList<Integer>();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(counts);
        EnvironmentManager.setOnline(true);
    }

    /** Stores the keyword as the host's search page does and opens the results page through startFragment. */
    private RadioSearchFmSecFragment open(String keyword) {
        FmStartActivity activity = startApp();
        // commit writes synchronously, so the keyword is stored before the page starts and reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("radio_search_key", keyword).commit();
        EventBus.getDefault().register(counts);
        BroadcastHelper.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("kg_action_radio_search_fm_load_status", 0));
            }
        }, new IntentFilter("kg_action_radio_search_fm_load_status"));
        // Starts the request log empty so the checks see only this page's requests.
        FmServer.received.clear();
        Bundle args = new Bundle();
        args.putInt("fm_near_category_index", 0);
        FMMainFragment.instance.startFragment(RadioSearchFmSecFragment.class, args);
        settle();
        // The results page is looked up in the activity's own fragment manager, not in
        // FMMainFragment's child manager.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RadioSearchFmSecFragment) return (RadioSearchFmSecFragment) f;
        }
        throw new AssertionError("no results page");
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(FmIdRes.fm_near_channel_name)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void listsTheServersMatchesAndPlaysOnTap() {
        RadioSearchFmSecFragment page = open("北京");
        View root = page.getView();
        ListView list = (ListView) root.findViewById(FmIdRes.fm_location_listview);
        // The four matches are listed in server order. Their song names are fetched in one request
        // whose keys are joined with *.
        assertEquals("北京新闻广播 北京音乐广播 北京交通广播 北京文艺广播", names(list));
        assertEquals(View.VISIBLE, root.findViewById(FmIdRes.fm_location_content).getVisibility());
        assertTrue(FmServer.received.toString(), received("song_list/2001*2002*2003*2004"));
        // A single count event of type 1 with 4 results, and a single load status of 1.
        assertEquals("[1004]", counts.counts.toString());
        assertEquals("[1]", statuses.toString());

        // another page collects a station: the open menu's label follows
        list.getAdapter().getView(1, null, list).findViewById(FmIdRes.fm_near_more_layout).performClick();
        // Row 1's more menu is open when the collect broadcast arrives; a freshly bound row must
        // then read 取消收藏.
        settle();
        // The broadcast says a station was collected on another page, identified by page 1.
        Intent collect = new Intent("KG_ACTION_COLLECT_DATA").putExtra("collect", true).putExtra("KG_COLLECT_FROM_WHERE_PAGE", 1);
        BroadcastHelper.sendBroadcast(collect);
        settle();
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("取消收藏", ((TextView) row.findViewById(FmIdRes.fm_near_collect)).getText().toString());

        FmServer.received.clear();
        // Tapping row 2 plays station 2003 and sends a request carrying stype=7.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        settle();
        assertEquals(2003, PlaybackService.getInstance().getCurrent().getRadioId());
        assertTrue(FmServer.received.toString(), received("stype=7"));
    }

    /** Retry in offline mode shows the refresh view; retry again online reloads the matches and their song names. */
    @Test
    public void retryReloads() {
        RadioSearchFmSecFragment page = open("上海");
        View root = page.getView();
        ListView list = (ListView) root.findViewById(FmIdRes.fm_location_listview);
        // Offline, a click on the no-radio layout retries. 150 ms then lets its delayed load run,
        // which fails and adds status -1.
        EnvironmentManager.setOnline(false);
        root.findViewById(FmIdRes.fm_location_no_radio_layout).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        settle();
        assertEquals(View.VISIBLE, root.findViewById(FmIdRes.fm_location_refresh_layout).getVisibility());
        assertEquals(View.GONE, root.findViewById(FmIdRes.fm_location_content).getVisibility());
        assertEquals("[1, -1]", statuses.toString());

        EnvironmentManager.setOnline(true);
        FmServer.received.clear();
        // Back online, the refresh button reloads the two matches and their song names.
        root.findViewById(FmIdRes.btn_refresh).performClick();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(150));
        settle();
        assertEquals(View.VISIBLE, root.findViewById(FmIdRes.fm_location_content).getVisibility());
        assertEquals("上海新闻广播 上海流行音乐", names(list));
        // One count event from the first load and one from the retry, each of type 1 with 2
        // results.
        assertEquals("[1002, 1002]", counts.counts.toString());
        assertTrue(FmServer.received.toString(), received("song_list/3001*3002"));
    }
}

/*
 * Robolectric tests of the FM main page: its three-tab pager and the pages behind each tab, the
 * title-bar buttons, the start-up work and how it is undone when the main fragment goes away, and
 * how the page reacts to player errors and the song-info broadcast. Each test starts the app
 * through the base class, acts on views found by resource id, then checks the views, the pager's
 * adapter, Robolectric shadows, the statistics events and the requests the test server recorded. A
 * @Before step clears static singletons and player state so that no test sees another's prefs,
 * callbacks or events. Private helpers at the end find the main fragment and pager pages, copy the
 * event keys, and simulate scrolls and raw touches.
 */
package com.zaltatro.fm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Instrumentation;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.poll.PollService;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.allpage.FmAllFragment;
import com.zaltatro.fm.allpage.FmProvinceFragment;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.mycenter.MyFragment;
import com.zaltatro.fm.nearpage.FmNearFragment;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.search.LocationPopupWindow;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest extends FmTestBase {
    /**
     * Application of the current Robolectric run, reassigned before each test; used for shadows
     * and as the home of hosts.json.
     */
    private Application app;

    /**
     * Nulling each class's static instance makes the next getPrefs/getInstance build a new object
     * on this run's application, so values written in an earlier test cannot leak in.
     */
    @Before
    public void freshStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // singletons that keep an earlier test's context (and so its prefs)
        for (Class<?> c : new Class<?>[] {UrlPrefs.class, MessagePrefs.class, KpiStatistics.class, LocationPopupWindow.class}) {
            // getDeclaredField throws if a listed class has no field named instance, which fails
            // the setup of every test.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // The field is static, so the receiver passed to set is null.
            f.set(null, null);
        }
        // player callbacks (FmPlayAdapter's) left by earlier tests' pages
        Field callbacks = PlaybackService.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        ((List<?>) callbacks.get(PlaybackService.getInstance())).clear();
        PlaybackService.getInstance().release();
        // Emptying the shared event list means keys() only reports keys recorded during the
        // current test.
        ServiceHelper.EVENTS.clear();
        // titleButtons switches to offline mode, so every test starts online again.
        EnvironmentManager.setOnline(true);
    }

    /** The first tab is "附近" and shows the near page, the second "全部" the all-stations page (issue 19). */
    @Test
    public void pagesFollowTheirTabs() {
        FmStartActivity a = startApp();
        View root = main(a).getView();
        assertEquals("收音机", ((TextView) root.findViewById(FmIdRes.fm_common_title_txt)).getText().toString());
        ViewGroup tabs = (ViewGroup) root.findViewById(FmIdRes.fm_main_radio);
        ViewPager pager = (ViewPager) root.findViewById(FmIdRes.fm_mPager);
        assertEquals(Arrays.asList("附近", "全部", "我的"), Arrays.asList(text(tabs.getChildAt(0)), text(tabs.getChildAt(1)), text(tabs.getChildAt(2))));
        FmNearFragment near = (FmNearFragment) page(pager, 0);
        assertTrue(page(pager, 1) instanceof FmAllFragment);
        assertTrue(page(pager, 2) instanceof MyFragment);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(visibleText(near.getView()).contains("热播榜"));
        // The first tab's key is already recorded after start-up, before any tab is clicked.
        assertTrue(keys().contains(StatisticsKey.FM_CLICK_TAB_FIRST));

        tabs.getChildAt(1).performClick();
        settle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(visibleText(page(pager, 1).getView()).contains("北京新闻广播"));
        assertTrue(keys().contains(StatisticsKey.FM_CLICK_TAB_SECOND));
        // Opening the all-stations tab sends a request whose query carries stype=7, as recorded by
        // the test server.
        assertTrue(received("stype=7"));
        // The near page's category pager is hidden while another tab is shown and comes back with
        // its own tab.
        assertEquals(View.GONE, near.getCategoryPager().getVisibility());

        tabs.getChildAt(0).performClick();
        settle();
        assertEquals(View.VISIBLE, near.getCategoryPager().getVisibility());
        ListView list = (ListView) near.getView().findViewById(FmIdRes.fm_near_listview);
        // tapping the shown tab again scrolls its page to the top
        scrollDown(list);
        tabs.getChildAt(0).performClick();
        settle();
        assertEquals(0, list.getFirstVisiblePosition());
        // so does a double tap on the title
        scrollDown(list);
        View title = root.findViewById(FmIdRes.fm_common_title);
        // Two presses with the same uptime act as a double tap; the 200 ms idle lets delayed work
        // from them run before the scroll position is read.
        press(title);
        press(title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test
    public void titleButtons() {
        FmStartActivity a = startApp();
        FMMainFragment main = main(a);
        View root = main.getView();
        root.findViewById(FmIdRes.fm_common_title_category).performClick();
        settle();
        assertTrue(shadowOf(app).getLatestPopupWindow() instanceof LocationPopupWindow);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // The options menu is null until the title's menu button opens it.
        assertEquals(null, shadowOf(a).getOptionsMenu());
        root.findViewById(FmIdRes.fm_common_title_menu).performClick();
        settle();
        assertTrue(shadowOf(a).getOptionsMenu() != null);

        // change province: offline gives the tip, online opens the province page
        EnvironmentManager.setOnline(false);
        root.findViewById(FmIdRes.fm_common_title_change_image).performClick();
        settle();
        assertEquals("当前为离线模式，请切换到在线模式后再试", ShadowToast.getTextOfLatestToast());
        // Offline, only the toast appears and no province page is pushed.
        assertFalse(main.getCurrentFragment() instanceof FmProvinceFragment);
        EnvironmentManager.setOnline(true);
        root.findViewById(FmIdRes.fm_common_title_change_image).performClick();
        settle();
        assertTrue(main.getCurrentFragment() instanceof FmProvinceFragment);
        assertTrue(keys().contains(StatisticsKey.FM_CLICK_CHANGE_PROVINCE));
        // Popping the province page makes the title's back button act on the main page again.
        a.getSupportFragmentManager().popBackStackImmediate();
        settle();

        root.findViewById(FmIdRes.fm_common_title_back_image).performClick();
        assertTrue(keys().contains(StatisticsKey.FM_CLICK_BACK));
        // The back button records its key and finishes the activity.
        assertTrue(a.isFinishing());
    }

    /** Start-up work: hosts from hosts.json (speed-tested on wifi), the poll service, the pack, the KPIs; undone on destroy. */
    @Test
    public void startUpWorkAndItsEnd() throws Exception {
        // Wifi is the network type under which the hosts get speed-tested; compare
        // mobileHostsAndKnownUser.
        network(ConnectivityManager.TYPE_WIFI);
        // Two hosts, one of them a local port 1; both still end up in the DNS list, each with
        // "/channel3/" appended.
        writeHosts("{\"default\":\"http://play.fmhost.example\",\"backup\":\"http://backup.fmhost.example\","
                + "\"hosts\":[\"http://cdn1.fmhost.example\",\"http://127.0.0.1:1\"]}");
        FmStartActivity a = startApp();
        UrlPrefs urls = UrlPrefs.getPrefs();
        assertEquals("http://play.fmhost.example", urls.getString("play_url", null));
        assertEquals("http://backup.fmhost.example", urls.getString("backup_play_url", null));
        List<String> dns = Arrays.asList(urls.getDnsList());
        assertEquals(2, dns.size());
        assertTrue(dns.contains("http://cdn1.fmhost.example/channel3/"));
        assertTrue(dns.contains("http://127.0.0.1:1/channel3/"));
        // The speed test fetches /testspeed/test.ts from each host, as seen here for the first
        // one.
        assertTrue(received("http://cdn1.fmhost.example/testspeed/test.ts"));
        assertTrue(received("/fm/speed"));
        assertTrue(received("/resource/source.zip"));
        assertTrue(received("stype=1&"));
        assertTrue(received("stype=6&"));
        // Once the stype=6 request has gone out, the new-user KPI flag is cleared.
        assertFalse(MessagePrefs.getPrefs().isNewUserForKpi());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertEquals(PollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // the poll repeats every 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(PollService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ((ViewGroup) main(a).getView().findViewById(FmIdRes.fm_main_radio)).getChildAt(2).performClick();
        settle();
        // Removing the main fragment runs its teardown: it saves last_page, unbinds the single
        // bound connection and stops PollService.
        a.getSupportFragmentManager().beginTransaction().remove(main(a)).commit();
        a.getSupportFragmentManager().executePendingTransactions();
        settle();
        assertEquals(2, MessagePrefs.getPrefs().getInt("last_page", -1));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(PollService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Clearing the started list first lets the next check prove that 30 s after teardown the
        // poll no longer restarts.
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    /** Off wifi the hosts keep the file's order untested; a known user sends no new-user KPI. */
    @Test
    public void mobileHostsAndKnownUser() throws Exception {
        // Off wifi, no speed test runs, so the DNS list keeps the file's order: h2 before h1.
        network(ConnectivityManager.TYPE_MOBILE);
        // With the new-user flag already false, stype=6 must not be sent while stype=1 still is.
        MessagePrefs.getPrefs().setNewUserForKpi(false);
        writeHosts("{\"default\":\"http://p.example\",\"backup\":\"http://b.example\",\"hosts\":[\"http://h2.example\",\"http://h1.example\"]}");
        startApp();
        assertEquals(Arrays.asList("http://h2.example/channel3/", "http://h1.example/channel3/"), Arrays.asList(UrlPrefs.getPrefs().getDnsList()));
        assertFalse(received("testspeed"));
        assertTrue(received("stype=1&"));
        assertFalse(received("stype=6&"));
    }

    /** The player's errors give their toast while the page is resumed, and none while it is paused. */
    @Test
    public void playerErrorToastsWhileResumed() {
        FmStartActivity a = startApp();
        playWhileNetworkDrops();
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Pausing through Instrumentation runs the activity's onPause; after it the same player
        // error must show no toast at all.
        new Instrumentation().callActivityOnPause(a);
        playWhileNetworkDrops();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The song-info broadcast fetches the song names of the page on show, only while the main page is resumed. */
    @Test
    public void songInfoBroadcastRefreshesShownPage() {
        FmStartActivity a = startApp();
        View root = main(a).getView();
        ((ViewGroup) root.findViewById(FmIdRes.fm_main_radio)).getChildAt(1).performClick();
        settle();
        // Clearing the recorded requests before each broadcast leaves only the requests that
        // broadcast caused.
        FmServer.received.clear();
        BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.refresh.song.info"));
        settle();
        // On the all-stations page, the song-list request joins the shown stations' ids with "*",
        // here 2001 and 2002.
        assertTrue(received("/v7/song_list/2001*2002"));
        ((ViewGroup) root.findViewById(FmIdRes.fm_main_radio)).getChildAt(0).performClick();
        settle();
        FmServer.received.clear();
        BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.refresh.song.info"));
        settle();
        assertTrue(received("/v7/song_list/"));
        // After onPause the broadcast must send no song-list request.
        new Instrumentation().callActivityOnPause(a);
        FmServer.received.clear();
        BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.msg.refresh.song.info"));
        settle();
        assertFalse(received("/v7/song_list/"));
    }

    /**
     * Starts one station on wifi, then drops the network (type -1), so the player reports a
     * network error; settle lets it arrive.
     */
    private void playWhileNetworkDrops() {
        network(ConnectivityManager.TYPE_WIFI);
        RadioEntry entry = new RadioEntry();
        entry.setRadioId(2001);
        entry.setName("北京新闻广播");
        // Index 0 selects the only entry of the list that is handed over to play.
        new FMMethods().putDataAndPlay(app, new ArrayList<RadioEntry>(Arrays.asList(entry)), 0);
        network(-1);
        settle();
    }

    /** With no hosts.json shipped, the host's start writes one from the config's play hosts, which follow the server. */
    @Test
    public void playHostsFollowTheConfigWhenNoneAreShipped() {
        network(ConnectivityManager.TYPE_WIFI);
        startApp();
        // fm.server is the test server's base URL; with no hosts.json it becomes both play URLs
        // and the only DNS entry.
        String base = System.getProperty("fm.server");
        assertEquals(base, UrlPrefs.getPrefs().getString("play_url", null));
        assertEquals(base, UrlPrefs.getPrefs().getString("backup_play_url", null));
        assertEquals(Arrays.asList(base + "/channel3/"), Arrays.asList(UrlPrefs.getPrefs().getDnsList()));
        assertTrue(received("/testspeed/test.ts"));
    }

    /** Ships hosts.json in the module's file dir, as the host does. */
    private void writeHosts(String json) throws Exception {
        // try-with-resources closes the stream even when write throws; the JSON is written as
        // UTF-8 bytes.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "hosts.json"))) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    private static FMMainFragment main(FmStartActivity a) {
        // The main fragment sits in the activity's content container; the cast fails when another
        // fragment has replaced it.
        return (FMMainFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Fragment page(ViewPager pager, int i) {
        // The cast requires the pager's adapter to be a FragmentPagerAdapter; i is the tab index.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static List<StatisticsKey> keys() {
        List<StatisticsKey> keys = new ArrayList<StatisticsKey>();
        // Copies the keys while holding EVENTS' monitor, so code that adds under the same lock
        // cannot change the list mid-loop.
        synchronized (ServiceHelper.EVENTS) {
            for (StatEvent e : ServiceHelper.EVENTS) keys.add(e.key);
        }
        return keys;
    }

    private static void scrollDown(ListView list) {
        // Selects the last row, then checks that the first visible row moved off 0.
        list.setSelection(list.getCount() - 1);
        settle();
        assertTrue(list.getFirstVisiblePosition() > 0);
    }

    /**
     * Sends a raw down/up pair at the view's centre through dispatchTouchEvent rather than
     * performClick, so touch listeners and gesture handling see it.
     */
    private static void press(View v) {
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}

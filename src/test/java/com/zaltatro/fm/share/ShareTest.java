/*
 * Tests station sharing to each target in the share panel, from a near-list row and from the play
 * page. Before and after every test, the share API classes' static flags are reset to installed
 * with a fixed WeChat API version, and their SHARED records and ServiceHelper.EVENTS are cleared,
 * because these statics outlive a test. shareFromRow opens the panel from a row's share button,
 * share calls RadioShareTask directly with the extras a page passes, and tap clicks a panel item
 * by index. The asserts show that index 0 is Weibo, 1 WeChat chat, 2 WeChat timeline, 3 QQ, 4
 * QZone and 5 the system chooser.
 */
package com.zaltatro.fm.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.share.model.QQShareApi;
import com.zaltatro.common.share.model.WeChatShareApi;
import com.zaltatro.common.share.model.WeiboShareApi;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.nearpage.FmNearFragment;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends FmTestBase {
    /**
     * Each share link is this base plus the station id, "/?source=" and a tag naming the target,
     * such as weixin or qq.
     */
    private static final String URL = "http://fm.radio.example/share/channel/";

    @Before
    public void resetStandIns() {
        QQShareApi.installed = WeChatShareApi.installed = WeiboShareApi.installed = true;
        WeChatShareApi.supportApiVersion = 0x27000D00;
        QQShareApi.SHARED.clear();
        WeChatShareApi.SHARED.clear();
        WeiboShareApi.SHARED.clear();
        ServiceHelper.EVENTS.clear();
    }

    @After
    public void restoreStandIns() {
        resetStandIns();
    }

    private static ListView nearList() {
        // Finds the near page among FMMainFragment's child fragments; it exists only after
        // startApp.
        for (Fragment f : FMMainFragment.instance.getChildFragmentManager().getFragments()) {
            if (f instanceof FmNearFragment) return (ListView) f.getView().findViewById(FmIdRes.fm_near_listview);
        }
        throw new AssertionError("no near page");
    }

    /** The first station row of the near page: its share view's tag is set to its station. */
    private static View firstStationRow(ListView list) {
        // Only laid-out children are searched, so the station row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object item = list.getItemAtPosition(list.getPositionForView(row));
            if (item instanceof RadioEntry && row.findViewById(FmIdRes.fm_near_share) != null) {
                // Tags the row's view with its station so the test can read the entry back from
                // the row.
                row.setTag(FmIdRes.fm_near_share, item);
                return row;
            }
        }
        throw new AssertionError("no station row");
    }

    private static void tap(Activity panel, int item) {
        ViewGroup items = (ViewGroup) panel.findViewById(android.R.id.content);
        while (items.getChildCount() == 1 && items.getChildAt(0) instanceof ViewGroup) items = (ViewGroup) items.getChildAt(0);
        items.getChildAt(item).performClick();
        // Runs queued UI work so the click's share and toast happen before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the panel from the row's share button and taps the target; returns the panel. */
    private static Activity shareFromRow(View row, int item) {
        row.findViewById(FmIdRes.fm_near_share).performClick();
        // 400 ms lets the panel activity start before sharePanel reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Activity panel = sharePanel();
        tap(panel, item);
        return panel;
    }

    private static List<StatisticsKey> events() {
        List<StatisticsKey> keys = new ArrayList<StatisticsKey>();
        // Copies the event list before reading it.
        for (StatEvent e : new ArrayList<StatEvent>(ServiceHelper.EVENTS)) keys.add(e.key);
        return keys;
    }

    private static Intent chooser(Activity a, String type) {
        // The other target starts a chooser wrapping an ACTION_SEND intent of the expected MIME
        // type, which is returned for further checks.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    private static RadioEntry station(String programName) {
        RadioEntry e = new RadioEntry();
        e.setRadioId(1003);
        e.setName("音乐之声");
        e.setProgramName(programName);
        return e;
    }

    /** Shares the station as a page does; returns the panel it opens. */
    private static Activity share(Activity a, RadioEntry entry, boolean fromPlayPage, String shot) {
        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("from_play_page", fromPlayPage);
        // Extras as a page passes them: whether the share comes from the play page, and the
        // screenshot path to attach.
        extras.put("play_page_screenshot_path", shot);
        new RadioShareTask(entry, extras).share(a);
        return sharePanel();
    }

    @Test
    public void stationShareFromANearRowReachesEachTarget() {
        // the loader's memory cache outlives a test while its disk cache does not: start as a fresh app
        new com.zaltatro.common.volley.toolbox.f(org.robolectric.RuntimeEnvironment.getApplication(), "fm_radio_image").f();
        FmStartActivity a = startApp();
        View row = firstStationRow(nearList());
        RadioEntry entry = (RadioEntry) row.getTag(FmIdRes.fm_near_share);
        File image = new File(DbPaths.getChannelImageUrl(entry.getRadioId()));
        // Settles up to ten times for the row's image loader to write the channel image file,
        // failing after that.
        for (int i = 0; i < 10 && !image.isFile(); i++) settle(); // the row's image loader keeps it there
        assertTrue("the row's channel image is cached", image.isFile());
        // Drops a trailing 节目 from the programme name so the body does not repeat it. For example,
        // 晚安节目 becomes 晚安, giving 晚安节目很好听哦…, as the last test checks.
        String program = entry.getProgramName().endsWith("节目")
                ? entry.getProgramName().substring(0, entry.getProgramName().length() - 2) : entry.getProgramName();
        String body = program + "节目很好听哦，小伙伴们都来听一下吧！";
        String url = URL + entry.getRadioId() + "/?source=";

        // each share closes its panel, not the app's screen (slip: QQ and QZone finished the app's activity)
        assertTrue(shareFromRow(row, 1).isFinishing());
        assertTrue(shareFromRow(row, 2).isFinishing());
        // Each WeChat record starts with the target (session or timeline), the link, the station
        // name and the body; field 4 must be a positive thumbnail size.
        assertEquals(2, WeChatShareApi.SHARED.size());
        assertArrayEquals(new String[] { "session", url + "weixin", entry.getName(), body },
                java.util.Arrays.copyOf(WeChatShareApi.SHARED.get(0), 4));
        assertTrue("a thumbnail", Integer.parseInt(WeChatShareApi.SHARED.get(0)[4]) > 0);
        assertEquals(url + "wxquan", WeChatShareApi.SHARED.get(1)[1]);

        shareFromRow(row, 0).finish(); // Weibo: the channel image saved to the temp file is attached (slip: it shared "")
        // Weibo attaches the channel image copied to the temp image path, with a text carrying the
        // station, the programme and the weibo link.
        String temp = StringUtil.getTempImagePath();
        assertArrayEquals(new String[] { temp, "#" + entry.getName() + "#的《" + program + "》节目很好听哦，小伙伴们都来听一下~"
                + "（来自 @声海 海量曲库，极致音质） " + url + "weibo" }, WeiboShareApi.SHARED.get(0));
        assertTrue(new File(temp).isFile());

        assertTrue(shareFromRow(row, 5).isFinishing());
        Intent send = chooser(a, "image/*");
        assertEquals(Uri.fromFile(new File(temp)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(body + url + "other", send.getStringExtra(Intent.EXTRA_TEXT));

        // QZone is tapped before QQ, so its record comes first. Both attach the cached channel
        // image file itself.
        assertTrue(shareFromRow(row, 4).isFinishing());
        assertTrue(shareFromRow(row, 3).isFinishing());
        assertArrayEquals(new String[] { "qzone", entry.getName(), body, url + "qzone", image.getPath() }, QQShareApi.SHARED.get(0));
        assertArrayEquals(new String[] { "qq", entry.getName(), body, url + "qq", image.getPath() }, QQShareApi.SHARED.get(1));
        assertFalse("the FM page is still there", a.isFinishing());
        // Keeps the events from the first row share onward and drops the FM_NEAR_SHARE sent on
        // each button press. What remains is the target events in tap order; the chooser share
        // adds none.
        List<StatisticsKey> sent = events().subList(events().indexOf(StatisticsKey.FM_NEAR_SHARE), events().size());
        sent.removeAll(java.util.Collections.singleton(StatisticsKey.FM_NEAR_SHARE));
        assertEquals(java.util.Arrays.asList(StatisticsKey.SHARE_FM_WECHAT, StatisticsKey.SHARE_FM_WECHAT_TIMELINE,
                StatisticsKey.SHARE_FM_WEIBO, StatisticsKey.SHARE_FM_QZONE, StatisticsKey.SHARE_FM_QQ), sent);
    }

    @Test
    public void playPageShareAttachesTheScreenshotOrSendsText() {
        FmStartActivity a = startApp();
        // Captures the decor view to SCREENSHOT_PATH, which the play-page shares below attach.
        DbPaths.captureView(a, a.getWindow().getDecorView()); // as the play page does before sharing
        File shot = new File(PathConstants.SCREENSHOT_PATH);
        assertTrue(shot.isFile());
        // An empty programme name shares as 直播.
        Activity panel = share(a, station(""), true, shot.getPath());

        tap(panel, 0);
        // From the play page, Weibo attaches the screenshot instead of the channel image.
        assertArrayEquals(new String[] { shot.getPath(), "#音乐之声#的《直播》节目很好听哦，小伙伴们都来听一下~（来自 @声海 海量曲库，极致音质） "
                + URL + "1003/?source=weibo" }, WeiboShareApi.SHARED.get(0));
        tap(panel, 5);
        assertEquals(Uri.fromFile(shot), chooser(a, "image/*").getParcelableExtra(Intent.EXTRA_STREAM));
        shot.delete();
        tap(share(a, station(""), true, shot.getPath()), 5);
        Intent text = chooser(a, "text/*");
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("直播节目很好听哦，小伙伴们都来听一下吧！" + URL + "1003/?source=other", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Without a station, away from the play page, Weibo still shares the text (it crashed on the missing station). */
    @Test
    public void weiboSharesTheTextWithoutAStation() {
        FmStartActivity a = startApp();
        // A null station away from the play page still shares to Weibo. There is no image path,
        // and the text names the app with a bare weibo source tag.
        tap(share(a, null, false, "fm_path"), 0);
        assertArrayEquals(new String[] { "", "声海收音机直播很好听哦，小伙伴们都来听一下吧！（来自 @声海 海量曲库，极致音质） weibo" },
                WeiboShareApi.SHARED.get(0));
    }

    @Test
    public void eachTargetsCheckStopsTheShareWithItsNotice() {
        FmStartActivity a = startApp();
        RadioEntry station = station("晚安节目");

        WeChatShareApi.installed = false;
        // With WeChat missing, a chat share only toasts.
        tap(share(a, station, false, "fm_path"), 1);
        assertEquals("请安装最新版本的微信!", ShadowToast.getTextOfLatestToast());
        WeChatShareApi.installed = true;
        WeChatShareApi.supportApiVersion = 0x21020000; // too old for the timeline, fine for a chat
        ShadowToast.reset();
        // The too-old API version blocks the timeline share with the same notice, while a chat
        // share still goes through.
        tap(share(a, station, false, "fm_path"), 2);
        assertEquals("请安装最新版本的微信!", ShadowToast.getTextOfLatestToast());
        tap(share(a, station, false, "fm_path"), 1);
        assertEquals(1, WeChatShareApi.SHARED.size());
        assertEquals("晚安节目很好听哦，小伙伴们都来听一下吧！", WeChatShareApi.SHARED.get(0)[3]);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Without a network, a chat share from the panel toasts and sends nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(share(a, station, false, "fm_path"), 1);
        assertEquals("网络问题请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WeChatShareApi.SHARED.size());
        // A row's share button checks the network itself: no panel starts and the no-network
        // string is toasted.
        View row = firstStationRow(nearList());
        row.findViewById(FmIdRes.fm_near_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull("a row share without network opens no panel", shadowOf(a).getNextStartedActivity());
        assertEquals(a.getString(com.zaltatro.resource.fm.FmStringRes.comm_no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        // With QQ missing, the QZone share toasts and closes only the panel, leaving the app's
        // screen open.
        QQShareApi.installed = false;
        Activity panel = share(a, station, false, "fm_path");
        tap(panel, 4);
        assertEquals("请安装最新版本的QQ客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(panel.isFinishing());
        assertFalse(a.isFinishing());
        // The QQ share then toasts 该歌曲暂不支持分享操作, and nothing at all reaches QQShareApi.
        tap(share(a, station, false, "fm_path"), 3);
        assertEquals("该歌曲暂不支持分享操作", ShadowToast.getTextOfLatestToast());
        assertTrue(QQShareApi.SHARED.isEmpty());
    }
}

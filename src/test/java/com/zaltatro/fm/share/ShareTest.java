package com.zaltatro.fm.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest extends FmTestBase {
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
        for (Fragment f : FMMainFragment.instance.getChildFragmentManager().getFragments()) {
            if (f instanceof FmNearFragment) return (ListView) f.getView().findViewById(FmIdRes.fm_near_listview);
        }
        throw new AssertionError("no near page");
    }

    /** The first station row of the near page: its share view's tag is set to its station. */
    private static View firstStationRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Object item = list.getItemAtPosition(list.getPositionForView(row));
            if (item instanceof RadioEntry && row.findViewById(FmIdRes.fm_near_share) != null) {
                row.setTag(FmIdRes.fm_near_share, item);
                return row;
            }
        }
        throw new AssertionError("no station row");
    }

    private static void tap(Dialog panel, int item) {
        ViewGroup items = (ViewGroup) panel.findViewById(android.R.id.content);
        while (items.getChildCount() == 1 && items.getChildAt(0) instanceof ViewGroup) items = (ViewGroup) items.getChildAt(0);
        items.getChildAt(item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<StatisticsKey> events() {
        List<StatisticsKey> keys = new ArrayList<StatisticsKey>();
        for (StatEvent e : new ArrayList<StatEvent>(ServiceHelper.EVENTS)) keys.add(e.key);
        return keys;
    }

    private static Intent chooser(Activity a, String type) {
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

    private static RadioShareTask share(Activity a, RadioEntry entry, boolean fromPlayPage, String shot) {
        HashMap<String, Object> extras = new HashMap<String, Object>();
        extras.put("from_play_page", fromPlayPage);
        extras.put("play_page_screenshot_path", shot);
        RadioShareTask task = new RadioShareTask(entry, extras);
        task.share(a);
        return task;
    }

    @Test
    public void stationShareFromANearRowReachesEachTarget() {
        // the loader's memory cache outlives a test while its disk cache does not: start as a fresh app
        new com.zaltatro.common.volley.toolbox.f(org.robolectric.RuntimeEnvironment.getApplication(), "fm_radio_image").f();
        FmStartActivity a = startApp();
        View row = firstStationRow(nearList());
        RadioEntry entry = (RadioEntry) row.getTag(FmIdRes.fm_near_share);
        File image = new File(DbPaths.getChannelImageUrl(entry.getRadioId()));
        for (int i = 0; i < 10 && !image.isFile(); i++) settle(); // the row's image loader keeps it there
        assertTrue("the row's channel image is cached", image.isFile());
        row.findViewById(FmIdRes.fm_near_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());

        String program = entry.getProgramName().endsWith("节目")
                ? entry.getProgramName().substring(0, entry.getProgramName().length() - 2) : entry.getProgramName();
        String body = program + "节目很好听哦，小伙伴们都来听一下吧！";
        String url = URL + entry.getRadioId() + "/?source=";

        tap(panel, 1);
        tap(panel, 2);
        assertEquals(2, WeChatShareApi.SHARED.size());
        assertArrayEquals(new String[] { "session", url + "weixin", entry.getName(), body },
                java.util.Arrays.copyOf(WeChatShareApi.SHARED.get(0), 4));
        assertTrue("a thumbnail", Integer.parseInt(WeChatShareApi.SHARED.get(0)[4]) > 0);
        assertEquals(url + "wxquan", WeChatShareApi.SHARED.get(1)[1]);

        tap(panel, 0); // Weibo: the channel image saved to the temp file is attached (slip: it shared "")
        String temp = StringUtil.getTempImagePath();
        assertArrayEquals(new String[] { temp, "#" + entry.getName() + "#的《" + program + "》节目很好听哦，小伙伴们都来听一下~"
                + "（来自 @声海 海量曲库，极致音质） " + url + "weibo" }, WeiboShareApi.SHARED.get(0));
        assertTrue(new File(temp).isFile());

        tap(panel, 5);
        Intent send = chooser(a, "image/*");
        assertEquals(Uri.fromFile(new File(temp)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(body + url + "other", send.getStringExtra(Intent.EXTRA_TEXT));

        tap(panel, 4);
        tap(panel, 3);
        assertArrayEquals(new String[] { "qzone", entry.getName(), body, url + "qzone", image.getPath() }, QQShareApi.SHARED.get(0));
        assertArrayEquals(new String[] { "qq", entry.getName(), body, url + "qq", image.getPath() }, QQShareApi.SHARED.get(1));
        assertTrue("a finished share closes its activity", a.isFinishing());
        assertEquals(java.util.Arrays.asList(StatisticsKey.FM_NEAR_SHARE, StatisticsKey.SHARE_FM_WECHAT,
                StatisticsKey.SHARE_FM_WECHAT_TIMELINE, StatisticsKey.SHARE_FM_WEIBO, StatisticsKey.SHARE_FM_QZONE,
                StatisticsKey.SHARE_FM_QQ), events().subList(events().indexOf(StatisticsKey.FM_NEAR_SHARE), events().size()));
    }

    @Test
    public void playPageShareAttachesTheScreenshotOrSendsText() {
        FmStartActivity a = startApp();
        DbPaths.captureView(a, a.getWindow().getDecorView()); // as the play page does before sharing
        File shot = new File(PathConstants.SCREENSHOT_PATH);
        assertTrue(shot.isFile());
        Dialog panel = ShadowDialog.getLatestDialog();
        share(a, station(""), true, shot.getPath());
        assertFalse(panel == ShadowDialog.getLatestDialog());
        panel = ShadowDialog.getLatestDialog();

        tap(panel, 0);
        assertArrayEquals(new String[] { shot.getPath(), "#音乐之声#的《直播》节目很好听哦，小伙伴们都来听一下~（来自 @声海 海量曲库，极致音质） "
                + URL + "1003/?source=weibo" }, WeiboShareApi.SHARED.get(0));
        tap(panel, 5);
        assertEquals(Uri.fromFile(shot), chooser(a, "image/*").getParcelableExtra(Intent.EXTRA_STREAM));
        shot.delete();
        tap(panel, 5);
        Intent text = chooser(a, "text/*");
        assertNull(text.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("直播节目很好听哦，小伙伴们都来听一下吧！" + URL + "1003/?source=other", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void eachTargetsCheckStopsTheShareWithItsNotice() {
        FmStartActivity a = startApp();
        share(a, station("晚安节目"), false, "fm_path");
        Dialog panel = ShadowDialog.getLatestDialog();

        WeChatShareApi.installed = false;
        tap(panel, 1);
        assertEquals("请安装最新版本的微信!", ShadowToast.getTextOfLatestToast());
        WeChatShareApi.installed = true;
        WeChatShareApi.supportApiVersion = 0x21020000; // too old for the timeline, fine for a chat
        ShadowToast.reset();
        tap(panel, 2);
        assertEquals("请安装最新版本的微信!", ShadowToast.getTextOfLatestToast());
        tap(panel, 1);
        assertEquals(1, WeChatShareApi.SHARED.size());
        assertEquals("晚安节目很好听哦，小伙伴们都来听一下吧！", WeChatShareApi.SHARED.get(0)[3]);

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(panel, 1);
        assertEquals("网络问题请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, WeChatShareApi.SHARED.size());
        View row = firstStationRow(nearList());
        row.findViewById(FmIdRes.fm_near_share).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("a row share without network opens no panel", panel, ShadowDialog.getLatestDialog());
        assertEquals(a.getString(com.zaltatro.resource.fm.FmStringRes.comm_no_network), ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(network);

        QQShareApi.installed = false;
        tap(panel, 4);
        assertEquals("请安装最新版本的QQ客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        tap(panel, 3);
        assertEquals("该歌曲暂不支持分享操作", ShadowToast.getTextOfLatestToast());
        assertTrue(QQShareApi.SHARED.isEmpty());
        assertNotNull(panel);
    }
}

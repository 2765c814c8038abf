package com.zaltatro.fm.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zaltatro.common.module.fm.FmModuleApi;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.framework.component.base.BaseWorkerFragment;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.prefs.UrlPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fmserver.FmServer;

/** FMMethods called as the host calls it: the host loads the class by name and holds it as its FmModuleApi. */
@RunWith(RobolectricTestRunner.class)
public class FmMethodsTest extends FmTestBase {

    /**
     * Clearing the static singleton makes the next use start without the addresses an earlier test
     * stored.
     */
    @Before
    public void freshProcess() throws Exception {
        // a fresh host process: no stored addresses from an earlier test's app, an empty player
        Field urls = UrlPrefs.class.getDeclaredField("instance");
        urls.setAccessible(true);
        urls.set(null, null);
        PlaybackService.getInstance().release();
        // the player's and the KPI's totals are static: start them at 0, as in a new process
        for (String name : new String[] {"playedMs", "validMs", "sessionMs"}) {
            Field total = PlaybackService.class.getDeclaredField(name);
            total.setAccessible(true);
            // The fields are static, so the instance passed to set is ignored. Playing time from
            // an earlier test would otherwise add to this one's totals.
            total.set(PlaybackService.getInstance(), 0L);
        }
        for (String name : new String[] {"reportedPlayedSeconds", "reportedValidSeconds"}) {
            Field reported = AppStatistics.class.getDeclaredField(name);
            reported.setAccessible(true);
            // Without this, seconds already reported by an earlier test would change the
            // listentimes value checked in playbackAndPoll.
            reported.set(null, 0L);
        }
    }

    private static FmModuleApi api() throws Exception {
        // Loaded by name, as the host loads it, so FMMethods needs a public no-argument
        // constructor.
        return (FmModuleApi) Class.forName("com.zaltatro.fm.app.FMMethods").newInstance();
    }

    /** The reports, the programme list and the stream addresses: what reaches the FM server. */
    @Test
    public void reportsProgrammesAndAddresses() throws Exception {
        FmModuleApi api = api();
        // The first argument appears in the query as stype=4.
        api.reportKpi(4, 0, 0, 1, 0);
        api.reportRealTime(1, 2, 3, 4);
        api.reportPerformance("http://play.example/channel3/2001", 1.5f, "ignored");
        // The reports go out off the calling thread, so they only show in received after settle.
        settle();
        assertTrue(received("/kpi?") && received("stype=4&"));
        assertTrue(received("/stat"));
        assertTrue(received("http://log.radio-stats.example/fm/001"));

        JSONObject programs = new JSONObject(api.getCurProgramList(2001));
        assertEquals(2001, programs.getLong("channel_key"));
        assertTrue(programs.getJSONArray("program_list").length() > 0);
        // An unknown channel key gives null, not an empty list.
        assertNull(api.getCurProgramList(999999));

        // before the main page reads hosts.json: the first configured host serves, the second is the backup
        String base = System.getProperty("fm.server");
        assertArrayEquals(new String[] {base + "/channel3/"}, api.getDNSList());
        assertEquals(base + "/channel3/", api.getBackUpChannelUrl());
    }

    /** The play list, the player and the poll of the station on air. */
    @Test
    public void playbackAndPoll() throws Exception {
        startApp();
        FmModuleApi api = api();
        ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
        for (long key : new long[] {2001, 2002, 2003}) {
            RadioEntry e = new RadioEntry();
            e.setRadioId(key);
            list.add(e);
        }
        api.putDataAndPlay(RuntimeEnvironment.getApplication(), list, 1);
        settle();
        assertEquals(PlaybackService.STATE_PLAYING, PlaybackService.getInstance().getState());
        assertEquals(2002, api.getCurPlayRadio().getRadioId());
        // The player's list has one entry added before the host's stations and one after: 3
        // stations become 5, so the host's index 1 (2002) is index 2 here.
        assertEquals(2, api.getCurPlayIndex());
        assertTrue(api.getChannelList()[2].getUrl().endsWith("2002"));

        // The poll asks about 2002, the station now playing, so the song expected is 2002's entry
        // in fm-data.json.
        api.resetRequestRadioKey(2002);
        api.refreshData();
        settle();
        JSONObject song = channel(2002).getJSONObject("song");
        assertEquals(song.getString("singer") + " - " + song.getString("name"), api.getCurSongInfo());
        assertNotNull(api.getCurProgramName());
        assertFalse(api.getCurProgramName().isEmpty());

        // 20 s heard: leaving by the back process reports it, a later exit has nothing left to send
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        PlaybackService.getInstance().pause();
        // Cleared so that only what exitByBackProcess sends is checked.
        FmServer.received.clear();
        api.exitByBackProcess();
        settle();
        assertTrue(received("listentimes=20"));
        FmServer.received.clear();
        api.exit();
        settle();
        assertFalse(received("stype=3&"));

        // the play list was stored; the next start resumes it at the index the host kept
        api.putLastPlayIndex(2);
        // The index counts in the host's list: index 2 of 2001, 2002, 2003 is 2003. The restored
        // list is wrapped again to 5 entries.
        api.initData(true);
        assertEquals(5, api.getChannelList().length);
        assertEquals(2003, api.getCurPlayRadio().getRadioId());
    }

    /** The resource DB, the recents and the favourites. */
    @Test
    public void resourceRecentsAndFavourites() throws Exception {
        FmModuleApi api = api();
        api.init();
        // The resource DB is installed before the recents are written, as at the host's start.
        assertTrue(api.UnzipResource());
        RadioEntry e = new RadioEntry();
        e.setRadioId(2003);
        e.setName("北京交通广播");
        assertTrue(api.insertRecent(e) > 0);
        // Recents are rows of type 2, newest first by add_time.
        List<RadioEntry> recents = RadioListDao.getInstance().query("type = ? ", new String[] {"2"}, "add_time desc ");
        assertEquals(2003, recents.get(0).getRadioId());

        assertFalse(api.isCollect(2004));
        RadioEntry fav = new RadioEntry();
        fav.setRadioId(2004);
        fav.setName("北京文艺广播");
        api.setCollect(fav, true, 0);
        assertTrue(api.isCollect(2004));
        api.setCollect(fav, false, 0);
        assertFalse(api.isCollect(2004));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Both the collect and the uncollect broadcast KG_ACTION_COLLECT_DATA, so two are
        // expected.
        int collects = 0;
        for (Intent i : sent) if ("KG_ACTION_COLLECT_DATA".equals(i.getAction())) collects++;
        assertEquals(2, collects);
    }

    /** A page whose view is made again (its tab detached and attached, as on a return by the back stack) keeps one worker thread. */
    @Test
    public void pageMadeAgainEndsItsLastWorkerThread() throws Exception {
        startApp();
        FMMainFragment main = FMMainFragment.instance;
        Field near = FMMainFragment.class.getDeclaredField("nearFragment");
        near.setAccessible(true);
        Fragment page = (Fragment) near.get(main);
        Field worker = BaseWorkerFragment.class.getDeclaredField("workerThread");
        worker.setAccessible(true);
        Thread first = (Thread) worker.get(page);
        // executePendingTransactions runs each commit at once, so the view is torn down before the
        // attach makes it again.
        main.getChildFragmentManager().beginTransaction().detach(page).commit();
        main.getChildFragmentManager().executePendingTransactions();
        main.getChildFragmentManager().beginTransaction().attach(page).commit();
        main.getChildFragmentManager().executePendingTransactions();
        settle();
        assertNotSame(first, worker.get(page));
        // The timeout makes a thread that never ends fail the assertion below instead of hanging
        // the run.
        first.join(2000);
        assertFalse(first.isAlive());
    }

    private static JSONObject channel(long key) throws Exception {
        // The path is relative to the working directory the tests run in.
        String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/fmserver/fm-data.json")), "UTF-8");
        org.json.JSONArray all = new JSONObject(json).getJSONArray("channels");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("key") == key) return all.getJSONObject(i);
        }
        // A key not in the file gives null.
        return null;
    }
}

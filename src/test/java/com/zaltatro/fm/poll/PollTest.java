/*
 * Robolectric tests for the poll path. PollScheduler posts starts of PollService on the main
 * looper, and PollDataManager asks the local FmServer for programme lists and songs on air. The
 * results reach RadioListManager, a broadcast, the list pages and the play page. Requests are
 * counted by substring in FmServer.received, while broadcasts and service starts are read from the
 * application's Robolectric shadow. The reset step clears the poll manager's keys, cached data,
 * flags and counters by reflection, together with the list manager and the player. It also cancels
 * any pending poll, since each of these is a singleton that outlives a test.
 */
package com.zaltatro.fm.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.zaltatro.fm.framework.component.base.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.poll.PollService;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.FmPlayFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class PollTest extends FmTestBase {

    /** The poll manager, the list manager and the player are singletons: start each test clean. */
    @Before
    public void reset() throws Exception {
        PollDataManager poll = PollDataManager.getInstance();
        ((List<?>) get(poll, "channelKeys")).clear();
        ((Map<?, ?>) get(poll, "dataMap")).clear();
        ((Map<?, ?>) get(poll, "loadedFlags")).clear();
        set(poll, "cycleCount", 0);
        set(poll, "broadcastCount", 0);
        set(RadioListManager.getInstance(), "radioList", null);
        PlaybackService.getInstance().release();
        // Drops any poll chain still posted from an earlier test, so no queued service start fires
        // during this one.
        PollScheduler.cancelPoll(null);
    }

    /**
     * Looks only at fields declared on o's runtime class; an inherited field would throw
     * NoSuchFieldException.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    private static Application app() {
        // The cast is needed because shadowOf(Application) gives the broadcast and started-service
        // records read below.
        return (Application) KGCommonApplication.getContext();
    }

    /** Plays the station by tapping its row in the near list; returns its row entry. */
    private static RadioEntry play(String name) {
        ListView list = (ListView) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_near_listview);
        ListAdapter a = list.getAdapter();
        // Skips adapter items that are not RadioEntry rows and clicks at the matching adapter
        // position; the AssertionError names the station when no row has that name.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof RadioEntry && name.equals(((RadioEntry) a.getItem(i)).getName())) {
                list.performItemClick(null, i, 0);
                settle();
                return (RadioEntry) a.getItem(i);
            }
        }
        throw new AssertionError(name);
    }

    private static int requests(String part) {
        int n = 0;
        // Holds the list's lock while iterating it. A request counts once however often part
        // occurs in it, and a prefix such as "/v7/program_list/" matches any channel set.
        synchronized (FmServer.received) {
            for (String r : FmServer.received) {
                n += r.contains(part) ? 1 : 0;
            }
        }
        return n;
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<Intent>();
        // The shadow keeps every broadcast since the test began, so callers compare against an
        // earlier count when they need only new ones.
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                list.add(i);
            }
        }
        return list;
    }

    /** The poll service starts (and binds, which Robolectric lists with them) asked for since the last call. */
    private static List<Intent> pollStarts() {
        List<Intent> list = new ArrayList<Intent>();
        // getNextStartedService consumes what it returns, so each call sees only starts made since
        // the previous call.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (PollService.class.getName().equals(i.getComponent().getClassName())) list.add(i);
        }
        return list;
    }

    /**
     * The main page starts the poll service every 15 s, the first after 15 s (it asks for no poll at once), until
     * the poll is cancelled; asking again keeps one chain; the service polls through PollDataManager.
     */
    @Test
    public void schedulerStartsPollService() {
        startApp();
        assertEquals("the bind, no poll at once", 1, pollStarts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        List<Intent> starts = pollStarts();
        assertEquals(1, starts.size());
        Intent started = starts.get(0);
        assertEquals("com.zaltatro.common.module.fm.poll.PollingService", started.getAction());
        // Asking again without the immediate flag adds no start; there is still one start per 15
        // s.
        PollScheduler.postPoll(app(), 15, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, pollStarts().size());
        // With the flag set, one start comes at once, and the chain still gives only one start in
        // the next 15 s.
        PollScheduler.postPoll(app(), 15, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pollStarts().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, pollStarts().size());

        PollScheduler.cancelPoll(app());
        // After cancelling, even 30 s bring no start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(shadowOf(app()).getNextStartedService());

        play("北京音乐广播");
        ((ViewPager) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_mPager)).setCurrentItem(1); // the all page
        settle();
        FmServer.received.clear();
        // Runs the service once with the intent the scheduler used, as a real start would.
        Robolectric.buildService(PollService.class, started).create().startCommand(0, 1);
        settle();
        // The song request is for the playing station only. The song-list request joins the ids of
        // the all page's visible rows with '*'.
        assertEquals(1, requests("/v7/soundhound_list/2002"));
        // then it tells the pages: the all page's visible rows fetch their songs without a scroll
        assertEquals(1, requests("/v7/song_list/2001*2002*2003*2004"));
    }

    /** A station that starts is polled at once, whatever the cycle: its programme list and song on air; the list manager and the broadcast carry them. */
    @Test
    public void pollBringsProgrammeAndSong() {
        startApp();
        play("北京新闻广播");
        PollDataManager poll = PollDataManager.getInstance();
        // One poll first moves the cycle on, so the check below shows that a station start still
        // polls at once.
        poll.refreshData();
        FmServer.received.clear();
        String onAir = play("北京音乐广播").getProgramName();
        assertEquals(1, requests("/v7/program_list/2002"));
        assertEquals(1, requests("/v7/soundhound_list/2002"));
        List<Intent> sent = broadcasts("android.kugou.fm.poll.newdatas");
        // The newest broadcast carries the polled entry under "pollData".
        RadioEntry data = (RadioEntry) sent.get(sent.size() - 1).getExtras().get("pollData");
        assertEquals(2002L, data.getRadioId());
        assertEquals("平凡之路", data.getSong().getSongName());
        RadioEntry current = RadioListManager.getInstance().getCurrentEntry();
        assertEquals("平凡之路", current.getSong().getSongName());
        // The current entry keeps the programme name that its near-list row showed.
        assertEquals(onAir, current.getProgramName());
        assertEquals("朴树 - 平凡之路", poll.getCurrentSongTitle());
        assertEquals(onAir, poll.getCurrentChannelName());
        assertEquals(onAir, poll.getChannelName(2002));
    }

    /** Added keys are polled together; the list is fetched on every fourth poll; a fixed channel replaces the keys. */
    @Test
    public void pollKeysAndSchedule() throws Exception {
        startApp();
        play("北京音乐广播");
        PollDataManager poll = PollDataManager.getInstance();
        // The added key is polled together with the playing station, with ids joined by '*'.
        poll.addChannelKey(1003);
        FmServer.received.clear();
        poll.requestUpdate();
        settle();
        assertEquals(1, requests("/v7/program_list/2002*1003"));
        // The first poll fetched the list, and these three fetch songs only. So the total is one
        // list request and four song requests, and the fifth poll fetches the list again.
        for (int i = 0; i < 3; i++) {
            poll.refreshData();
        }
        assertEquals(1, requests("/v7/program_list/"));
        assertEquals(4, requests("/v7/soundhound_list/2002"));
        poll.refreshData();
        assertEquals(2, requests("/v7/program_list/2002*1003"));

        Properties props = (Properties) get(ConfigManager.getInstance(), "props");
        // The fixed key is written straight into the config's properties and reset to "0" in
        // finally, before the assertions, so later tests run without it.
        props.setProperty("fm.fixed_channel_key", "1003");
        try {
            poll.requestUpdate();
            settle();
        } finally {
            props.setProperty("fm.fixed_channel_key", "0");
        }
        assertEquals(1, requests("/v7/program_list/1003"));
        assertTrue(poll.getChannelName(1003) != null);
        assertNull(poll.getChannelName(2002));
    }

    /** A reader on another thread finds the station's name all through repeated list polls. */
    @Test
    public void channelNameStaysReadableWhileTheListIsPolled() throws Exception {
        // No app start is needed here; the key is added directly.
        final PollDataManager poll = PollDataManager.getInstance();
        poll.addChannelKey(2002);
        poll.refreshData();
        assertNotNull(poll.getChannelName(2002));
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicInteger missing = new AtomicInteger();
        Thread reader = new Thread() {
            @Override
            public void run() {
                while (!done.get()) {
                    // Counts every read that misses the name while the list is being replaced.
                    if (poll.getChannelName(2002) == null) missing.incrementAndGet();
                }
            }
        };
        reader.start();
        for (int i = 0; i < 200; i++) {
            set(poll, "cycleCount", 0);
            poll.refreshData();
        }
        // The reader stops on the atomic flag; joining it before the assertion makes the count
        // final.
        done.set(true);
        reader.join();
        assertEquals(0, missing.get());
    }

    /** A station with no song on air gives no song title; the list pages are told of song info every other call. */
    @Test
    public void noSongAndRefreshNotice() {
        startApp();
        play("北京新闻广播");
        PollDataManager poll = PollDataManager.getInstance();
        assertEquals(1, broadcasts("android.kugou.fm.poll.newdatas").size());
        // The news station has no song on air, so no song title comes back.
        assertNull(poll.getCurrentSongTitle());

        // Broadcasts are counted from this point on, since the shadow keeps all earlier ones;
        // three calls send two notices.
        int before = broadcasts("android.kugou.fm.msg.refresh.song.info").size();
        for (int i = 0; i < 3; i++) {
            poll.notifySongInfoRefresh();
        }
        assertEquals(before + 2, broadcasts("android.kugou.fm.msg.refresh.song.info").size());
    }

    /** A poll reaches the play page: its song panel shows the song on air. */
    @Test
    public void pollFillsPlayPageSongPanel() {
        startApp();
        play("北京音乐广播");
        FMMainFragment.instance.startFragment(FmPlayFragment.class, null);
        settle();
        View page = FMMainFragment.instance.getCurrentFragment().getView();
        PollDataManager.getInstance().requestUpdate();
        settle();
        // The song panel shows the song name in the recognition view and the artist in the name
        // view, matching the "artist - song" title seen earlier.
        assertEquals("平凡之路", ((TextView) page.findViewById(FmIdRes.fm_play_song_distinguish)).getText().toString());
        assertEquals("朴树", ((TextView) page.findViewById(FmIdRes.fm_play_song_name)).getText().toString());
        // With a song found, the song info shows and the retry layout is hidden.
        assertEquals(View.VISIBLE, page.findViewById(FmIdRes.fm_distinguish_song_info).getVisibility());
        assertEquals(View.GONE, page.findViewById(FmIdRes.fm_re_distinguish_layout).getVisibility());
    }
}

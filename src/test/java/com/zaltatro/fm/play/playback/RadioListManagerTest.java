/*
 * Robolectric tests that drive the station queue through RadioListManager, FMMethods and the near
 * list. They check the queued station ids, the current index, what is stored in the DB and prefs,
 * and the stream URLs built for playback. Each test starts the app through FmTestBase, acts
 * through the UI or FMMethods, and lets queued work finish with settle(). It then reads the
 * outcome from AppStatistics and the manager. Queues are compared as radio-id lists built by ids.
 */
package com.zaltatro.fm.play.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.db.dao.RadioSearchDao;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.FmPlayFragment;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.PlayDataPrefs;
import com.zaltatro.fm.prefs.QualityConstants;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RadioListManagerTest extends FmTestBase {

    /** The manager, the player and the traffic answer outlive a test: start with none of them set. */
    @Before
    public void resetPlayback() throws Exception {
        set(RadioListManager.class, RadioListManager.getInstance(), "radioList", null);
        set(ViewUtils.class, null, "trafficConfirmed", false);
        // Release the shared player as well, so a station from an earlier test is not still
        // playing when a test asserts isPlaying is false.
        PlaybackService.getInstance().release();
    }

    /**
     * Writes a field by reflection, private or static; pass null as o for a static field, as for
     * ViewUtils.trafficConfirmed. getDeclaredField looks only at fields declared on c itself, so c
     * must be the declaring class, or NoSuchFieldException is thrown.
     */
    static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Maps entries to radio ids in order and keeps duplicates, so the wrap copies at the queue's
     * ends take part in each comparison.
     */
    static List<Long> ids(RadioEntry... entries) {
        List<Long> ids = new ArrayList<Long>();
        for (RadioEntry e : entries) {
            ids.add(e.getRadioId());
        }
        return ids;
    }

    /** First start with nothing stored: the resource DB's 网络 stations (location 1) are queued, wrapped. */
    @Test
    public void firstStartQueuesDefaultStations() {
        startApp();
        // The queue holds the stored stations with one wrap copy at each end. So index 1 is the
        // first entry after the leading copy.
        assertEquals(Arrays.asList(6001L, 6002L, 6001L, 6002L), ids(AppStatistics.getEntries()));
        assertEquals(1, AppStatistics.getCurrentIndex());
        assertEquals("云听书台", RadioListManager.getInstance().getCurrentEntry().getName());
        assertFalse(AppStatistics.isPlaying());
    }

    /** A tap in the near list plays the row; the list is kept in the DB and a later start resumes it. */
    @Test
    public void playFromListIsKeptAndResumed() throws Exception {
        startApp();
        ListView list = (ListView) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_near_listview);
        // Position 5 of the near list's adapter, which in the test data is the row of station
        // 2002.
        list.performItemClick(null, 5, 0);
        settle();
        RadioListManager manager = RadioListManager.getInstance();
        RadioEntry current = manager.getCurrentEntry();
        assertTrue(AppStatistics.isPlaying());
        assertEquals(2002L, AppStatistics.getCurrentRadioId());
        assertEquals("北京音乐广播", current.getName());
        // The play URL is the channel base URL followed by the radio id; the stream suffix is kept
        // apart from it.
        assertEquals(UrlPrefs.getPrefs().getChannelBaseUrl() + "2002", current.getUrl());
        assertEquals("/24.m3u8", current.getStreamSuffix());
        List<Long> queue = ids(AppStatistics.getEntries());
        List<Long> stored = ids(RadioDao.getInstance().queryAll().toArray(new RadioEntry[0]));
        // The DB holds the queue without its two wrap copies, and the backup index points into
        // that stored list. For example, a 6-entry queue at index 3 stores entries 1 to 4, with
        // backup index 2.
        assertEquals(queue.subList(1, queue.size() - 1), stored);
        assertEquals(AppStatistics.getCurrentIndex() - 1, PlayDataPrefs.getPrefs().getBackupLastPlayIndex());

        // the module restarts beside the running player: the list read back for the current station has its wrap copies
        set(RadioListManager.class, manager, "radioList", null);
        assertEquals(2002L, manager.getCurrentId());
        // The rebuilt list equals the whole played queue, wrap copies included.
        assertEquals(queue, ids(manager.getRadioEntries()));

        int index = AppStatistics.getCurrentIndex();
        // This clears the manager, the traffic answer and the player, so initData(true) can
        // restore the queue only from what was saved.
        resetPlayback();
        new FMMethods().initData(true);
        // The restored queue and index match the ones in play before the reset.
        assertEquals(queue, ids(AppStatistics.getEntries()));
        assertEquals(index, manager.getCurrentIndex());
        assertEquals(2002L, manager.getCurrentId());
        settle(); // the save thread that initData starts ends within this test
    }

    /** Offline gives its toast; mobile data with protection asks first; the station on air is not restarted. */
    @Test
    public void playRadioGuards() {
        startApp();
        Context app = KGCommonApplication.getContext();
        ArrayList<RadioEntry> beijing = RadioSearchDao.getInstance().findByLocation(7);
        FMMethods api = new FMMethods();

        // With no network the call shows only the offline toast. The play page still opens, though
        // nothing plays.
        network(-1);
        api.putDataAndPlay(app, beijing, 1);
        settle();
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertFalse(AppStatistics.isPlaying());
        assertTrue(FMMainFragment.instance.getCurrentFragment() instanceof FmPlayFragment);

        network(ConnectivityManager.TYPE_MOBILE);
        // Traffic protection on mobile data holds playback until the dialog's positive button is
        // pressed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ViewUtils.PREF_TRAFFIC_PROTECT, true).commit();
        api.putDataAndPlay(app, beijing, 1);
        settle();
        assertFalse(AppStatistics.isPlaying());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(AppStatistics.isPlaying());
        long onAir = beijing.get(1).getRadioId();
        assertEquals(onAir, AppStatistics.getCurrentRadioId());

        List<Long> queue = ids(AppStatistics.getEntries());
        // A one-entry list holding the station already on air, at index 0, leaves the queue
        // unchanged and does not restart the stream.
        api.putDataAndPlay(app, new ArrayList<RadioEntry>(beijing.subList(1, 2)), 0);
        settle();
        assertEquals(queue, ids(AppStatistics.getEntries()));
        assertEquals(onAir, AppStatistics.getCurrentRadioId());
    }

    /** Wi-Fi plays from the DNS list's first host at 48k; a chosen quality wins over the network's. */
    @Test
    public void playUrlFollowsNetworkAndQuality() {
        startApp();
        UrlPrefs urls = UrlPrefs.getPrefs();
        RadioListManager manager = RadioListManager.getInstance();
        try {
            // Two hosts separated by a space; on Wi-Fi only the first host is used, followed by
            // the radio id.
            urls.setDnsList("http://a.test/c/ http://b.test/c/");
            network(ConnectivityManager.TYPE_WIFI);
            RadioEntry entry = manager.getCurrentEntryWithUrl();
            assertEquals("http://a.test/c/6002", entry.getUrl());
            assertEquals("/48.m3u8", entry.getStreamSuffix());
            // A chosen low quality overrides the 48k that Wi-Fi gives.
            MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_LOW);
            assertEquals("/24.m3u8", manager.getCurrentEntryWithUrl().getStreamSuffix());
            network(ConnectivityManager.TYPE_MOBILE);
            MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_HIGH);
            // Entries returned by getRadioEntries carry built URLs too; on mobile they use the
            // channel base URL, with a chosen high quality giving 48k.
            entry = manager.getRadioEntries()[1];
            assertEquals(urls.getChannelBaseUrl() + "6002", entry.getUrl());
            assertEquals("/48.m3u8", entry.getStreamSuffix());
        } finally {
            // These prefs outlive the test, so they are put back even when an assertion fails.
            urls.setDnsList(urls.getChannelBaseUrl());
            MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_AUTO);
        }
    }
}

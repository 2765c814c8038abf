/*
 * Tests, under Robolectric, that the module's statistics calls send the expected requests, each
 * recorded as a string in FmServer.received. The sent and kpi helpers filter that list by prefix,
 * and the tests rebuild the expected query strings or signatures and compare them. KPI reports are
 * driven through FMMethods.reportKpi and startApp, with settle() between the calls and the checks.
 * Real-time stat requests are checked for a signature computed from their fields. The performance
 * log, the speed test over hosts.json, and the APM records and page events collected in the host's
 * static lists are also checked.
 */
package com.zaltatro.fm.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.zaltatro.common.apm.ApmDataEnum;
import com.zaltatro.common.apm.ApmReporter;
import com.zaltatro.common.module.fm.FmDeviceInfo;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.utils.MD5Util;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.FMMethods;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import android.view.View;
import android.widget.ListView;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fmserver.FmServer;

/** The module's reports reach the FM server replacement (FmServer.received) and the host's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest extends FmTestBase {

    /**
     * The Robolectric application, used wherever the module needs a Context.
     */
    private static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Returns a new list of matching requests in the order they were recorded. The scan holds the
     * monitor of FmServer.received, so a request added during the scan cannot break the iteration,
     * and callers can then use the copy without the lock.
     */
    private static List<String> sent(String prefix) {
        List<String> list = new ArrayList<String>();
        synchronized (FmServer.received) {
            for (String s : FmServer.received) if (s.startsWith(prefix)) list.add(s);
        }
        return list;
    }

    /** The one KPI report of the stype. */
    private static String kpi(int stype) {
        // Fails on a second match, because found is then no longer null. Tests therefore also
        // prove that each stype is reported only once.
        String found = null;
        for (String s : sent("/kpi?")) {
            // The ampersands on both sides keep stype 1 from matching "&stype=12&".
            if (s.contains("&stype=" + stype + "&")) {
                assertEquals("one report of stype " + stype, null, found);
                found = s;
            }
        }
        // When no request matches, the failure message lists everything received.
        assertNotNull("stype " + stype + " in " + FmServer.received, found);
        return found;
    }

    /**
     * %d takes the stype and %s takes an optional tail such as "&listentimes=42", which must
     * follow the uuid. Because String.matches needs the whole string to match, an unexpected extra
     * parameter fails. mid must be 32 lowercase hex characters, the length of an MD5 hex digest.
     */
    private static final String KPI = "/kpi\\?type=22&imei=[^&]*&platid=android&cid=[^&]*&model=robolectric&wh=\\d+\\*\\d+"
            + "&apiver=\\d+&ver=1\\.0&nettype=\\d&stype=%d&mid=[0-9a-f]{32}&uuid=[^&]+%s";

    @Test
    public void kpiReportsCarryTheQueryAsBuiltAndClearTheNewUserFlag() {
        // Set before startApp so that the main page also sends the new-install report, stype 6.
        MessagePrefs.getPrefs().setNewUserForKpi(true);
        startApp(); // the main page reports launch (1) and, for a new user, a new install (6)
        // An empty tail means the launch report ends at the uuid.
        assertTrue(kpi(1).matches(String.format(KPI, 1, "")));
        assertTrue(kpi(6).matches(String.format(KPI, 6, "")));
        assertFalse("cleared once the new install is reported", MessagePrefs.getPrefs().isNewUserForKpi());

        FMMethods host = new FMMethods();
        // The four ints after the stype give listentimes, validtimes, playtype and collect, in
        // that order. A zero adds no parameter: reportKpi(3, 42, 0, 0, 0) yields only
        // "&listentimes=42".
        host.reportKpi(3, 42, 0, 0, 0);
        host.reportKpi(2, 0, 30, 0, 0);
        host.reportKpi(4, 0, 0, 2, 0);
        host.reportKpi(5, 0, 0, 0, 1);
        settle();
        // The report itself is the failure message, so a mismatch shows the actual query.
        assertTrue(kpi(3), kpi(3).matches(String.format(KPI, 3, "&listentimes=42")));
        assertTrue(kpi(2).matches(String.format(KPI, 2, "&validtimes=30")));
        assertTrue(kpi(4).matches(String.format(KPI, 4, "&playtype=2")));
        assertTrue(kpi(5).matches(String.format(KPI, 5, "&collect=1")));
        // Clicks the more button of the first row that has one. If no row has one, nothing is
        // clicked and kpi(7) fails.
        ListView near = (ListView) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_near_listview);
        for (int i = 0; i < near.getChildCount(); i++) {
            View more = near.getChildAt(i).findViewById(FmIdRes.fm_near_more_btn_view);
            if (more != null) {
                more.performClick(); // a row menu counts as user activation
                break;
            }
        }
        settle();
        assertTrue(kpi(7).matches(String.format(KPI, 7, "")));
    }

    @Test
    public void newUserFlagStaysWhenTheKpiReportFails() {
        MessagePrefs.getPrefs().setNewUserForKpi(true);
        // The server is pointed at port 1 on the loopback address, so the stype 6 request is
        // expected not to get through.
        System.setProperty("fm.server", "http://127.0.0.1:1");
        new FMMethods().reportKpi(6, 0, 0, 0, 0);
        settle();
        assertTrue(MessagePrefs.getPrefs().isNewUserForKpi());
    }

    @Test
    public void realTimeReportsAreSignedFromTheirFieldsWithoutTheKey() {
        FMMethods host = new FMMethods();
        host.reportRealTime(100202, 1, 0, 350);
        host.reportRealTime(100201, 0, 2, 0);
        settle();
        // The expected query is rebuilt field by field. kgsign is the MD5 of md5Key followed by
        // type, os, net, ver and state, in that order. For the buffer report that is md5(md5Key +
        // "100202" + os + net + ver + "1").
        String md5Key = new MD5Util().getMd5("SIGN_KEY_PLACEHOLDER");
        String ver = FmDeviceInfo.getAppVersion(ctx());
        String os = Build.VERSION.RELEASE;
        int net = FmDeviceInfo.getNetType(ctx());
        String imei = SystemUtils.getImei();
        String mid = new MD5Util().getMd5(imei);
        List<String> stats = sent("/stat?");
        assertEquals(FmServer.received.toString(), 2, stats.size());
        for (String s : stats) {
            // Only type 100202 carries Buffer=0, with its fourth argument (350) as para. Type
            // 100201 sends para=0, and its third argument 2 does not appear in the expected
            // prefix.
            boolean buffer = s.startsWith("/stat?type=100202");
            String type = buffer ? "100202" : "100201";
            String state = buffer ? "1" : "0";
            String expected = "/stat?type=" + type + "&state=" + state + "&ver=" + ver + "&net=" + net + "&os=" + os
                    + (buffer ? "&Buffer=0&para=350" : "&para=0") + "&Imei=" + imei
                    + "&kgsign=" + new MD5Util().getMd5(md5Key + type + os + net + ver + state) + "&mid=" + mid + "&uuid=";
            // startsWith plus a greater length requires a non-empty uuid value after "&uuid=".
            assertTrue(s + "\nexpected " + expected, s.startsWith(expected) && s.length() > expected.length());
            assertFalse("the signing key is not sent: " + s, s.contains(md5Key));
        }
    }

    @Test
    public void performanceLogGoesToTheLogHostThroughTheProxy() {
        new FMMethods().reportPerformance("http://127.0.0.1/v7/song_list/1003", 1.5f, "ignored");
        // Requests to the log host are matched by their absolute URL, so the prefix also checks
        // the host and path.
        List<String> logs = sent("http://log.radio-stats.example/fm/001?");
        assertEquals(FmServer.received.toString(), 1, logs.size());
        String log = logs.get(0);
        assertTrue(log, log.contains("&v=1&d=")); // the manifest's versionCode
        assertTrue(log, log.contains("&p=A&i=" + SystemUtils.getImei() + "&t="));
        assertTrue(log, log.contains("&model=robolectric&sysver=" + Build.VERSION.RELEASE + "&resx="));
        // The url parameter is percent-encoded (":" as %3A, "/" as %2F), and the float 1.5 is
        // written as "1.5".
        assertTrue(log, log.endsWith("&url=http%3A%2F%2F127.0.0.1%2Fv7%2Fsong_list%2F1003&bt=1.5&ev=B"));
    }

    /** On Wi-Fi the main page times each host of hosts.json and reports it; a failed host counts as 0 (then random). */
    @Test
    public void speedTestTimesEachHostAndReportsIt() throws Exception {
        // Wi-Fi is set before startApp because the speed test runs only on Wi-Fi.
        network(ConnectivityManager.TYPE_WIFI);
        String good = System.getProperty("fm.server");
        String dead = "http://127.0.0.1:1";
        FileOutputStream out = new FileOutputStream(new File(DbPaths.getFileDir(ctx()), "hosts.json"));
        // Lists one reachable host and one loopback port 1 host, so both the success and the
        // failure path report. default and backup are both the reachable one.
        out.write(("{\"default\":\"" + good + "\",\"backup\":\"" + good + "\",\"hosts\":[\"" + good + "\",\"" + dead + "\"]}").getBytes("UTF-8"));
        out.close();

        startApp();
        // The reachable host was asked for the test file.
        assertTrue(FmServer.received.toString(), FmServer.received.contains("/testspeed/test.ts"));
        List<String> reports = sent("http://log.fmstats.example/fm/speed?speed=");
        // Exactly one speed report per listed host.
        assertEquals(FmServer.received.toString(), 2, reports.size());
        for (String r : reports) {
            Matcher m = Pattern.compile("speed=(\\d+)&url=([^&]*)&location=[^&]*&nett=").matcher(r);
            assertTrue(r, m.find());
            long speed = Long.parseLong(m.group(1));
            assertTrue(r, m.group(2).equals(good) || m.group(2).equals(dead));
            // A bound of 100000 rules out an epoch time in milliseconds being sent instead of a
            // duration.
            assertTrue("elapsed ms, not a clock time: " + r, speed < 100000);
        }
        // Calling SpeedTester directly confirms that a host that cannot be reached gives 0.
        assertEquals("0 from a failed host", 0, new SpeedTester(ctx()).testSpeed(dead));
    }

    @Test
    public void pageEventsAndApmRecordsReachTheHost() {
        // The lists are static, so they are cleared first; only records from this startApp are
        // then checked.
        ApmReporter.FINISHED.clear();
        ServiceHelper.EVENTS.clear();
        startApp();
        boolean allLoad = false;
        // Copying the synchronized list before the loop avoids iterating it while other threads
        // may add to it.
        for (ApmReporter.Record r : new ArrayList<ApmReporter.Record>(ApmReporter.FINISHED)) {
            // The record must be finished, successful and have para "2".
            allLoad |= r.type == ApmDataEnum.FM_ALL_LOAD_RADIO && r.success && "2".equals(r.params.get("para"));
        }
        assertTrue("the all page times its station load", allLoad);
        boolean tab = false;
        for (StatEvent e : new ArrayList<StatEvent>(ServiceHelper.EVENTS)) tab |= e.key == StatisticsKey.FM_CLICK_TAB_FIRST;
        assertTrue(ServiceHelper.EVENTS.toString(), tab);
    }
}

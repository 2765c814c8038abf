/*
 * Drives the FM schedule page and the play page's schedule sheet through the real views under
 * Robolectric. Each test calls startApp, opens a schedule from a near-list row's quick menu,
 * through startFragment with a key and a name, or from the play page. It then settles the main
 * looper and checks which of the list, empty and refresh views is visible. The @Before and @After
 * methods set up a signed-in, online user, which the refresh button needs. Tests that need another
 * server reply repoint the "fm.server" system property and restore it afterwards.
 */
package com.zaltatro.fm.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.play.FmPlayFragment;
import com.zaltatro.fm.views.FmCoolConfirmDialog;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.res.R;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class ProgramTest extends FmTestBase {

    @Before
    public void signIn() {
        // A non-null user counts as signed in; with null the refresh button only toasts 请先登录, as
        // emptyFailedAndRetry checks.
        EnvironmentManager.setUser("u1");
        EnvironmentManager.setOnline(true);
    }

    @After
    public void signOut() {
        // Signs out after every test, so a test that changes the user leaves no user behind.
        EnvironmentManager.setUser(null);
    }

    private static ListView nearList() {
        // Reads through the static FMMainFragment.instance, so startApp must have run first or
        // this throws a NullPointerException.
        return (ListView) FMMainFragment.instance.getView().findViewById(FmIdRes.fm_near_listview);
    }

    /** The list position of the first row of the station. */
    private static int rowOf(ListView list, String name) {
        // ListView.getAdapter returns the header-wrapping adapter when headers exist, so the index
        // found here is a list position, not a raw data index.
        ListAdapter a = list.getAdapter();
        // Scans adapter items rather than laid-out children, so a station that is scrolled off
        // screen is still found.
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) instanceof RadioEntry && name.equals(((RadioEntry) a.getItem(i)).getName())) {
                return i;
            }
        }
        // A missing station fails the test with its name as the message.
        throw new AssertionError(name);
    }

    /** Taps the row's more button, then 节目单 in its quick menu, and waits for the page. */
    private static ProgramFragment openFromQuickMenu(String name) {
        settle();
        ListView list = nearList();
        // getChildAt counts only laid-out children, so the list position is shifted by the first
        // visible one. For example, row 5 with first visible 3 is child 2. A row that is off
        // screen gives null here.
        list.getChildAt(rowOf(list, name) - list.getFirstVisiblePosition())
                .findViewById(FmIdRes.fm_near_more_btn_view).performClick();
        // Runs the queued UI work so the quick menu is laid out before the second tap.
        shadowOf(Looper.getMainLooper()).idle();
        // Looks the row up again because opening the menu can relayout the list.
        list.getChildAt(rowOf(list, name) - list.getFirstVisiblePosition())
                .findViewById(FmIdRes.fm_near_show_program).performClick();
        // Advances the clock 400 ms so that delayed work after the tap, such as starting the new
        // page, runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        settle();
        // The cast fails with ClassCastException if the schedule page did not end up on top.
        return (ProgramFragment) FMMainFragment.instance.getCurrentFragment();
    }

    private static ProgramFragment open(long key, String name) {
        // Opens the page directly, bypassing the near list, with the station key and display name
        // as its arguments.
        Bundle args = new Bundle();
        args.putLong("radioKey", key);
        args.putString("radioName", name);
        FMMainFragment.instance.startFragment(ProgramFragment.class, args);
        settle();
        return (ProgramFragment) FMMainFragment.instance.getCurrentFragment();
    }

    private static boolean shown(ProgramFragment page, int id) {
        // Throws a NullPointerException rather than returning false when the page has no view with
        // that id.
        return page.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static TextView cell(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    /** The name of the row that shows the on-air marker, or null. */
    static String liveRow(ListView list, int liveId) {
        // Builds every row afresh with a null convertView, so all rows are inspected, not just the
        // ones laid out.
        ListAdapter a = list.getAdapter();
        String live = null;
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            if (cell(row, liveId).getVisibility() == View.VISIBLE) {
                // At most one row may show the on-air marker: a second visible marker fails this
                // check.
                assertEquals(null, live);
                // The returned value is the programme name text of the marked row.
                live = cell(row, FmIdRes.fm_program_item_text).getText().toString();
            }
        }
        return live;
    }

    /** The quick menu's 节目单 opens the schedule (fails without the needsLoad mend: it stayed on loading). */
    @Test
    public void scheduleFromQuickMenu() {
        startApp();
        // Reads the near list's programme name before leaving the page, so the schedule's on-air
        // row can be compared with it.
        String onAir = ((RadioEntry) nearList().getAdapter().getItem(rowOf(nearList(), "北京音乐广播"))).getProgramName();
        ProgramFragment page = openFromQuickMenu("北京音乐广播");
        // The first line of visible text, from FmTestBase.visibleText, must be the station name
        // taken from the quick-menu row.
        assertTrue(visibleText(page.getView().getRootView()).startsWith("北京音乐广播\n"));
        assertTrue(shown(page, R.id.fm_program_list_view));
        ListView list = (ListView) page.getView().findViewById(R.id.fm_program_list_view);
        ProgramAdapter adapter = (ProgramAdapter) list.getAdapter();
        // The server's schedule for this station gives six rows, starting at 00:00 with 午夜音乐.
        assertEquals(6, adapter.getCount());
        View first = adapter.getView(0, null, list);
        assertEquals("00:00", cell(first, FmIdRes.fm_program_item_time).getText().toString());
        assertEquals("午夜音乐", cell(first, FmIdRes.fm_program_item_text).getText().toString());
        assertEquals(onAir, liveRow(list, FmIdRes.fm_program_item_live));

        // the minute tick marks the programme on air again
        adapter.setSelectedPosition(-1);
        // After setSelectedPosition(-1) no row shows the marker, so only the broadcast below can
        // bring it back.
        assertEquals(null, liveRow(list, FmIdRes.fm_program_item_live));
        // ACTION_TIME_TICK is the system's once-a-minute broadcast; sending it here stands for a
        // minute passing.
        KGCommonApplication.getContext().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        assertEquals(onAir, liveRow(list, FmIdRes.fm_program_item_live));

        // the page follows the skin's background (fails without the backgroundView mend)
        page.onSkinAllChanged();
        // With the default skin, the container's background must be a ColorDrawable of
        // BACKGROUND's default colour; any other drawable type fails the cast.
        assertEquals(SkinColorType.BACKGROUND.defaultColor, ((ColorDrawable) page.getView().findViewById(R.id.fm_program_container).getBackground()).getColor());

        ((View) page.getView().getParent()).findViewById(R.id.fm_common_title_back_image).performClick();
        // The back image belongs to the title bar in the page's parent view; after tapping it the
        // schedule page must no longer be on top.
        settle();
        assertFalse(FMMainFragment.instance.getCurrentFragment() instanceof ProgramFragment);
    }

    /** No schedule shows the empty view; a failed fetch the refresh button, which checks login and network, then retries. */
    @Test
    public void emptyFailedAndRetry() {
        startApp();
        // Station 5001 has no schedule, so only the empty view shows.
        ProgramFragment empty = open(5001, "浙江之声");
        assertTrue(shown(empty, R.id.fm_program_list_empty));
        assertFalse(shown(empty, R.id.fm_program_list_view));

        String server = System.getProperty("fm.server");
        // Port 1 on loopback has no listener, so the fetch fails and the page lands on its refresh
        // layout.
        System.setProperty("fm.server", "http://127.0.0.1:1");
        ProgramFragment page;
        try {
            page = open(2002, "北京音乐广播");
        } finally {
            // Restores the server in finally, so the retry below and later tests reach the usual
            // server even when open throws.
            System.setProperty("fm.server", server);
        }
        assertTrue(shown(page, R.id.fm_program_refresh_layout));
        View refresh = page.getView().findViewById(R.id.btn_refresh);

        // Signed out, the refresh click toasts and stays on the refresh layout without loading.
        EnvironmentManager.setUser(null);
        refresh.performClick();
        settle();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(page, R.id.fm_program_refresh_layout));

        // Signed in again with the working server, the same button reloads and the list replaces
        // the refresh layout.
        EnvironmentManager.setUser("u1");
        refresh.performClick();
        settle();
        assertTrue(shown(page, R.id.fm_program_list_view));
        assertFalse(shown(page, R.id.fm_program_refresh_layout));
    }

    /** 回听 on a past programme opens the FM app and hands playback over; without the app it offers it. */
    @Test
    public void pastProgrammeOpensTheApp() {
        startApp();
        Application app = (Application) KGCommonApplication.getContext();
        ProgramFragment page = open(2002, "北京音乐广播");
        ListView list = (ListView) page.getView().findViewById(R.id.fm_program_list_view);
        ProgramAdapter adapter = (ProgramAdapter) list.getAdapter();
        // Marking row 2 as on air makes row 0 a past programme, so its 回听 button shows.
        adapter.setSelectedPosition(2);
        View back = adapter.getView(0, null, list).findViewById(FmIdRes.fm_program_item_back);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Checks that entries exist before the click, so the later count of zero shows the click
        // emptied AppStatistics.
        assertTrue(AppStatistics.getEntries().length > 0);
        back.performClick();
        // The launch is read from the application's shadow, because the click starts the activity
        // through the application context.
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(FmStartActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(0, AppStatistics.getEntries().length);
        // The click's statistics event must be the last one ServiceHelper recorded.
        assertEquals(StatisticsKey.FM_PROGRAM_BACK_CLICK, ServiceHelper.EVENTS.get(ServiceHelper.EVENTS.size() - 1).key);

        // Removing FmStartActivity from the shadow package manager makes the FM app look absent,
        // so the same click shows FmCoolConfirmDialog instead of launching.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, FmStartActivity.class));
        back.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof FmCoolConfirmDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private static int tintOf(Object playPage) throws Exception {
        // Reads the play page's private tintColor by reflection; renaming that field breaks this
        // helper at run time.
        java.lang.reflect.Field f = FmPlayFragment.class.getDeclaredField("tintColor");
        f.setAccessible(true);
        return f.getInt(playPage);
    }

    /** 节目单 on the play page: the playing station's schedule in a tinted sheet; closing it shows the control pane again. */
    @Test
    public void popupFromPlayPage() throws Exception {
        startApp();
        ListView near = nearList();
        int row = rowOf(near, "北京音乐广播");
        String onAir = ((RadioEntry) near.getAdapter().getItem(row)).getProgramName();
        // Tapping the row plays the station, so the play page opened next shows it and its
        // schedule.
        near.performItemClick(null, row, 0);
        settle();
        FMMainFragment.instance.startFragment(FmPlayFragment.class, null);
        settle();
        // fm_play_more on the play page opens the ProgramPopupDialog sheet.
        FMMainFragment.instance.getCurrentFragment().getView().findViewById(FmIdRes.fm_play_more).performClick();
        settle();
        ProgramPopupDialog dialog = (ProgramPopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView rows = (ListView) dialog.findViewById(R.id.fm_program_list_view);
        assertEquals(View.VISIBLE, rows.getVisibility());
        assertEquals(6, rows.getAdapter().getCount());
        assertEquals(onAir, liveRow(rows, FmIdRes.fm_program_item_live));
        // The sheet's background colour must equal the play page's tint, and its list backdrop
        // image must be set.
        assertEquals(tintOf(FMMainFragment.instance.getCurrentFragment()),
                ((ColorDrawable) dialog.findViewById(R.id.fm_program_bg).getBackground()).getColor());
        assertNotNull(((ImageView) dialog.findViewById(R.id.fm_program_queue_list_bg)).getDrawable());

        // A click on the sheet's container closes it, and closing broadcasts the action that shows
        // the control pane again.
        dialog.findViewById(R.id.fm_program_container).performClick();
        settle();
        assertFalse(dialog.isShowing());
        boolean sent = false;
        // Robolectric keeps every broadcast the application sent, so the loop looks for the action
        // among all of them.
        for (Intent i : shadowOf((Application) KGCommonApplication.getContext()).getBroadcastIntents()) {
            sent |= "com.zaltatro.fm.show.cntroll.pane".equals(i.getAction());
        }
        assertTrue(sent);
    }

    /** A server on loopback that answers every request with reply[0]; the config points at it. */
    private static HttpServer replying(final String[] reply) throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The handler reads reply[0] on each request, so a caller can change the answer
            // between requests by writing to the array.
            byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the UTF-8 byte count, not the character count, which differs
            // for the Chinese names.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // Points the app at the port actually bound.
        System.setProperty("fm.server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** A reply with an empty list or another state shows the empty view, not loading for ever; so does the sheet's, after its offline error. */
    @Test
    public void otherRepliesShowEmpty() throws Exception {
        startApp();
        ListView near = nearList();
        near.performItemClick(null, rowOf(near, "北京音乐广播"), 0);
        settle();
        FMMainFragment.instance.startFragment(FmPlayFragment.class, null);
        settle();
        View playPage = FMMainFragment.instance.getCurrentFragment().getView();
        ConnectivityManager cm = (ConnectivityManager) KGCommonApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the sheet fails at once and shows its refresh layout.
        shadowOf(cm).setActiveNetworkInfo(null);
        playPage.findViewById(FmIdRes.fm_play_more).performClick();
        settle();
        ProgramPopupDialog dialog = (ProgramPopupDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.fm_program_refresh_layout).getVisibility());
        // Puts the saved network back so the retry can reach the server.
        shadowOf(cm).setActiveNetworkInfo(network);

        // This reply's channel_key is 1, not the playing station's 2002, yet the sheet must end on
        // the empty view rather than loading for ever.
        String[] reply = { "{\"channel_key\":1,\"state_code\":1,\"program_list\":[{\"program_time\":\"00:00\",\"program_name\":\"午夜音乐\"}]}" };
        HttpServer server = replying(reply);
        try {
            dialog.findViewById(R.id.fm_program_refresh_layout).performClick();
            settle();
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.fm_program_list_empty).getVisibility());
            dialog.dismiss();
            // Two more replies for the right station: state 1 with an empty list, and state 2.
            // Each must give the page's empty view.
            for (String r : new String[] { "{\"channel_key\":2002,\"state_code\":1,\"program_list\":[]}",
                    "{\"channel_key\":2002,\"state_code\":2,\"program_list\":[]}" }) {
                reply[0] = r;
                // The reply text is the assertion message, so a failure shows which reply caused
                // it.
                assertTrue(r, shown(open(2002, "北京音乐广播"), R.id.fm_program_list_empty));
            }
        } finally {
            server.stop(0);
        }
    }
}

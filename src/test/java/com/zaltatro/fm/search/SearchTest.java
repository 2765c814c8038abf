/*
 * Tests the FM station search dialog opened from the near page and the all-stations page, the
 * keyword matching rules, and the title's province drop-down. Typing goes through setText followed
 * by settle, so the dialog's text handling runs before rows is read. rows names the result or
 * history rows, and tapRow clicks them. The near page's dialog saves keywords to SongHistory and
 * the all page's dialog saves them to RadioHistory, so each test clears both first. later advances
 * the clock for the dialog's delayed keyboard and dismiss steps.
 */
package com.zaltatro.fm.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.allpage.FmAllFragment;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.nearpage.FmNearFragment;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import fmserver.FmServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends FmTestBase {

    private static Fragment page(Class<?> type) {
        // Looks among FMMainFragment's child fragments for the first page of the given type; there
        // is no such page until startApp has run.
        for (Fragment f : FMMainFragment.instance.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no page " + type);
    }

    /** Opens the search dialog from the near page's search row, with both histories empty. */
    private static Dialog openFromNearPage() {
        startApp();
        // Clearing both histories makes the dialog open with no history rows and the clear-all
        // footer hidden.
        SongHistory.clearHistory();
        RadioHistory.clearHistory();
        page(FmNearFragment.class).getView().findViewById(FmIdRes.fm_near_search_radio).performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static ListView list(Dialog d) {
        return (ListView) d.findViewById(FmIdRes.fm_search_list_view);
    }

    private static void type(Dialog d, String text) {
        ((EditText) d.findViewById(FmIdRes.fm_search_edit_text)).setText(text);
        settle();
    }

    /** The names in the list's rows (results or history), footer left out. */
    private static String rows(Dialog d) {
        ListView list = list(d);
        StringBuilder sb = new StringBuilder();
        // Counting count minus footers assumes the footers are last, which holds for the
        // header-wrapping adapter, so only result or history rows are read.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Result rows name the station in fm_channel_name and history rows in
            // fm_search_history_name; a row with neither throws NullPointerException.
            TextView name = (TextView) row.findViewById(FmIdRes.fm_channel_name);
            if (name == null) name = (TextView) row.findViewById(FmIdRes.fm_search_history_name);
            sb.append(name.getText()).append(' ');
        }
        // Trimming drops the last separator; an empty list gives "".
        return sb.toString().trim();
    }

    private static void tapRow(Dialog d, int position) {
        ListView list = list(d);
        // Passes the position as the item id too, and settles so the dialog handles the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Lets the dialog's delayed keyboard and dismiss steps run. */
    private static void later() {
        // 300 ms covers the dialog's delayed steps; a shorter wait can leave it still showing.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
    }

    private static boolean sent(StatisticsKey key) {
        for (StatEvent e : ServiceHelper.EVENTS) if (e.key == key) return true;
        return false;
    }

    @Test
    public void nearSearchPlaysThePickedStationAndKeepsTheKeyword() {
        Dialog d = openFromNearPage();
        View clearAll = d.findViewById(FmIdRes.fm_clear_all_history);
        assertTrue(d.isShowing());
        assertEquals(View.GONE, clearAll.getVisibility());

        // "97" matches by frequency, giving only 北京音乐广播.
        type(d, "97");
        assertEquals("北京音乐广播", rows(d));
        TextView hz = (TextView) list(d).getAdapter().getView(0, null, list(d)).findViewById(FmIdRes.fm_channel_hz);
        Spanned spanned = (Spanned) hz.getText();
        // The frequency text is a Spanned whose first ForegroundColorSpan must cover exactly the
        // matched "97".
        ForegroundColorSpan span = spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)[0];
        assertEquals("97", spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());

        // Clears recorded events and requests so the checks below see only what the tap sent.
        ServiceHelper.EVENTS.clear();
        FmServer.received.clear();
        tapRow(d, 0);
        later();
        assertEquals(2002, PlaybackService.getInstance().getCurrent().getRadioId());
        assertTrue(sent(StatisticsKey.SEARCH_PLAY_RADIO) || sent(StatisticsKey.SEARCH_PLAY_CURRENT_RADIO));
        boolean kpi = false;
        // The tap must send a request carrying both stype=4 and playtype=1; the assertion message
        // lists every request received.
        for (String r : FmServer.received) kpi |= r.contains("stype=4") && r.contains("playtype=1");
        assertTrue(FmServer.received.toString(), kpi);
        assertFalse(d.isShowing());
        // Searching from the near page saves the keyword to SongHistory only.
        assertArrayEquals(new String[] {"97"}, SongHistory.getHistory());
        assertEquals(0, RadioHistory.getHistory().length);

        // shown again: the keyword history with its clear-all footer
        page(FmNearFragment.class).getView().findViewById(FmIdRes.fm_near_search_radio).performClick();
        // Reopening with one saved keyword lists it and shows the clear-all footer; clearing it
        // empties the list and hides the footer again.
        settle();
        assertTrue(d.isShowing());
        assertEquals("97", rows(d));
        assertEquals(View.VISIBLE, clearAll.getVisibility());
        clearAll.performClick();
        assertEquals(0, SongHistory.getHistory().length);
        assertEquals(View.GONE, clearAll.getVisibility());
        assertEquals("", rows(d));
    }

    /** The all-stations page's dialog keeps RadioHistory; clear, cancel and a tap outside. */
    @Test
    public void allPageSearchClearCancelAndTapOutside() throws Exception {
        startApp();
        SongHistory.clearHistory();
        RadioHistory.clearHistory();
        Fragment all = page(FmAllFragment.class);
        // searchRadioView is private in FmAllFragment, so the search row is reached by reflection.
        java.lang.reflect.Field row = FmAllFragment.class.getDeclaredField("searchRadioView");
        row.setAccessible(true);
        ((View) row.get(all)).performClick();
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        EditText edit = (EditText) d.findViewById(FmIdRes.fm_search_edit_text);
        View clear = d.findViewById(FmIdRes.fm_search_image_clear);

        type(d, "上海");
        assertEquals("上海流行音乐 上海新闻广播", rows(d));
        // The clear button shows once there is text. After clearing, it becomes INVISIBLE, not
        // GONE, and the list is empty.
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        settle();
        assertEquals("", edit.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals("", rows(d));

        type(d, "上海");
        tapRow(d, 0);
        later();
        // The first 上海 result is station 3002, and the keyword goes to RadioHistory, not
        // SongHistory.
        assertEquals(3002, PlaybackService.getInstance().getCurrent().getRadioId());
        assertArrayEquals(new String[] {"上海"}, RadioHistory.getHistory());
        assertEquals(0, SongHistory.getHistory().length);

        // a history row searches again; cancel empties the box and closes
        d.show();
        // Reopened with one saved keyword, row 0 is the history row; tapping it refills the box
        // and searches again.
        settle();
        tapRow(d, 0);
        assertEquals("上海", edit.getText().toString());
        assertEquals("上海流行音乐 上海新闻广播", rows(d));
        // Cancel empties the box as well as closing the dialog.
        d.findViewById(FmIdRes.fm_search_button_cancel).performClick();
        later();
        assertEquals("", edit.getText().toString());
        assertFalse(d.isShowing());

        // a tap outside the search bar closes too, keeping the text
        d.show();
        settle();
        type(d, "北京");
        // fm_search_relativelayout2 is the area outside the search bar; a tap there closes the
        // dialog but keeps the typed text.
        d.findViewById(FmIdRes.fm_search_relativelayout2).performClick();
        later();
        assertFalse(d.isShowing());
        assertEquals("北京", edit.getText().toString());
    }

    /** Frequencies with or without "fm", the fallback to names, the name order and no result. */
    @Test
    public void keywordRules() {
        Dialog d = openFromNearPage();
        // An FM prefix before the digits still matches by frequency, here 101.7.
        type(d, "FM101.7");
        assertEquals("上海流行音乐", rows(d));
        // digits matching no frequency fall back to names: none, so the no-result text
        type(d, "1017");
        // The digits match no frequency and no name, so the list is empty. The no-result text
        // quotes the keyword and the empty view shows.
        assertEquals("", rows(d));
        assertEquals("没有找到与“1017”相关的电台", ((TextView) d.findViewById(FmIdRes.fm_btn_load)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(FmIdRes.fm_serachListEmpty).getVisibility());
        // names: earliest match first, lower weight first among ties
        type(d, "之声");
        // Stations are ordered by where 之声 first appears in the name, and ties on that position by
        // lower weight.
        assertEquals("音乐之声 经济之声 中国之声 浙江之声 广东音乐之声", rows(d));
        // A keyword of only spaces counts as no keyword: no rows and no empty view.
        type(d, "  ");
        assertEquals("", rows(d));
        assertEquals(View.GONE, d.findViewById(FmIdRes.fm_serachListEmpty).getVisibility());
    }

    /** The title's province drop-down: provinces sharing an index keep the stored order; a blank cell picks nothing. */
    @Test
    public void provincePopupKeepsTiesInOrderAndBlankCellsPickNothing() throws Exception {
        startApp();
        // Clears the popup's static singleton so it is built again from the database rows changed
        // below.
        java.lang.reflect.Field single = LocationPopupWindow.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        // An empty saved province lets the check at the end show that the blank cell picked
        // nothing.
        MessagePrefs.getPrefs().setUserProvince("");
        // Writes straight into the app's location table, then closes it before the popup reads it.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(DbPaths.getDbPath(FMMainFragment.instance.getActivity()), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("update location set [index] = 1 where key = 8"); // 上海 ties with 北京
        // Three more provinces push the list past one row of six, so the second row holds only 湖北
        // and has blank cells.
        sql.execSQL("insert into location (key, name, [index]) values (11, '江苏', 5), (12, '四川', 6), (13, '湖北', 7)");
        sql.close();
        FMMainFragment.instance.getView().findViewById(FmIdRes.fm_common_title_category).performClick();
        settle();
        ListView rows = (ListView) LocationPopupWindow.getInstance(null).getContentView().findViewById(FmIdRes.fm_location_province_change_list);
        // Tied provinces keep their stored order within a row: six names in row 0 and one in row
        // 1.
        assertEquals("北京上海广东浙江江苏四川", visibleText(rows.getChildAt(0)).replace("\n", ""));
        assertEquals("湖北", visibleText(rows.getChildAt(1)).replace("\n", ""));

        // the last row bound into a view that showed a full row, as a scrolled list recycles it
        View row = rows.getAdapter().getView(1, rows.getChildAt(0), rows);
        row.findViewById(FmIdRes.fm_textView2).performClick();
        settle();
        // Tapping a blank cell leaves the saved province empty.
        assertEquals("", MessagePrefs.getPrefs().getUserProvince());
    }
}

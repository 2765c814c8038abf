/*
 * Robolectric tests of the play page, which `open` reaches by playing a station list twice through
 * the list manager. `open` fills the shared `activity` and `page` fields, so every other helper
 * must be called after it. `reset` runs before each test and releases the player, goes online,
 * signs out and clears the static blurred background, so nothing carries over between tests.
 * `click` forces a view enabled before tapping it, `later` advances the main-looper clock and then
 * settles, and `awaitSong` polls until a recognised song arrives.
 */
package com.zaltatro.fm.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.FmSongHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.fm.FmTestBase;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.main.FmStartActivity;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.play.view.PlayViewPager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.QualityConstants;
import com.zaltatro.fm.program.ProgramPopupDialog;
import com.zaltatro.fm.views.FmCoolConfirmDialog;
import com.zaltatro.resource.fm.FmIdRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import fmserver.FmServer;

/** The play page as the app reaches it: a station played from a list, then tapped again while on air. */
@RunWith(RobolectricTestRunner.class)
public class PlayPageTest extends FmTestBase {
    /**
     * Set only by `open`; stays null until it runs.
     */
    private FmStartActivity activity;
    private FmPlayFragment page;

    @Before
    public void reset() {
        // The player is a shared instance; releasing it makes index and state assertions start
        // from nothing.
        PlaybackService.getInstance().release();
        EnvironmentManager.setOnline(true);
        EnvironmentManager.setUser(null);
        // Static and shared by every play page; clearing it lets a later test show that opening
        // the page builds it again.
        FmPlayFragment.blurredBitmap = null;
    }

    /**
     * Builds an entry with only key, name and frequency set; every other field keeps its default.
     */
    private static RadioEntry station(long key, String name, String hz) {
        RadioEntry e = new RadioEntry();
        e.setRadioId(key);
        e.setName(name);
        e.setHz(hz);
        return e;
    }

    /** Starts the app, plays 音乐之声 from a three-station list as a list row does, and taps it again: the play page opens. */
    private View open() {
        activity = startApp();
        // With this auto setting, the quality test expects the title bar to read 普通音质 on opening.
        MessagePrefs.getPrefs().setFlowStream(QualityConstants.QUALITY_AUTO);
        ArrayList<RadioEntry> list = new ArrayList<RadioEntry>();
        list.add(station(1003, "音乐之声", "90.0"));
        list.add(station(2002, "北京音乐广播", "97.4"));
        list.add(station(3002, "上海流行音乐", "101.7"));
        // The first call starts the list at index 0; settling lets it go on air before the second
        // call.
        RadioListManager.getInstance().playRadio(activity, list, 0);
        settle();
        // Repeating the call for the station already on air is what brings up the play page.
        RadioListManager.getInstance().playRadio(activity, list, 0);
        settle();
        // Throws a ClassCastException when the second call left any other fragment on top.
        page = (FmPlayFragment) FMMainFragment.instance.getCurrentFragment();
        return page.getView();
    }

    /** Taps "recognise" on the page: the poll brings the song on air. */
    private SongEntry awaitSong() {
        click(page.getView(), FmIdRes.fm_re_distinguish_entry);
        // Gives up after 10 settles and then returns null; the song is read from the list
        // manager's current entry.
        for (int i = 0; i < 10 && RadioListManager.getInstance().getCurrentEntry().getSong() == null; i++) {
            settle();
        }
        // One more pass, so UI updates posted when the song arrived have run before the caller
        // checks views.
        settle();
        return RadioListManager.getInstance().getCurrentEntry().getSong();
    }

    private static void later(long ms) {
        // Advances the clock by `ms` and runs what falls due; `settle` then runs anything those
        // steps posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle();
    }

    private static void click(View root, int id) {
        View v = root.findViewById(id);
        // Forces the view enabled before the tap, whatever state the page left it in.
        v.setEnabled(true);
        v.performClick();
        settle();
    }

    private static String text(View root, int id) {
        // Throws a ClassCastException when the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        // Reads the whole window of the most recent dialog, not only its content view.
        return visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    @Test
    public void pagerShowsStationsAndSwitchesThemThroughThePlayer() {
        View v = open();
        PlaybackService player = PlaybackService.getInstance();
        // List index 0 is player index 1, because the queue holds an extra entry before the first
        // station.
        assertEquals(1, player.getIndex());
        assertEquals(PlaybackService.STATE_PLAYING, player.getState());
        assertEquals("音乐之声", text(v, FmIdRes.fm_common_title_txt));
        String shown = visibleText(v);
        // The frequency shows as "FM" directly followed by "90.0" and then a line break.
        assertTrue(shown, shown.contains("FM90.0\n") && shown.contains("节目: "));

        click(v, FmIdRes.fm_play_next);
        // One second covers the page switch, so the player and the title have both moved on.
        later(1000);
        assertEquals(2, player.getIndex());
        assertEquals(2002, AppStatistics.getCurrentRadioId());
        assertEquals("北京音乐广播", text(v, FmIdRes.fm_common_title_txt));

        // a swipe back, then the prev button onto the leading copy of the last station: the pager wraps to the real page
        PlayViewPager pager = (PlayViewPager) v.findViewById(FmIdRes.fm_view_pager);
        // Pager item 1 is 音乐之声: pager positions match player indexes, with copies at items 0 and
        // 4.
        pager.setCurrentItem(1, true);
        settle();
        assertEquals(1003, AppStatistics.getCurrentRadioId());
        later(1000);
        // Prev from item 1 lands on item 0, the leading copy of 上海流行音乐, and the pager then jumps
        // to item 3.
        click(v, FmIdRes.fm_play_prev);
        // A one-element array lets the anonymous callback count; it is registered only around the
        // wrap.
        final int[] buffering = { 0 };
        RemoteCallbackStub restarts = new RemoteCallbackStub() {
            @Override
            public void onBuffering() {
                buffering[0]++;
            }
        };
        AppStatistics.registerCallback(restarts);
        later(1000);
        AppStatistics.unregisterCallback(restarts);
        assertEquals("the wrap jump restarts nothing", 0, buffering[0]);
        assertEquals(3002, AppStatistics.getCurrentRadioId());
        assertEquals(PlaybackService.STATE_PLAYING, player.getState());
        // The three real stations sit at items 1 to 3, so the wrap must end on 3.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("上海流行音乐", text(v, FmIdRes.fm_common_title_txt));
        // after the wrap the player is where the page is (slip: it stayed on the copy and the next prev played 音乐之声)
        click(v, FmIdRes.fm_play_prev);
        later(1000);
        assertEquals(2002, AppStatistics.getCurrentRadioId());
        assertEquals("北京音乐广播", text(v, FmIdRes.fm_common_title_txt));
    }

    /** Slip: after a prev/next (slow curve) a touch must bring back the default (quintic ease-out) curve. */
    @Test
    public void touchAfterButtonSwitchRestoresTheDefaultScrollCurve() throws Exception {
        View v = open();
        click(v, FmIdRes.fm_play_next);
        PlayViewPager pager = (PlayViewPager) v.findViewById(FmIdRes.fm_view_pager);
        // A bare down event at (10, 10) is enough touch for the pager.
        pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Reads ViewPager's private scroller and its interpolator by reflection.
        Field f = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
        f.setAccessible(true);
        Field i = Scroller.class.getDeclaredField("mInterpolator");
        i.setAccessible(true);
        android.view.animation.Interpolator curve = (android.view.animation.Interpolator) i.get(f.get(pager));
        // Quintic ease-out is (t − 1)^5 + 1; at t = 0.5 this is −0.03125 + 1 = 0.96875.
        assertEquals(0.96875f, curve.getInterpolation(0.5f), 1e-4);
    }

    @Test
    public void playButtonFollowsThePlayerAndTogglesIt() {
        View v = open();
        PlaybackService player = PlaybackService.getInstance();
        View loading = v.findViewById(FmIdRes.fm_loading);
        // Buffering on the player shows the loading view and ending it hides it, after a settle
        // each time.
        player.setBuffering(true);
        settle();
        assertEquals(View.VISIBLE, loading.getVisibility());
        player.setBuffering(false);
        settle();
        assertEquals(View.GONE, loading.getVisibility());

        click(v, FmIdRes.fm_play_img_id);
        assertEquals(PlaybackService.STATE_PAUSED, player.getState());
        // Waits 600 ms before the second tap, which plays again.
        later(600);
        click(v, FmIdRes.fm_play_img_id);
        assertEquals(PlaybackService.STATE_PLAYING, player.getState());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void collectStoresTheStationWithToastAndKpi() {
        View v = open();
        click(v, FmIdRes.fm_play_collect);
        // 1003 is the key of 音乐之声, the station on air.
        assertTrue(CollectManager.getInstance().isCollect(1003));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v.findViewById(FmIdRes.fm_play_has_collect_icon).getVisibility());
        settle();
        // The failure message prints every recorded request; stype=5 marks the collect KPI.
        assertTrue(FmServer.received.toString(), FmServer.received.toString().contains("stype=5"));
        // Waits 1100 ms before the second tap, which uncollects.
        later(1100);
        click(v, FmIdRes.fm_play_collect);
        assertFalse(CollectManager.getInstance().isCollect(1003));
    }

    @Test
    public void moreShowsTheStationsScheduleFromTheServer() {
        View v = open();
        click(v, FmIdRes.fm_play_more);
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgramPopupDialog);
        // The schedule is fetched by station key from the `channel_info` path.
        assertTrue(FmServer.received.contains("/v7/channel_info/1003"));
        String shown = dialogText();
        assertTrue(shown, shown.contains("音乐早餐") && shown.contains("夜色温柔"));
    }

    /** A second play page that closes recycles the shared blurred background: the first page's sheet must not get it. */
    @Test
    public void closedPlayPageLeavesNoRecycledBackground() {
        View v = open();
        // Opens a second play page on top; the back key then closes it, leaving the first page
        // current.
        FMMainFragment.instance.startFragment(FmPlayFragment.class, null);
        settle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(page, FMMainFragment.instance.getCurrentFragment());
        click(v, FmIdRes.fm_play_more);
        Drawable bg = ((ImageView) ShadowDialog.getLatestDialog().findViewById(com.zaltatro.res.R.id.fm_program_queue_list_bg)).getDrawable();
        // Passes for any drawable that is not a bitmap; it fails only when a bitmap is there and
        // has been recycled.
        assertFalse(bg instanceof BitmapDrawable && ((BitmapDrawable) bg).getBitmap().isRecycled());
    }

    @Test
    public void shareTakesAScreenshotAndOffersTheSharePanel() {
        View v = open();
        // Deleting first means the length check can only pass if this share wrote the file.
        new File(PathConstants.SCREENSHOT_PATH).delete();
        click(v, FmIdRes.fm_play_page_share_btn);
        later(200);
        assertTrue(visibleText(sharePanel().getWindow().getDecorView()).contains("微信好友"));
        // `length()` is 0 for a missing file, so this also proves the file exists.
        assertTrue(new File(PathConstants.SCREENSHOT_PATH).length() > 0);
    }

    @Test
    public void bottomBackLaunchesTheAppElseOffersItWhenOnline() {
        View v = open();
        click(v, FmIdRes.fm_play_bottom_menu_play_back_btn);
        // The back button starts an activity in the app's package and leaves the player idle.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.zaltatro.fm", started.getComponent().getPackageName());
        assertEquals(PlaybackService.STATE_IDLE, PlaybackService.getInstance().getState());

        // Removing the start activity from the package manager makes the app look absent, so the
        // download button shows a confirm dialog instead.
        shadowOf(activity.getPackageManager()).removeActivity(new ComponentName(activity, FmStartActivity.class));
        click(v, FmIdRes.fm_play_bottom_menu_download_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof FmCoolConfirmDialog);
    }

    @Test
    public void recognisedSongFillsThePanelAndItsButtonsReachTheHost() {
        View v = open();
        SongEntry song = awaitSong();
        assertEquals("歌曲识别成功", ShadowToast.getTextOfLatestToast());
        assertEquals("青花瓷", text(v, FmIdRes.fm_play_song_distinguish));
        assertEquals("周杰伦", text(v, FmIdRes.fm_play_song_name));
        // Waits 1100 ms before checking that the panel is shown.
        later(1100);
        assertEquals(View.VISIBLE, v.findViewById(FmIdRes.fm_panelContent).getVisibility());

        click(v, FmIdRes.fm_favorite);
        assertTrue(FmSongHelper.isFavorite(activity, song));
        click(v, FmIdRes.fm_download);
        // The song must be the newest entry in the downloads list.
        assertEquals(song, FmSongHelper.getDownloads().get(FmSongHelper.getDownloads().size() - 1));
        click(v, FmIdRes.fm_distinguish_song_info);
        assertEquals(song, FmSongHelper.getOpenedSong());
    }

    /** Slip: LyricDialog gave LyricDownloader the song hash, not the lyric URL. */
    @Test
    public void lyricDialogDownloadsCachesAndShowsTheLines() {
        View v = open();
        awaitSong();
        click(v, FmIdRes.fm_lyric);
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LyricDialog);
        assertTrue(dialogText(), dialogText().contains("素胚勾勒出青花笔锋浓转淡"));
        // Exactly one cached file ending in .lrc must be in the `lyric` cache folder.
        File[] cached = new File(activity.getCacheDir(), "lyric").listFiles();
        assertEquals(1, cached.length);
        assertTrue(cached[0].getName().endsWith(".lrc"));
    }

    @Test
    public void songLrcPageShowsTheLyricOfTheRadiosSong() {
        open();
        awaitSong();
        Bundle args = new Bundle();
        // The song page reads the station, with its recognised song, from the `radio_entry`
        // argument.
        args.putParcelable("radio_entry", RadioListManager.getInstance().getCurrentEntry());
        page.startFragment(SongLrcFragment.class, args);
        settle();
        Fragment lrc = FMMainFragment.instance.getCurrentFragment();
        assertTrue(lrc instanceof SongLrcFragment);
        String shown = visibleText(lrc.getView());
        assertTrue(shown, shown.contains("瓶身描绘的牡丹一如你初妆"));
    }

    @Test
    public void qualityChoiceRestartsTheStreamWithTheNewUrls() {
        View v = open();
        assertEquals("普通音质", text(v, FmIdRes.fm_play_page_custom_title_bar_title));
        click(v, FmIdRes.fm_play_page_custom_title_bar_title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FlowQualityDialog);
        // Tapping the high row stores the choice and restarts the same station.
        dialog.findViewById(FmIdRes.fm_flow_dialog_high_layout).performClick();
        settle();
        assertEquals(QualityConstants.QUALITY_HIGH, MessagePrefs.getPrefs().getFlowStream());
        assertEquals("高音质", text(v, FmIdRes.fm_play_page_custom_title_bar_title));
        RadioEntry current = PlaybackService.getInstance().getCurrent();
        // High quality switches the stream suffix to "/48.m3u8" while keeping key 1003.
        assertEquals("/48.m3u8", current.getStreamSuffix());
        assertEquals(1003, current.getRadioId());
        assertEquals(PlaybackService.STATE_PLAYING, PlaybackService.getInstance().getState());
    }

    @Test
    public void menuKeyOpensTheMenuWhoseButtonsWork() {
        View v = open();
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof PlayMenuDialog);
        assertTrue(menu.isShowing());
        // While the menu is open, the play page hides its control pane.
        assertEquals(View.GONE, v.findViewById(FmIdRes.fm_play_controll_pane).getVisibility());
        // The dialog consumes volume-up and returns true; a null event is passed.
        assertTrue(menu.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));

        // share needs a signed-in user
        menu.findViewById(FmIdRes.fm_menu_share_icon).performClick();
        settle();
        // With no signed-in user, the share tap leaves the menu open.
        assertTrue(menu.isShowing());
        EnvironmentManager.setUser("42");
        // Signs in, then waits 1100 ms before tapping share again.
        later(1100);
        menu.findViewById(FmIdRes.fm_menu_share_icon).performClick();
        later(200);
        assertFalse(menu.isShowing());
        // Closing the menu brings the control pane back.
        assertEquals(View.VISIBLE, v.findViewById(FmIdRes.fm_play_controll_pane).getVisibility());
        assertTrue(visibleText(sharePanel().getWindow().getDecorView()).contains("微信好友"));

        // the menu's back entry launches the app
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        ShadowDialog.getLatestDialog().findViewById(FmIdRes.fm_menu_play_back_icon).performClick();
        assertEquals("com.zaltatro.fm", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void themeColoursFromTheSkinAndPeriodicPollWhilePlaying() {
        View v = open();
        // `reset` cleared the bitmap, so this proves `open` made it.
        assertNotNull(FmPlayFragment.blurredBitmap);
        assertNotNull(v.findViewById(FmIdRes.fm_play_img_id).getBackground());
        click(v, FmIdRes.fm_play_img_id);
        later(600);
        click(v, FmIdRes.fm_play_img_id);
        // Counts requests first, so only those made during the next 15 s of clock time are
        // searched for the poll.
        int before = FmServer.received.size();
        later(15000);
        assertTrue(FmServer.received.subList(before, FmServer.received.size()).contains("/v7/soundhound_list/1003"));
    }

    @Test
    public void backReturnsToTheMainPage() {
        open();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        // The main fragment is current again after back.
        assertTrue(FMMainFragment.instance.getCurrentFragment() instanceof FMMainFragment);
    }

    @Test
    public void playerErrorShowsItsToast() {
        View v = open();
        click(v, FmIdRes.fm_play_img_id);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network plus a stop and play makes the player report the no-network error.
        shadowOf(cm).setActiveNetworkInfo(null);
        PlaybackService.getInstance().stop();
        PlaybackService.getInstance().play();
        settle();
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }

    /** Slip: a missing singer bitmap (main message 3) must be skipped, not dereferenced. */
    @Test
    public void missingSingerBitmapIsSkipped() throws Exception {
        open();
        // Reads the page's private handler by reflection and sends message 3 with a null object;
        // the test passes if the settle throws nothing.
        Field f = FmPlayFragment.class.getDeclaredField("mainHandler");
        f.setAccessible(true);
        ((Handler) f.get(page)).obtainMessage(3, null).sendToTarget();
        settle();
    }
}

package com.zaltatro.fm.app;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.PlaybackService;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.FmPlayFragment;
import com.zaltatro.fm.stats.KpiStatistics;

/**
 * The module's facade over the host's player. Queue, index, state and callbacks live in the host's
 * playback service; the listening time the player measures is reported here as KPI (stype 3: time
 * played, stype 2: time of stations heard longer than 10 s) when flush() is called.
 */
public final class AppStatistics {

    /**
     * Seconds already reported for each counter. flush only moves them up to the player's current
     * whole seconds, so each second goes into exactly one report.
     */
    private static long reportedPlayedSeconds;
    private static long reportedValidSeconds;

    private AppStatistics() {
    }

    private static PlaybackService player() {
        return PlaybackService.getInstance();
    }

    public static boolean isPlaying() {
        return player().getState() == PlaybackService.STATE_PLAYING;
    }

    /** A station is being prepared or its stream buffers. */
    public static boolean isBuffering() {
        int state = player().getState();
        return state == PlaybackService.STATE_PREPARING || state == PlaybackService.STATE_BUFFERING;
    }

    public static boolean isPaused() {
        return player().getState() == PlaybackService.STATE_PAUSED;
    }

    /** A station is in the player: playing, paused, preparing or buffering. */
    public static boolean hasCurrentRadio() {
        return player().getState() != PlaybackService.STATE_IDLE;
    }

    /** Song info is polled while a station is on air. */
    public static boolean isPollingEnabled() {
        return isPlaying() || isBuffering();
    }

    /** The player's index into its queue, -1 when it has none. */
    public static int getCurrentIndex() {
        return player().getIndex();
    }

    /** The id of the station at the player's index, -1 when none. */
    public static long getCurrentRadioId() {
        RadioEntry entry = player().getCurrent();
        return entry == null ? -1 : entry.getRadioId();
    }

    public static RadioEntry[] getEntries() {
        return player().getQueue();
    }

    public static void setPlayList(RadioEntry[] entries, int index) {
        player().setPlayList(entries, index);
    }

    public static void play() {
        player().play();
    }

    public static void pause() {
        player().pause();
    }

    public static void stop() {
        player().stop();
    }

    /** Hands playback over (the FM app was opened): the player stops and empties its queue. */
    public static void release() {
        player().release();
    }

    /** from: who asked (1 the play page). */
    public static void playNext(int from) {
        // Steps one station forward in the player's queue; from is passed through unchanged.
        player().skip(1, from);
    }

    public static void playPrevious(int from) {
        player().skip(-1, from);
    }

    /** callback may be null (nothing happens). */
    public static void registerCallback(RemoteCallbackStub callback) {
        player().addCallback(callback);
    }

    public static void unregisterCallback(RemoteCallbackStub callback) {
        player().removeCallback(callback);
    }

    /** Opens the play page over the main page, unless it is already on top. */
    public static void showPlayPage() {
        FMMainFragment main = FMMainFragment.instance;
        // A dead or missing main page opens nothing, and the instanceof check keeps a second play
        // page from stacking on the first.
        if (main != null && main.isAlive() && !(main.getCurrentFragment() instanceof FmPlayFragment)) {
            main.startFragment(FmPlayFragment.class, null);
        }
    }

    /**
     * Shares the class lock with flush, so it never reads a mark halfway through an update.
     */
    public static synchronized boolean isReportPending() {
        // Whole seconds only: 2999 ms counts as 2, so a report is pending only once a full new
        // second has passed.
        return player().getPlayedMillis() / 1000 > reportedPlayedSeconds;
    }

    public static synchronized boolean isUploadPending() {
        return player().getValidMillis() / 1000 > reportedValidSeconds;
    }

    /** Reports the listening time not reported yet. */
    public static synchronized void flush() {
        KpiStatistics kpi = KpiStatistics.getInstance(KGCommonApplication.getContext());
        // Example: 12 500 ms played with 10 s reported sends 2 under stype 3 and moves the mark to
        // 12.
        long played = player().getPlayedMillis() / 1000;
        // Nothing is sent while the player's count is at or below the mark, so a zero or negative
        // delta is never reported.
        if (played > reportedPlayedSeconds) {
            kpi.reportKpi(3, played - reportedPlayedSeconds, 0, 0, 0);
            reportedPlayedSeconds = played;
        }
        long valid = player().getValidMillis() / 1000;
        if (valid > reportedValidSeconds) {
            kpi.reportKpi(2, 0, valid - reportedValidSeconds, 0, 0);
            reportedValidSeconds = valid;
        }
    }
}

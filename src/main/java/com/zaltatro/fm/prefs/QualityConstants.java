package com.zaltatro.fm.prefs;

/**
 * Stream quality values stored by MessagePrefs.setFlowStream ("auto_stream" is its default), and
 * the app-wide key of the song panel's auto-open flag.
 */
public class QualityConstants {
    /**
     * These strings are saved in prefs, so renaming one leaves earlier saved values unmatched.
     */
    public static final String QUALITY_LOW = "low_stream";
    public static final String QUALITY_HIGH = "high_stream";
    public static final String QUALITY_AUTO = "auto_stream";

    /**
     * This key names a flag, not a stream quality.
     */
    public static final String KEY_PANEL_AUTO_OPEN = "fm_panel_auto_open";
}

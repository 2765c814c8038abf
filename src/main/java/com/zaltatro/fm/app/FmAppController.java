/*
 * Lazily created singleton that runs the FM module's shutdown work.
 */
package com.zaltatro.fm.app;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.mycenter.CollectManager;

public final class FmAppController {

    private static FmAppController instance;

    private FmAppController() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized FmAppController getInstance() {
        if (instance == null) {
            instance = new FmAppController();
        }
        return instance;
    }

    public void init() {
    }

    public void exit() {
        // CollectManager is torn down before statistics are flushed, and the flush runs only when
        // a report or upload is pending.
        CollectManager.getInstance().destroy();
        if (AppStatistics.isReportPending() || AppStatistics.isUploadPending()) {
            AppStatistics.flush();
        }
    }

    public void exitByBackProcess() {
        // Unlike exit, leaves CollectManager alive and only flushes pending statistics.
        if (AppStatistics.isReportPending() || AppStatistics.isUploadPending()) {
            AppStatistics.flush();
        }
    }
}

/* Stand-in for the host app's path constants, all under the app's own files directory. */
package com.zaltatro.common.constant;

import com.zaltatro.common.app.KGCommonApplication;

public class PathConstants {
    public static final String BASE_DIR = KGCommonApplication.getContext().getFilesDir().getAbsolutePath() + "/";
    /** Where the play page's screenshot for sharing is written. */
    public static final String SCREENSHOT_PATH = BASE_DIR + "screenshot/fm_play_page.jpg";
}

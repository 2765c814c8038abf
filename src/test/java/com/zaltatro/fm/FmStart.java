/*
 * startApp sets up FmStartActivity and settles. The decor view is then walked recursively for
 * on-screen text and also drawn into an ARGB_8888 bitmap of its own size, which is compressed to
 * PNG. The server replacement is already running from FmTestBase's @BeforeClass.
 */
package com.zaltatro.fm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaltatro.fm.main.FmStartActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: runs the app under Robolectric with the FM server replacement, prints the screen's text, saves target/fm-start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FmStart extends FmTestBase {

    /**
     * The exit status is 0 only when JUnitCore reports that every test passed, so a script can
     * branch on it. Each failure's stack trace goes to stderr first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(FmStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        FmStartActivity activity = startApp();
        View screen = activity.getWindow().getDecorView();
        System.out.println(shownText(screen));
        // Bitmap.createBitmap throws if the decor view has zero width or height, so this relies on
        // setup having already laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/fm-start.png");
        // mkdirs creates target if it is absent; its result is not checked, and FileOutputStream
        // throws if the directory is still missing.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The text of the TextViews that are on the screen (not on the pager's off-screen pages). */
    private static String shownText(View view) {
        // getGlobalVisibleRect returns false for a view clipped entirely off screen, such as a
        // pager page beside the one shown. Returning empty here drops that view's whole subtree,
        // unlike visibleText in FmTestBase, which checks visibility only.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).length() > 0) {
            sb.append(((android.widget.TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                sb.append(shownText(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}

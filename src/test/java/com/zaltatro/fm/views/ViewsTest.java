/*
 * Robolectric tests of two module views, driven with hand-made touch events on a bare Activity.
 * DragLinerLayout is dragged past a third of its width, caught by a new touch while settling, and
 * released, and the test checks that it ends scrolled fully out with a single "out" callback. The
 * frame helper advances the shadow clock and calls computeScroll directly, so each frame moves the
 * settle forward by 30 ms. KGTextView is checked to turn a down and up into one click.
 */
package com.zaltatro.fm.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.zaltatro.fm.FmTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The module's own views that no page of the module lays out: a drag-out page and a stroked text. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends FmTestBase {
    /**
     * JUnit creates a new test instance for each test, so each test gets a fresh, set-up Activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The event uses the same down and event time, a fixed y of 10 and no meta state.
     */
    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
    }

    /** One frame of the running settle, 30 ms after the last. */
    private static void frame(View v) {
        // computeScroll is called by hand because no draw pass runs here. The clock step gives the
        // scroller elapsed time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(30));
        v.computeScroll();
    }

    @Test
    public void aTouchWhileTheContentSlidesOutCatchesItAndTheReleaseStillTellsScrolledOut() {
        DragLinerLayout page = new DragLinerLayout(activity, null);
        page.addView(new View(activity), new LinearLayout.LayoutParams(-1, -1));
        activity.setContentView(page);
        // Running the main looper lets layout happen, so getWidth is known below.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> told = new ArrayList<String>();
        page.setOnPageDragListener(new DragLinerLayout.PageDragListener() {
            public void onDragStart(DragLinerLayout v) {
            }

            public void onPageSettled(DragLinerLayout v) {
                told.add("settled");
            }

            public void onPageScrolledOut(DragLinerLayout v) {
                told.add("out");
            }
        });
        int w = page.getWidth();
        // The first move must pass the paging touch slop from the down at x=10 for a drag to
        // start. With a slop of 16, start is 27, which is 17 px away.
        int start = 11 + ViewConfiguration.get(activity).getScaledPagingTouchSlop();
        touch(page, MotionEvent.ACTION_DOWN, 10);
        touch(page, MotionEvent.ACTION_MOVE, start);
        touch(page, MotionEvent.ACTION_MOVE, start + w / 2);
        touch(page, MotionEvent.ACTION_UP, start + w / 2); // past a third: it settles out
        frame(page);
        // The position after one frame of the settle, while the content is still moving.
        int caught = page.getScrollX();
        touch(page, MotionEvent.ACTION_DOWN, 100); // a touch on the moving content, lifted in place
        // The down stops the settle where it is.
        assertEquals(caught, page.getScrollX());
        touch(page, MotionEvent.ACTION_UP, 100);
        // 30 frames of 30 ms give 900 ms for the settle to finish.
        for (int i = 0; i < 30; i++) frame(page);
        // -w means the content has scrolled a full width out.
        assertEquals(-w, page.getScrollX());
        // The caught-and-released settle reports "out" once and never reports "settled".
        assertEquals("[out]", told.toString());
    }

    @Test
    public void aTapOnTheStrokedTextClicks() {
        KGTextView text = new KGTextView(activity, null);
        text.setText("中国之声");
        // A one-element array lets the anonymous listener update the count.
        final int[] clicks = {0};
        text.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        activity.setContentView(text);
        shadowOf(Looper.getMainLooper()).idle();
        touch(text, MotionEvent.ACTION_DOWN, 5);
        touch(text, MotionEvent.ACTION_UP, 5);
        // View delivers the click by posting it on ACTION_UP, so the looper must run before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
    }
}

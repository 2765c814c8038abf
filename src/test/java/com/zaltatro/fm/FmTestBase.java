package com.zaltatro.fm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaltatro.common.module.fm.poll.PollService;
import com.zaltatro.common.sharev2.task.SharePanelActivity;
import com.zaltatro.fm.main.FmStartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;

import fmserver.FmServer;

/** Starts the FM server replacement on loopback, points the config at it, and starts the app as a user does. */
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class FmTestBase {
    /**
     * Shared by every test class in the JVM; 0 until the server has been started once.
     */
    private static int port;

    /** Before the app is created, so that the host's start already follows the server. */
    @BeforeClass
    public static void startServer() throws IOException {
        // Starts the server only once; later classes reuse the port it returned.
        if (port == 0) {
            port = FmServer.start(0);
        }
        // Set on every call, since a test may have pointed fm.server elsewhere.
        System.setProperty("fm.server", "http://127.0.0.1:" + port);
    }

    /** A test may point the config elsewhere; the next one starts at the server again. */
    @After
    public void restoreServer() throws IOException {
        startServer();
    }

    @Before
    public void clearReceived() {
        // Each test sees only the requests made during it.
        FmServer.received.clear();
    }

    /** Connects the app to a network of the given ConnectivityManager type, or to none when the type is negative. */
    protected static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for "no network". TYPE_MOBILE is 0, so only negative types
        // mean none.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static FmStartActivity startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Must come before setup, so that a bind to PollService made while the activity starts
        // receives PollService.binder().
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PollService.class), PollService.binder());
        // setup drives the activity through create, start and resume and makes it visible, as
        // opening the app does.
        ActivityController<FmStartActivity> controller = Robolectric.buildActivity(FmStartActivity.class).setup();
        // Under PAUSED looper mode, posted work waits; settle runs it along with the network
        // replies.
        settle();
        return controller.get();
    }

    /** The share panel the app asked for, started as Android starts an activity (Robolectric only records the request). */
    protected static Activity sharePanel() {
        // Takes the oldest recorded start request off Robolectric's list, so a second call sees
        // the next one.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (!intent.getComponent().getClassName().equals(SharePanelActivity.class.getName())) {
            throw new AssertionError("no share panel: " + intent);
        }
        // The panel is built from the app's own intent, so it gets the extras the app passed.
        return Robolectric.buildActivity(SharePanelActivity.class, intent).setup().get();
    }

    /** Whether the FM server replacement got a request containing part. */
    protected static boolean received(String part) {
        // Iterates while holding the list's monitor, so appends that also synchronize on it wait
        // until the loop ends.
        synchronized (FmServer.received) {
            for (String r : FmServer.received) {
                if (r.contains(part)) return true;
            }
        }
        return false;
    }

    /** Lets the main looper and the app's worker threads and HTTP calls run until things are quiet. */
    protected static void settle() {
        // About 2 s in all: 20 rounds of idling plus a 100 ms sleep, so background threads can
        // finish and post back to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
        // A final idle runs whatever the threads posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of every visible TextView under the view, one per line. */
    protected static String visibleText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is invisible or gone drops its whole subtree. Unlike FmStart.shownText, this
        // still collects off-screen pages.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), sb);
            }
        }
    }

    protected static View root(Fragment fragment) {
        // Null before the fragment's view is created and after it is destroyed.
        return fragment.getView();
    }
}

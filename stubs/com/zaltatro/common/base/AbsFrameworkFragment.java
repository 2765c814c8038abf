/* Stand-in for the host app's page framework: a page is a support Fragment shown in the hosting activity's container; startFragment stacks a page, finish goes back. */
package com.zaltatro.common.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;

public class AbsFrameworkFragment extends Fragment {
    private static final String KEY_BACK_STACK = "framework_back_stack_name";
    private final CountDownLatch firstStart = new CountDownLatch(1);
    private volatile boolean alive;
    private boolean started;
    /** The back-stack entry that shows this page; null for the root page. */
    private String backStackName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alive = true;
        if (savedInstanceState != null) {
            backStackName = savedInstanceState.getString(KEY_BACK_STACK);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_BACK_STACK, backStackName);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            onFragmentFirstStart();
            firstStart.countDown();
        } else {
            onFragmentRestart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onFragmentResume();
    }

    @Override
    public void onPause() {
        onFragmentPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        onFragmentStop();
        super.onStop();
    }

    /** A page covered by another page (or shown again) pauses (resumes) as the host's pages do. */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) {
            if (hidden) {
                onFragmentPause();
            } else {
                onFragmentResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        alive = false;
        super.onDestroy();
    }

    /** True between onCreate and onDestroy. */
    public boolean isAlive() {
        return alive;
    }

    /** Blocks the calling (worker) thread until this page has first started. */
    public void waitForFragmentFirstStart() {
        try {
            firstStart.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Fragment topPage() {
        Fragment page = this;
        while (page.getParentFragment() != null) {
            page = page.getParentFragment();
        }
        return page;
    }

    /** The container the activity's pages are shown in: the root page's, else the content view. */
    private int containerId() {
        int id = topPage().getId();
        return id != 0 ? id : android.R.id.content;
    }

    /** Shows a new page of the given class over the current one, with a back-stack entry. */
    public void startFragment(Class<? extends Fragment> pageClass, Bundle args) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Fragment page;
        try {
            page = pageClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot create page " + pageClass.getName(), e);
        }
        page.setArguments(args);
        int container = containerId();
        String name = pageClass.getName() + "@" + System.identityHashCode(page);
        if (page instanceof AbsFrameworkFragment) {
            ((AbsFrameworkFragment) page).backStackName = name;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment current = fm.findFragmentById(container);
        android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
        if (current != null) {
            ft.hide(current);
        }
        ft.add(container, page).addToBackStack(name).commit();
    }

    /** Goes back from this page; the root page finishes the activity. */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Fragment page = topPage();
        String name = page instanceof AbsFrameworkFragment ? ((AbsFrameworkFragment) page).backStackName : null;
        if (name != null) {
            activity.getSupportFragmentManager().popBackStack(name, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            activity.finish();
        }
    }

    public void finish(boolean animate) {
        finish();
    }

    /** The page on top of the activity. */
    public Fragment getCurrentFragment() {
        FragmentActivity activity = getActivity();
        return activity == null ? null : activity.getSupportFragmentManager().findFragmentById(containerId());
    }

    /** Opens (or closes) the host's menu, here the activity's options menu, unless the page has none. */
    public void showMenu(boolean show) {
        FragmentActivity activity = getActivity();
        if (activity == null || (this instanceof PageFeatures && !((PageFeatures) this).hasMenu())) {
            return;
        }
        if (show) {
            activity.openOptionsMenu();
        } else {
            activity.closeOptionsMenu();
        }
    }

    /** A key the activity hands to its top page first; true when the page used it. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /** Views the host's slide-back gesture must leave alone (the stand-in has no gesture). */
    public void addIgnoredView(View view) {
    }

    public void onFragmentFirstStart() {
    }

    public void onFragmentRestart() {
    }

    public void onFragmentResume() {
    }

    public void onFragmentPause() {
    }

    public void onFragmentStop() {
    }

    protected void onSkinColorChanged() {
    }

    protected void onSkinAllChanged() {
    }

    protected void onSkinBgChanged() {
    }

    public void onSlideCallback(boolean toLeft) {
    }

    public void onScreenStateChanged(int screenState) {
    }
}

/* Stand-in for the host app's delegate page: a framework page with a title-bar delegate and a worker looper. */
package com.zaltatro.common.module.deletate;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.zaltatro.common.base.AbsFrameworkFragment;

public class ModuleDelegateFragment extends AbsFrameworkFragment {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private TitleDelegate titleDelegate;
    private HandlerThread worker;

    /** The support Fragment of this host has no getContext; a page's context is its activity. */
    public Context getContext() {
        return getActivity();
    }

    protected void enableTitleDelegate() {
        if (titleDelegate == null) {
            titleDelegate = new TitleDelegate(this);
        }
    }

    /** The title delegate once enableTitleDelegate was called, else null. */
    public TitleDelegate getTitleDelegate() {
        return titleDelegate;
    }

    /** Joins the enabled delegates to the page's view. */
    protected void initDelegates() {
        if (titleDelegate != null) {
            titleDelegate.attach(getView());
        }
    }

    public synchronized Looper getWorkLooper() {
        if (worker == null) {
            worker = new HandlerThread(getClass().getSimpleName() + "-worker");
            worker.start();
        }
        return worker.getLooper();
    }

    public void runOnUITread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            uiHandler.post(r);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (titleDelegate != null) {
            titleDelegate.setShown(!hidden);
        }
    }

    @Override
    public void onDestroyView() {
        if (titleDelegate != null) {
            titleDelegate.detach(getView());
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (worker != null) {
                worker.quit();
                worker = null;
            }
        }
        super.onDestroy();
    }
}

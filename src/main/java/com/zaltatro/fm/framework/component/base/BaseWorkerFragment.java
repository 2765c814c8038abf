/*
 * Adds a background HandlerThread to BaseFragment. postEmptyMessage queues work that WorkerHandler
 * runs through handleWorkerMessage on that thread, while the inherited handler still serves the
 * main thread. The thread is built in onActivityCreated and its looper is quit in onDestroy.
 */
package com.zaltatro.fm.framework.component.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

import java.lang.ref.WeakReference;

public abstract class BaseWorkerFragment extends BaseFragment {
    protected WorkerHandler workerHandler;
    protected HandlerThread workerThread;

    public BaseWorkerFragment() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @SuppressLint({"HandlerLeak"})
    public class WorkerHandler extends Handler {
        private WeakReference<BaseWorkerFragment> fragmentRef;

        WorkerHandler(Looper looper, BaseWorkerFragment fragment) {
            super(looper);
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            this.fragmentRef = new WeakReference(fragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseWorkerFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.isAlive()) {
                BaseWorkerFragment.this.handleWorkerMessage(msg);
            }
        }
    }

    /**
     * Runs on the worker thread, so views must not be touched here directly.
     */
    protected abstract void handleWorkerMessage(Message message);

    /**
     * getLooper() blocks until the thread has started its looper, so workerHandler is ready as
     * soon as this returns. When the view is made again, the thread made for the last one is
     * ended first.
     */
    @SuppressLint({"HandlerLeak"})
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        if (this.workerThread != null) {
            this.workerThread.quit();
        }
        this.workerThread = new HandlerThread("activity worker:" + getClass().getSimpleName());
        this.workerThread.start();
        this.workerHandler = new WorkerHandler(this.workerThread.getLooper(), this);
    }

    public void onDestroy() {
        super.onDestroy();
        // Looper.quit discards messages still pending, so queued work is dropped on destroy.
        if (this.workerHandler != null && this.workerHandler.getLooper() != null) {
            this.workerHandler.getLooper().quit();
        }
    }

    protected void postEmptyMessage(int what) {
        // Before onActivityCreated the handler is null and the message is dropped silently.
        if (this.workerHandler != null) {
            this.workerHandler.sendEmptyMessage(what);
        }
    }
}

/*
 * Activity base with its own background HandlerThread: onCreate starts it, WorkerHandler delivers
 * each message to handleWorkerMessage on that thread, and onDestroy quits its looper.
 */
package com.zaltatro.fm.framework.component.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public abstract class BaseWorkerFragmentActivity extends BaseFragmentActivity {
    protected WorkerHandler workerHandler;
    private HandlerThread workerThread;

    public BaseWorkerFragmentActivity() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Unlike the fragment version, it reaches the activity through the inner-class reference and
     * checks no liveness, so queued messages still run until the looper quits.
     */
    public class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) {
            super(looper);
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseWorkerFragmentActivity.this.handleWorkerMessage(msg);
        }
    }

    protected abstract void handleWorkerMessage(Message message);

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.workerThread = new HandlerThread("activity worker:" + getClass().getSimpleName());
        this.workerThread.start();
        // getLooper blocks until the new thread's looper is ready, so workerHandler is usable once
        // onCreate returns.
        this.workerHandler = new WorkerHandler(this.workerThread.getLooper());
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.workerHandler != null && this.workerHandler.getLooper() != null) {
            this.workerHandler.getLooper().quit();
        }
    }
}

/*
 * Fragment base that gives subclasses a main-thread Handler. sendMessage and sendEmptyMessage
 * queue messages, and FragmentHandler later hands each one to dispatchMessage, which subclasses
 * override. The handler, the root view and the activity are all set in onActivityCreated, so the
 * send methods must not be called before it runs.
 */
package com.zaltatro.fm.framework.component.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.base.AbsFrameworkFragment;

import java.lang.ref.WeakReference;

public class BaseFragment extends AbsFrameworkFragment {
    protected Activity activity;
    private boolean attached;
    protected FragmentHandler handler;
    protected View rootView;

    /**
     * Static and holding the fragment weakly, so queued messages do not keep a destroyed fragment
     * in memory; a message is dropped when the fragment is collected or isAlive() is false.
     */
    protected static class FragmentHandler extends Handler {
        private WeakReference<BaseFragment> fragmentRef;

        public FragmentHandler(BaseFragment fragment) {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            this.fragmentRef = new WeakReference(fragment);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BaseFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.isAlive()) {
                fragment.dispatchMessage(msg);
            }
        }
    }

    public BaseFragment() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.attached = true;
    }

    @SuppressLint("HandlerLeak")
    public void onActivityCreated(Bundle b) {
        super.onActivityCreated(b);
        this.rootView = getView();
        this.activity = getActivity();
        // Created here, on the main thread, so it binds to the main looper; each call replaces the
        // previous handler.
        this.handler = new FragmentHandler(this);
    }

    /**
     * Empty by default; runs on the main thread.
     */
    protected void dispatchMessage(Message msg) {
    }

    protected void sendMessage(Message msg) {
        this.handler.sendMessage(msg);
    }

    protected void sendEmptyMessage(int what) {
        this.handler.sendEmptyMessage(what);
    }

    public void startActivity(Intent intent) {
        super.startActivity(intent);
        if (this.attached) {
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onLowMemory() {
        super.onLowMemory();
    }
}

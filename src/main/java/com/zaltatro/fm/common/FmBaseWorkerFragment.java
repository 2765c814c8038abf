/*
 * Keeps a static, process-wide list of the fragments that are currently resumed. Each fragment
 * adds itself in onResume and removes itself in onPause, so the list follows the resume and pause
 * calls of every subclass.
 */
package com.zaltatro.fm.common;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.framework.component.base.BaseWorkerFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class FmBaseWorkerFragment extends BaseWorkerFragment  {

    /**
     * Weak reference to this instance, used as the element added to and removed from
     * activeFragments.
     */
    private WeakReference<FmBaseWorkerFragment> selfRef;
    
    public static ArrayList<FmBaseWorkerFragment> activeFragments = new ArrayList<FmBaseWorkerFragment>();
    
    public FmBaseWorkerFragment() {
        super();
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        selfRef = new WeakReference<FmBaseWorkerFragment>(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        activeFragments.add(selfRef.get());
    }

    @Override
    public void onPause() {
        super.onPause();
        activeFragments.remove(selfRef.get());
    }
    
}

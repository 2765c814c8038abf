/*
 * Switchable implementation holding one success flag, which is false until setSuccess is called;
 * the two methods only read and write that flag.
 */
package com.zaltatro.fm.common;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.framework.component.base.Switchable;

public class FmBaseToggle implements Switchable {

    private boolean success;
    
    public FmBaseToggle() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public void setSuccess(boolean success) {
        this.success = success;
    }
  
}

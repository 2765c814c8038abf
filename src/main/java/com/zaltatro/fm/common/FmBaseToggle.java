package com.zaltatro.fm.common;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.framework.component.base.Switchable;

/**
 * Plain Switchable holding a single flag, which starts false.
 */
public class FmBaseToggle implements Switchable {

    private boolean enabled;
    
    public FmBaseToggle() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @Override
    public boolean isSuccess() {
        return enabled;
    }

    @Override
    public void setSuccess(boolean enabled) {
        this.enabled = enabled;
    }
  
}

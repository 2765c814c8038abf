/*
 * Abstract service base that adds nothing to BaseService except a constructor printing the Hack
 * class object to standard output while DebugFlags.enabled is true.
 */
package com.zaltatro.fm.framework.component.service;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Service基类
 */
public abstract class BaseBackgroundService extends BaseService {
    public BaseBackgroundService() {
        if(DebugFlags.enabled) {
            System.out.println(Hack.class);
        };
	}

}

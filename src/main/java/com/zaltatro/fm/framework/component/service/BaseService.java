/*
 * Abstract base for Android services whose constructor only prints the Hack class object to
 * standard output when DebugFlags.enabled is true.
 */
package com.zaltatro.fm.framework.component.service;

import android.app.Service;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Service基类
 */
public abstract class BaseService extends Service {

	public BaseService() {
        if(DebugFlags.enabled) {
            System.out.println(Hack.class);
        };
	}
}

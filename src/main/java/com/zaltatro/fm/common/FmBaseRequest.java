/*
 * Response package that also acts as its own response handler and records the last HTTP status
 * code it was given, so callers can read it through getStatusCode afterwards.
 */
package com.zaltatro.fm.common;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.network.protocol.BaseResponsePackage;
import com.zaltatro.common.network.protocol.ResponseHandler;

public abstract class FmBaseRequest<T> extends BaseResponsePackage<T> implements ResponseHandler<T> {
	private int statusCode;

	public FmBaseRequest() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	/**
	 * Stores the code before delegating, so it is recorded whatever the base class returns.
	 */
	@Override
	public boolean handleStatusCode(int statusCode) {
		setStatusCode(statusCode);

		return super.handleStatusCode(statusCode);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}

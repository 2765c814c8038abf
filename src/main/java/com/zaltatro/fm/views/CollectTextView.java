package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * The collect / cancel-collect label of a channel row; its text and icon are set by the adapter.
 */
public class CollectTextView extends TextView {
	/**
	 * Constructor for views created in code.
	 */
	public CollectTextView(Context context) {
		super(context);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	/**
	 * Layout inflation calls this two-argument form, so both constructors have to exist.
	 */
	public CollectTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}
}

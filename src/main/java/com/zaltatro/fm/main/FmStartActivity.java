package com.zaltatro.fm.main;

import android.os.Bundle;

import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.fm.app.FMMethods;

/** Starts the module as the host does: the module API first, then the main page in this activity. */
public class FmStartActivity extends AbsFrameworkActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation: after a restore the fragment manager brings FMMainFragment back,
		// and the setup would otherwise run twice.
		if (savedInstanceState == null) {
			FMMethods api = new FMMethods();
			api.init();
			// The resource unzip sits between init and initData(true), in the order the host uses.
			api.UnzipResource();
			api.initData(true);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FMMainFragment()).commit();
		}
	}
}

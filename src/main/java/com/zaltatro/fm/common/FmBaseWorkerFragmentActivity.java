/*
 * Base activity for the module's screens. It asks for the menu-key window flag, adds an options
 * menu item, records page starts and finishes in DbPaths, and on every resume requests a poll data
 * update when polling is enabled. Subclasses can turn off page tracking by overriding
 * shouldTrackPage. Because tracking wraps finish and startActivity, every navigation that goes
 * through these two methods is recorded.
 */
package com.zaltatro.fm.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.WindowManager;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.framework.component.base.BaseWorkerFragmentActivity;
import com.zaltatro.fm.poll.PollDataManager;
import com.zaltatro.fm.cache.DbPaths;

public abstract class FmBaseWorkerFragmentActivity extends BaseWorkerFragmentActivity {

    protected boolean menuKeyEnabled = true;
    
    public FmBaseWorkerFragmentActivity() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
            // The flag is read by reflection because the field may not exist on every platform
            // level; any failure to look it up is swallowed and the window is left unchanged.
            int flag = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
            getWindow().addFlags(flag);
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void finish() {
	    // Recorded before super.finish, while the activity is still running.
	    if (shouldTrackPage()) {
	        DbPaths.onActivityFinish(this);
	    }
        super.finish();
	}

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Recorded after the start request has been handed to the base class.
        if (shouldTrackPage()) {
            DbPaths.onActivityStart(this);
        }
    }

    protected boolean shouldTrackPage() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds one item titled "menu", so the options menu is never empty.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(AppStatistics.isPollingEnabled()) {
            PollDataManager.getInstance().requestUpdate();
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

/* Stand-in for the host app's activity base: hands key presses to the page on top first. */
package com.zaltatro.common.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

public class AbsFrameworkActivity extends FragmentActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment top = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (top instanceof AbsFrameworkFragment && ((AbsFrameworkFragment) top).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/* Stand-in for the host app's listener for taps on a page's title. */
package com.zaltatro.common.module.deletate.title;

import android.view.View;

public interface OnTitleClickListener {
    void onTitleClick(View view);
}

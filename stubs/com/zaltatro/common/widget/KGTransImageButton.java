/* Stand-in for the host's image button with a transparent background. */
package com.zaltatro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class KGTransImageButton extends ImageButton {

    public KGTransImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackground(null);
    }
}

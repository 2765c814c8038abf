/* Stand-in for the host's ImageView that shows a picture from a URL through the image loader. */
package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {

    private int imageWidth;
    private int imageHeight;
    private boolean round;

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setImageRound(boolean round) {
        this.round = round;
    }

    /** Loads the URL at the size and shape set, the current picture staying until it comes. */
    public void setImageUrl(String url, f loader) {
        loader.load(url, this, getDrawable(), imageWidth, imageHeight, round, 0f, 0f, 0, 0);
    }
}

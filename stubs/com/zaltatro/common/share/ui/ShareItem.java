/* Stand-in for an item of the host's share panel. */
package com.zaltatro.common.share.ui;

public class ShareItem {

    public final String title;

    public ShareItem(String title) {
        this.title = title;
    }
}

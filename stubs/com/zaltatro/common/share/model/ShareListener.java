/* Stand-in for the share SDK's result listener. */
package com.zaltatro.common.share.model;

public interface ShareListener {
    void onError(ShareError error);

    void onComplete(ShareResult result);

    void onCancel(ShareCancel cancel);
}

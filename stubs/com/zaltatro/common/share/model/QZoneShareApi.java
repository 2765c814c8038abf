/* Stand-in for the QZone share SDK: the QQ one, sharing to QZone. */
package com.zaltatro.common.share.model;

public class QZoneShareApi extends QQShareApi {

    @Override
    protected String target() {
        return "qzone";
    }
}

/* Stand-in for the share SDK's error. */
package com.zaltatro.common.share.model;

public class ShareError {

    private final String message;

    public ShareError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

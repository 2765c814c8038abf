/* Stand-in for the share SDK's result: code 1 shared, 2 failed. */
package com.zaltatro.common.share.model;

public class ShareResult {

    private final int code;
    private final String message;

    public ShareResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

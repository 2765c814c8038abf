/* Stand-in for the host's record of one HTTP exchange, kept by NetworkManager as the calling thread's last response. */
package com.zaltatro.common.network;

import org.apache.http.Header;

public class ResponseInfo {
    public final String url;
    public final int statusCode;
    public final Header[] headers;
    /** Null when the status was refused or the body could not be read. */
    public final byte[] body;

    public ResponseInfo(String url, int statusCode, Header[] headers, byte[] body) {
        this.url = url;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}

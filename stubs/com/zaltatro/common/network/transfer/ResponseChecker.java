/* Stand-in for the host's streamed-download checks, asked before the body is handed over. */
package com.zaltatro.common.network.transfer;

import org.apache.http.Header;

public interface ResponseChecker {
    boolean acceptStatus(int statusCode);

    boolean shouldAccept(String statusMessage);

    boolean parseHeaders(Header[] headers);
}

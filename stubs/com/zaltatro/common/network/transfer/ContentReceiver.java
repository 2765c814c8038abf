/* Stand-in for the host's streamed-download receiver: reads the body stream itself. */
package com.zaltatro.common.network.transfer;

import java.io.InputStream;

public interface ContentReceiver {
    void saveContent(InputStream in, long contentLength, TransferProgress progress) throws Exception;
}

/* Stand-in for the host's download progress reporter (the client passes none). */
package com.zaltatro.common.network.transfer;

public interface TransferProgress {
}

/* Stand-in for the host's CSCC result callback. */
package com.zaltatro.common.statistics.cscc.entity;

import android.os.RemoteException;

public final class CsccCallback {

    public interface Listener {
        void onResult(String data) throws RemoteException;
    }
}

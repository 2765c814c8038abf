/* Stand-in for the host player's callback stub: the six player events a page can listen to (each a no-op until overridden). */
package com.zaltatro.common.player.callback;

import android.os.RemoteException;

public class RemoteCallbackStub {

    public RemoteCallbackStub() {
    }

    /** Loading started: a station is being prepared, or the stream buffers. */
    public void onBuffering() throws RemoteException {
    }

    /** Loading ended; playback goes on. */
    public void onBufferingEnd() throws RemoteException {
    }

    public void onPlay() throws RemoteException {
    }

    public void onPause() throws RemoteException {
    }

    /** The station could not be played; extra says why (1-4 invalid station, 5 no network, 6 unplayable, 7 unknown). */
    public void onError(int what, int extra) throws RemoteException {
    }

    /** Playback stopped or ended. */
    public void onCompletion() throws RemoteException {
    }
}

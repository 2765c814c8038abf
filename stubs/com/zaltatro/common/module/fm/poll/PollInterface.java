/* Stand-in for the host's poll service binder interface (AIDL style): the module registers its data source through it. */
package com.zaltatro.common.module.fm.poll;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PollInterface extends IInterface {

    void registerCallback(PollGetDatas callback) throws RemoteException;

    abstract class PollStub extends Binder implements PollInterface {
        private static final String DESCRIPTOR = "com.zaltatro.common.module.fm.poll.PollInterface";

        public PollStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder from the poll service; null for a null or foreign binder. */
        public static PollInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof PollInterface ? (PollInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

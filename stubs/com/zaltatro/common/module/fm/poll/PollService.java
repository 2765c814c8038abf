/* Stand-in for the host's poll service (manifest action com.zaltatro.common.module.fm.poll.PollingService): each start command asks the registered data source to refresh, then to notify the pages, on one worker thread. */
package com.zaltatro.common.module.fm.poll;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PollService extends Service {
    private static volatile PollGetDatas callback;
    private static final PollInterface.PollStub BINDER = new PollInterface.PollStub() {
        @Override
        public void registerCallback(PollGetDatas datas) {
            callback = datas;
        }
    };
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "fm-poll");
            t.setDaemon(true);
            return t;
        }
    });

    /** The binder a bind to this service returns. */
    public static IBinder binder() {
        return BINDER;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final PollGetDatas datas = callback;
        if (datas != null) {
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    datas.refreshData();
                    datas.notifySongInfoRefresh();
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        callback = null;
        super.onDestroy();
    }
}

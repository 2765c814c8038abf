/* Stand-in for the host app's playback service: keeps queue, index and state in memory, changes them as asked and calls the registered callbacks as the player would. It plays no sound. */
package com.zaltatro.common.player;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.FmModuleApi;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.utils.NetworkUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public class PlaybackService {
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_BUFFERING = 4;
    /** onError extras: the station has no stream address; the device has no network. */
    public static final int ERROR_INVALID_RADIO = 1;
    public static final int ERROR_NO_NETWORK = 5;
    /** A station heard longer than this counts as a valid listen. */
    public static final long VALID_LISTEN_MS = 10000;
    /** The module's API class, which the host loads by name. */
    private static final String MODULE_API = "com.zaltatro.fm.app.FMMethods";

    private static final PlaybackService INSTANCE = new PlaybackService();

    private final CopyOnWriteArrayList<RemoteCallbackStub> callbacks = new CopyOnWriteArrayList<RemoteCallbackStub>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RadioEntry[] queue = new RadioEntry[0];
    private int index = -1;
    private int state = STATE_IDLE;
    /** The station in the player (being prepared, played, buffered or paused); null when idle. */
    private RadioEntry loaded;
    private long playingSince;
    private long sessionMs;
    private long playedMs;
    private long validMs;
    private FmModuleApi module;

    public static PlaybackService getInstance() {
        return INSTANCE;
    }

    public void addCallback(RemoteCallbackStub callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    public void removeCallback(RemoteCallbackStub callback) {
        callbacks.remove(callback);
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getIndex() {
        return index;
    }

    public synchronized RadioEntry[] getQueue() {
        return queue.clone();
    }

    /** The queue entry at the index, or null. */
    public synchronized RadioEntry getCurrent() {
        return index >= 0 && index < queue.length ? queue[index] : null;
    }

    /** Total time spent playing, the running play included. */
    public synchronized long getPlayedMillis() {
        return playedMs + (state == STATE_PLAYING ? SystemClock.elapsedRealtime() - playingSince : 0);
    }

    /** Total time of the stations that were heard longer than VALID_LISTEN_MS (finished ones). */
    public synchronized long getValidMillis() {
        return validMs;
    }

    /** Replaces the queue; what is in the player keeps going until play() or stop(). */
    public void setPlayList(RadioEntry[] entries, int newIndex) {
        synchronized (this) {
            queue = entries == null ? new RadioEntry[0] : entries.clone();
            index = newIndex >= 0 && newIndex < queue.length ? newIndex : -1;
        }
        BroadcastHelper.sendBroadcast(new Intent("android.kugou.fm.playdata.complete.init"));
    }

    /** Plays the station at the index: resumes it when paused, else prepares it and then plays. */
    public void play() {
        final RadioEntry entry;
        boolean resumed = false;
        synchronized (this) {
            entry = getCurrent();
            if (entry == null) {
                return;
            }
            if (loaded != null && loaded.getRadioId() == entry.getRadioId()) {
                if (state != STATE_PAUSED) {
                    return;
                }
                setState(STATE_PLAYING);
                resumed = true;
            } else {
                unload();
                loaded = entry;
                setState(STATE_PREPARING);
            }
        }
        if (resumed) {
            dispatch(EVENT_PLAY, 0);
            return;
        }
        dispatch(EVENT_BUFFERING, 0);
        handler.post(new Runnable() {
            @Override
            public void run() {
                prepared(entry);
            }
        });
    }

    /** The stream of a prepared station opened (or failed to). */
    private void prepared(RadioEntry entry) {
        int error = 0;
        synchronized (this) {
            if (entry != loaded || state != STATE_PREPARING) {
                return;
            }
            if (!NetworkUtils.isNetworkAvailable()) {
                error = ERROR_NO_NETWORK;
            } else if (TextUtils.isEmpty(entry.getUrl())) {
                error = ERROR_INVALID_RADIO;
            }
            if (error != 0) {
                loaded = null;
                setState(STATE_IDLE);
            } else {
                setState(STATE_PLAYING);
            }
        }
        if (error != 0) {
            dispatch(EVENT_ERROR, error);
            return;
        }
        onStationStarted(entry);
        dispatch(EVENT_BUFFERING_END, 0);
        dispatch(EVENT_PLAY, 0);
    }

    /** As the host does when a station starts: it goes into the recents and the poll follows it at once. */
    private void onStationStarted(RadioEntry entry) {
        try {
            if (module == null) {
                module = (FmModuleApi) Class.forName(MODULE_API).newInstance();
            }
            module.insertRecent(entry);
            module.resetRequestRadioKey(entry.getRadioId());
            module.refreshData();
            BroadcastHelper.sendBroadcast(new Intent("KG_ACTION_RECENT_DATA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        synchronized (this) {
            if (state == STATE_IDLE || state == STATE_PAUSED) {
                return;
            }
            setState(STATE_PAUSED);
        }
        dispatch(EVENT_PAUSE, 0);
    }

    public void stop() {
        synchronized (this) {
            if (state == STATE_IDLE) {
                return;
            }
            unload();
        }
        dispatch(EVENT_COMPLETION, 0);
    }

    /** Stops and empties the queue. */
    public void release() {
        stop();
        synchronized (this) {
            queue = new RadioEntry[0];
            index = -1;
        }
    }

    /** Moves to the next station (or the previous one, step -1) and plays it; from says who asked (1 the play page). */
    public void skip(int step, int from) {
        synchronized (this) {
            if (queue.length == 0) {
                return;
            }
            index = ((index + step) % queue.length + queue.length) % queue.length;
        }
        Intent intent = new Intent("android.kugou.fm.playdata.complete.refresh");
        intent.putExtra("fm_from", from);
        BroadcastHelper.sendBroadcast(intent);
        play();
    }

    /** The stream stalls (true) or flows again (false), as the network makes it. */
    public void setBuffering(boolean buffering) {
        synchronized (this) {
            if (buffering ? state != STATE_PLAYING : state != STATE_BUFFERING) {
                return;
            }
            setState(buffering ? STATE_BUFFERING : STATE_PLAYING);
        }
        dispatch(buffering ? EVENT_BUFFERING : EVENT_BUFFERING_END, 0);
    }

    private void setState(int newState) {
        long now = SystemClock.elapsedRealtime();
        if (state == STATE_PLAYING && newState != STATE_PLAYING) {
            playedMs += now - playingSince;
            sessionMs += now - playingSince;
        } else if (state != STATE_PLAYING && newState == STATE_PLAYING) {
            playingSince = now;
        }
        state = newState;
    }

    /** Takes the station out of the player and counts how long it was heard. */
    private void unload() {
        setState(STATE_IDLE);
        if (sessionMs > VALID_LISTEN_MS) {
            validMs += sessionMs;
        }
        sessionMs = 0;
        loaded = null;
    }

    private static final int EVENT_BUFFERING = 0;
    private static final int EVENT_BUFFERING_END = 1;
    private static final int EVENT_PLAY = 2;
    private static final int EVENT_PAUSE = 3;
    private static final int EVENT_COMPLETION = 4;
    private static final int EVENT_ERROR = 5;

    private void dispatch(int event, int extra) {
        for (RemoteCallbackStub callback : callbacks) {
            try {
                switch (event) {
                    case EVENT_BUFFERING: callback.onBuffering(); break;
                    case EVENT_BUFFERING_END: callback.onBufferingEnd(); break;
                    case EVENT_PLAY: callback.onPlay(); break;
                    case EVENT_PAUSE: callback.onPause(); break;
                    case EVENT_COMPLETION: callback.onCompletion(); break;
                    default: callback.onError(1, extra); break;
                }
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }
}

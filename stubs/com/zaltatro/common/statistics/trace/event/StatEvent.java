/* Stand-in for the host's statistics event (also trace.task, core.event, core.task, event.entity, event.task, model.event StatEvent). */
package com.zaltatro.common.statistics.trace.event;

import android.content.Context;

import com.zaltatro.common.statistics.trace.StatisticsKey;

public class StatEvent {

    public final StatisticsKey key;
    public final long time = System.currentTimeMillis();

    public StatEvent(Context context, StatisticsKey key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key + "@" + time;
    }
}

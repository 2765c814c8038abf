/* Stand-in for the host's statistics service (also service.helper.ServiceHelper and ServiceUtil): keeps every event and CSCC request it is sent. */
package com.zaltatro.common.service.util;

import com.zaltatro.common.statistics.cscc.entity.CsccCallback;
import com.zaltatro.common.statistics.cscc.entity.CsccEntity;
import com.zaltatro.common.statistics.trace.event.StatEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceHelper {

    public static final List<StatEvent> EVENTS = Collections.synchronizedList(new ArrayList<StatEvent>());
    public static final List<CsccEntity> CSCC = Collections.synchronizedList(new ArrayList<CsccEntity>());

    public static void sendStatistics(StatEvent event) {
        EVENTS.add(event);
    }

    public static void sendCscc(CsccEntity entity, CsccCallback.Listener listener, boolean flag) {
        CSCC.add(entity);
    }
}

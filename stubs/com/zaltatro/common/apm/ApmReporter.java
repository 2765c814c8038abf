/* Stand-in for the host's performance (APM) recorder: keeps each finished record. */
package com.zaltatro.common.apm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApmReporter {

    public static class Record {
        public final ApmDataEnum type;
        public final long startMark;
        public final long startTime = System.currentTimeMillis();
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public boolean success;
        public long endMark;
        public long endTime;

        Record(ApmDataEnum type, long startMark) {
            this.type = type;
            this.startMark = startMark;
        }
    }

    private static final ApmReporter INSTANCE = new ApmReporter();
    public static final List<Record> FINISHED = Collections.synchronizedList(new ArrayList<Record>());
    private final Map<ApmDataEnum, Record> open = new EnumMap<ApmDataEnum, Record>(ApmDataEnum.class);

    public static ApmReporter getInstance() {
        return INSTANCE;
    }

    public synchronized void start(ApmDataEnum type, long mark) {
        open.put(type, new Record(type, mark));
    }

    public synchronized void addParam(ApmDataEnum type, String name, String value) {
        Record r = open.get(type);
        if (r != null) r.params.put(name, value);
    }

    public synchronized void setSuccess(ApmDataEnum type, boolean success) {
        Record r = open.get(type);
        if (r != null) r.success = success;
    }

    public synchronized void end(ApmDataEnum type, long mark) {
        Record r = open.remove(type);
        if (r != null) {
            r.endMark = mark;
            r.endTime = System.currentTimeMillis();
            FINISHED.add(r);
        }
    }
}

/* Stand-in for the host's EventBus event telling how many results a search tab found. */
package com.zaltatro.common.base;

public class ResultCountEvent {

    public final int type;
    public final int count;

    public ResultCountEvent(int type, int count) {
        this.type = type;
        this.count = count;
    }
}

/* Stand-in for the host's EventBus action event. */
package com.zaltatro.fanxing.event;

public class ActionEvent {

    public final int action;

    public ActionEvent(int action) {
        this.action = action;
    }
}

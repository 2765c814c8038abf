/* Stand-in for the host's poll data source interface: the poll service asks it to refresh on every start. */
package com.zaltatro.common.module.fm.poll;

public abstract class PollGetDatas {
    /** Fetches fresh poll data; runs on the poll service's worker thread. */
    public abstract void refreshData();
}

/* Stand-in for the host's poll data source interface: the poll service asks it to refresh on every start, then to tell the pages. */
package com.zaltatro.common.module.fm.poll;

public abstract class PollGetDatas {
    /** Fetches fresh poll data; runs on the poll service's worker thread. */
    public abstract void refreshData();

    /** Tells the list pages to refresh their visible song info; called after each refresh. */
    public abstract void notifySongInfoRefresh();
}

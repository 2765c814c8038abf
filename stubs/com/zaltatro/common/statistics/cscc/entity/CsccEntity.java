/* Stand-in for the host's CSCC request: what a statistics request sends over the CSCC channel. */
package com.zaltatro.common.statistics.cscc.entity;

public class CsccEntity {

    public final String key;
    public final CsccCallback.Listener callback;
    public final String method;
    public final String query;
    public final Object body;
    /** The host's two send flags, kept as given. */
    public final boolean flagA, flagB;

    public CsccEntity(String key, CsccCallback.Listener callback, String method, String query, Object body,
            boolean flagA, boolean flagB) {
        this.key = key;
        this.callback = callback;
        this.method = method;
        this.query = query;
        this.body = body;
        this.flagA = flagA;
        this.flagB = flagB;
    }
}

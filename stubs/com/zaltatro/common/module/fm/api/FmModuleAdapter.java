/* Stand-in for the host app's interface for a module's player-event adapter. */
package com.zaltatro.common.module.fm.api;

public interface FmModuleAdapter {
    void register();

    void unregister();
}

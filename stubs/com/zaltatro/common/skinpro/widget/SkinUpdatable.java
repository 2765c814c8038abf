/* Stand-in for the host skin's interface of views that redraw on a skin change. */
package com.zaltatro.common.skinpro.widget;

public interface SkinUpdatable {
    void updateSkin();
}

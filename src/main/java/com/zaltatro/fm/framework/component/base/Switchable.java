package com.zaltatro.fm.framework.component.base;

/**
 * A single on/off flag: for result objects it tells whether the request succeeded.
 */
public interface Switchable {
    boolean isSuccess();

    void setSuccess(boolean success);
}

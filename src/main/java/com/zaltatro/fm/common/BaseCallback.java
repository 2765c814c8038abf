package com.zaltatro.fm.common;

/**
 * Base of the module's response callbacks; subclasses declare what they receive.
 */
public abstract class BaseCallback {
}

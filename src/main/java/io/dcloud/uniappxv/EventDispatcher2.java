package io.dcloud.uniappxv;

import java.util.HashMap;

/**
 * Single-method interface taking an event name, a success flag and parameters.
 */
public interface EventDispatcher2 {
    void dispatch(final String eventName, final boolean success, final HashMap params);
}

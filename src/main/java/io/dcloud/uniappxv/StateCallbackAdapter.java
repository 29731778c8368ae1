/*
 * Adapts ImageLoadDispatcher to a one-argument callback. Each dispatch forwards only the success
 * flag and ignores the name and params.
 */
package io.dcloud.uniappxv;

import java.util.HashMap;

import kotlin.jvm.functions.Function1;

public final class StateCallbackAdapter implements ImageLoadDispatcher {
    public final Function1 callback;

    public StateCallbackAdapter(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void dispatch(String name, boolean success, HashMap params) {
        this.callback.invoke(Boolean.valueOf(success));
    }
}

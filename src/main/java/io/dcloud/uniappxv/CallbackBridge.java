package io.dcloud.uniappxv;

import io.dcloud.uniappxv.interfaces.ICallBack;

/**
 * Callback that answers every call with the value held by its {@link DebugManager}.
 */
public final class CallbackBridge implements ICallBack {
    /**
     * Instance whose value is returned.
     */
    public final DebugManager source;

    /**
     * Creates a bridge for the supplied callback owner.
     *
     * @param manager owner instance referenced by {@link #source}
     */
    public CallbackBridge(final DebugManager manager) {
        this.source = manager;
    }

    /**
     * Both arguments are ignored; the result is whatever callbackValue holds when the call is
     * made.
     */
    @Override
    public final Object onCallBack(final int arg, final Object data) {
        return this.source.callbackValue;
    }
}

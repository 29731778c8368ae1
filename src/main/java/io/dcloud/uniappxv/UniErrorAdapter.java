/*
 * Routes errors from the UTS runtime to the current app. onUTSError moves the work to the UI
 * thread, and dispatchError then sends the error to the native event manager's onError listeners
 * and to the app's own event dispatcher. If that dispatcher has no onError listener, the stack
 * trace is printed instead, and in debug builds the error also goes to the console. With no
 * current app, the error is dropped.
 */
package io.dcloud.uniappxv;

import io.dcloud.uniappxv.bridge.CEventManager;
import io.dcloud.uniappxv.runtime.UniAppErrorEvent;
import io.dcloud.uniappxv.utils.ThreadManager;
import io.dcloud.uts.baselib.IErrorAdapter;
import io.dcloud.uts.console;

import java.util.Collection;

public final class UniErrorAdapter implements IErrorAdapter {
    public static final void dispatchError(Throwable th) {
        AppInstance currentApp = HostEngine.INSTANCE.getCurrentApp();
        if (currentApp == null) {
            return;
        }
        th.getClass();
        boolean debug = APKConfig.INSTANCE.getDEBUG();
        UniAppErrorEvent uniAppErrorEvent = new UniAppErrorEvent("onError", th);
        CEventManager cEventManager = CEventManager.INSTANCE;
        int runtimeId = currentApp.runtimeId;
        // The native listener and the app dispatcher are checked separately, so a single error can
        // reach both.
        if (cEventManager.hasAppEventListener(runtimeId, "onError")) {
            cEventManager.notifyAppEvent(currentApp, uniAppErrorEvent);
        }
        EventDispatcher eventDispatcher = currentApp.appEventHandler.getValue();
        Collection listeners = eventDispatcher.getListeners().get("onError");
        // A null or empty listener collection counts as unhandled, and only in that case is the
        // error logged locally.
        if (listeners != null && !listeners.isEmpty()) {
            EventDispatcher handler = currentApp.appEventHandler.getValue();
            if (handler.hasListeners("onError")) {
                handler.dispatch(new UniAppErrorEvent("onError", th));
            }
        } else {
            if (debug) {
                console.INSTANCE.errorV1(th);
            }
            th.printStackTrace();
        }
    }

    public final void onUTSError(Throwable th) {
        th.getClass();

        ThreadManager.INSTANCE.runOnUI(() -> {
            dispatchError(th);
        });
    }
}

/*
 * Animation callbacks that make the page layout visible when the animation starts and run the
 * optional callback when it ends; a null callback is skipped.
 */
package io.dcloud.uniappxv;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewShowAction implements AnimationCallbacks {
    public final PageLayout view;
    public final Function0<Unit> callback;

    public ViewShowAction(final PageLayout view, final Function0<Unit> callback) {
        super();
        this.view = view;
        this.callback = callback;
    }

    @Override
    public final void onEnd() {
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public final void onStart() {
        this.view.setVisibility(View.VISIBLE);
    }

}

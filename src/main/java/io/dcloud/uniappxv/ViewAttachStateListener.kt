/*
 * Tries to attach the given view through ViewAttachHelper.tryAttach when the view reaches a
 * window. If that attempt fails, it retries once on the next pass of the view's message queue. The
 * Ref arguments share the detached flag and the resulting FrameLayout with the caller.
 */
package io.dcloud.uniappxv

import android.view.View
import android.widget.FrameLayout
import io.dcloud.uniappxv.activity.UniPageActivity
import kotlin.jvm.internal.Ref

class ViewAttachStateListener(
    private val activity: UniPageActivity?,
    private val detachedFlag: Ref.BooleanRef,
    private val view: View,
    private val resultRef: Ref.ObjectRef<FrameLayout?>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        // tryAttach gets the view from the constructor, while the retry is posted on the view
        // passed to this callback.
        if (!ViewAttachHelper.tryAttach(activity, detachedFlag, this.view, resultRef)) {
            view.post {
                ViewAttachHelper.tryAttach(activity, detachedFlag, this.view, resultRef)
            }
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The flag is set, and the listener removes itself on the first detach, so later attaches
        // trigger no further attempts.
        detachedFlag.element = true
        view.removeOnAttachStateChangeListener(this)
    }
}

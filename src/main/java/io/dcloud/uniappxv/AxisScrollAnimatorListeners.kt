/*
 * Two listeners share AxisScrollAnimatorListener and differ only in the container property they
 * clear: scrollYAnimator or scrollXAnimator. The cancelled flag is a Ref shared with whoever built
 * the animation, so a cancel is seen outside this listener too.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.jvm.internal.Ref
import kotlin.reflect.KMutableProperty0

/**
 * Ends an animated scroll along one axis: clears the container's animator for that axis, then
 * scrollend if it moved and onComplete; nothing after a cancel.
 */
open class AxisScrollAnimatorListener(
    private val cancelled: Ref.BooleanRef,
    private val container: UniScrollContainer,
    private val startX: Int,
    private val startY: Int,
    private val onComplete: (() -> Unit)?,
    private val axisAnimator: KMutableProperty0<ObjectAnimator?>,
) : AnimatorListenerAdapter() {
    /**
     * Android calls onAnimationEnd after onAnimationCancel as well, so this only records the
     * cancel and leaves the ending to onAnimationEnd.
     */
    override fun onAnimationCancel(animator: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animator: Animator) {
        // The property may already hold a newer animator on the same axis, so it is cleared only
        // while it still points at this one; otherwise the newer scroll would lose its handle.
        if (axisAnimator.get() === animator) axisAnimator.set(null)
        // Because a cancelled animation still reaches onAnimationEnd, this flag is what keeps it
        // from reporting scrollend and running onComplete.
        if (!cancelled.element) {
            // The start position is the one taken when the animation was built, not where the
            // scroll stands now.
            container.dispatchScrollEndIfMoved(startX, startY)
            onComplete?.invoke()
        }
    }
}

/** Along y. */
class VerticalScrollAnimatorListener(cancelled: Ref.BooleanRef, container: UniScrollContainer, startX: Int, startY: Int, onComplete: (() -> Unit)?) :
    AxisScrollAnimatorListener(cancelled, container, startX, startY, onComplete, container::scrollYAnimator)

/** Along x. */
class HorizontalScrollAnimatorListener(cancelled: Ref.BooleanRef, container: UniScrollContainer, startX: Int, startY: Int, onComplete: (() -> Unit)?) :
    AxisScrollAnimatorListener(cancelled, container, startX, startY, onComplete, container::scrollXAnimator)

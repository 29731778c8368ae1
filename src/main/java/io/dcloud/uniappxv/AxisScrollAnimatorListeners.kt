package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.jvm.internal.Ref

/** Ends an animated scroll along y: scrollend if it moved, then onComplete; nothing after a cancel. */
class VerticalScrollAnimatorListener(
    val cancelled: Ref.BooleanRef,
    val container: UniScrollContainer,
    val startX: Int,
    val startY: Int,
    val onComplete: (() -> Unit)?,
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animator: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animator: Animator) {
        if (container.scrollYAnimator === animator) container.scrollYAnimator = null
        if (!cancelled.element) {
            container.dispatchScrollEndIfMoved(startX, startY)
            onComplete?.invoke()
        }
    }
}

/** The same along x. */
class HorizontalScrollAnimatorListener(
    val cancelled: Ref.BooleanRef,
    val container: UniScrollContainer,
    val startX: Int,
    val startY: Int,
    val onComplete: (() -> Unit)?,
) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animator: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animator: Animator) {
        if (container.scrollXAnimator === animator) container.scrollXAnimator = null
        if (!cancelled.element) {
            container.dispatchScrollEndIfMoved(startX, startY)
            onComplete?.invoke()
        }
    }
}

/*
 * Reacts to the end of a scroll animation on a UniScrollContainer. A cancel sets the shared flag.
 * On end, the container's animator reference is cleared, and finishScroll runs only if no cancel
 * happened.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import kotlin.jvm.internal.Ref

/** 滚动动画监听器 */
class ScrollAnimatorListener(
    val cancelled: Ref.BooleanRef,
    val container: UniScrollContainer,
    val targetX: Int,
    val targetY: Int,
    val generation: Int,
    val animated: Boolean,
    val onEnd: (() -> Unit)?,
    val startX: Int,
    val startY: Int,
) : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animator: Animator) {
        cancelled.element = true
    }

    override fun onAnimationEnd(animator: Animator) {
        val view = container
        // Clears the field only while it still holds this animator, so a newer animation started
        // since is kept.
        if (view.scrollAnimator === animator) {
            view.scrollAnimator = null
        }
        if (!cancelled.element) {
            view.finishScroll(generation, targetX, targetY, animated, onEnd, startX, startY)
        }
    }
}

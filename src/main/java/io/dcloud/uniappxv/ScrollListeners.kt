package io.dcloud.uniappxv

import android.view.View
import io.dcloud.uniappxv.runtime.UniScrollEvent

/** ScrollContainer's defaults: the distance from an edge, in css px, within which it counts as reached. */
object ScrollContainerDefaults {
    /**
     * A container within 50 css px of its top edge counts as having reached the upper end.
     */
    const val DEFAULT_UPPER_LENGTH = 50f
    const val DEFAULT_LOWER_LENGTH = 50f
}

/** Builds a scroll-view's events from its container's offsets (px in, css px out). */
interface ScrollEventBuilder {
    /**
     * type names the event. The px offsets in become css px in the event.
     */
    fun buildScrollEvent(left: Int, top: Int, deltaX: Int, deltaY: Int, type: String): UniScrollEvent

    /**
     * Takes the same offsets as buildScrollEvent but returns only the figures, with no event.
     */
    fun buildScrollMetrics(left: Int, top: Int, deltaX: Int, deltaY: Int): ScrollSnapshot
}

/** A scroll-view that shares the scrolling of an inner associative scroll container. */
interface NestedScrollListener {
    /** Takes part of an inner container's drag dy into consumed; true when it took some. */
    fun consumeNestedScroll(child: View, dy: Int, consumed: IntArray): Boolean

    /** Scrolls the inner associative container by dx, dy; false when there is none. */
    fun scrollByOffset(dx: Int, dy: Int): Boolean
}

/** What the scroll-view's container does beyond ScrollContainer. */
interface UniScrollContainerImpl : ScrollContainer {
    fun setRenderInsets(start: Int, top: Int, end: Int, bottom: Int)

    fun release()

    /** Scrolling came to rest: scrollend goes to the listeners. */
    fun dispatchScrollEnd()
}

/** A programmatic scroll waiting for the content to grow to its target. */
class ScrollHelperState(
    val generation: Int,
    val targetX: Int,
    val targetY: Int,
    val animated: Boolean,
    val onComplete: (() -> Unit)?,
    val startX: Int,
    val startY: Int,
) {
    /** How many content-size updates it has waited through. */
    var retryCount = 0
}

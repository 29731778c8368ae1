/*
 * Touches pass through onInterceptTouchEvent, which takes the gesture only once it passes touch
 * slop while no inner view is nested-scrolling, and then through onTouchEvent, which sends each
 * move through dispatchNestedPreScroll, dragBy and overScrollBy. On release, the tracked velocity
 * chooses between a fling, a bounce back through releaseOverScroll, and an immediate
 * onScrollStopped. Flings and smooth scrolls share one OverScroller, which computeScroll advances
 * each frame. The waiting flags, bounceAnimator and scrollTranslate values are state that
 * isScrolling and subclasses read; each path that comes to rest, except an aborted glide, ends in
 * onScrollStopped.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.EdgeEffect
import android.widget.FrameLayout
import android.widget.OverScroller
import androidx.core.view.NestedScrollingChild3
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A view group that scrolls its one child (the content) on the axes of its orientation (0 none,
 * 1 vertical, 2 horizontal, 3 both): by drag, fling, and programmatically, as a nested scrolling
 * child and parent. Past an edge a drag shows the Android edge glow (edgeEffectType 1) or moves
 * the content with the finger and bounces it back (0), unless over-scroll mode is never. When
 * scrolling stops the scroll-end listener hears of it.
 */
abstract class InputView(context: Context) : FrameLayout(context), NestedScrollingParent3, NestedScrollingChild3 {
    /**
     * Shared by smooth scrollBy and fling; computeScroll advances it one frame at a time.
     */
    val scroller = OverScroller(context)
    /**
     * Passes this view's own scrolls and flings up to an enclosing nested-scrolling parent.
     */
    val nestedScrollingChildHelper = NestedScrollingChildHelper(this)
    /**
     * Records the axes an inner nested child is scrolling; onInterceptTouchEvent will not take a
     * drag while they are non-zero.
     */
    private val nestedScrollingParentHelper = NestedScrollingParentHelper(this)
    /**
     * These three are read once in init from ViewConfiguration, already scaled for the screen
     * density.
     */
    private val touchSlop: Int
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Int
    /**
     * Obtained on each down and recycled in endTouchDrag; it is fed raw screen coordinates.
     */
    private var velocityTracker: VelocityTracker? = null
    /**
     * Vertical until setScrollOrientation says otherwise.
     */
    private var orientation = 1
    private var scrollEndListener: UniScrollContainerImpl? = null

    /** 1 for the Android edge glow past an edge, 0 for moving the content and bouncing it back. */
    var edgeEffectType = 0
    /**
     * Non-null only while a bounce runs; its end listener clears it only when it is still the same
     * animator, so a newer bounce is not dropped.
     */
    var bounceAnimator: Animator? = null
    /** How far the content is moved past an edge while it bounces. */
    var scrollTranslateX = 0f
    var scrollTranslateY = 0f
    /** Whether a drag is under way. */
    var isTrackingTouch = false
        private set
    /** A fling of this view, or of a nested parent it handed one to, has yet to end. */
    var waitingForFling = false
    /**
     * Set when a nested parent takes the fling in dispatchNestedPreFling.
     */
    var waitingForNestedFling = false

    private var scrollControlLocked = false
    private var fastScrollEnabled = false
    private var draggingScrollbar = false
    /**
     * lastX and lastY follow the finger in whole pixels: each move subtracts only the integer part
     * passed to dragBy, so fractions carry over to the next move.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Where the finger went down, for the touch-slop test.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * Out-arrays reused for nested dispatch; scrollConsumed is zeroed before each dispatch that
     * reads it.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    /**
     * One glow per edge, painted over the content in draw.
     */
    private val edgeTop = EdgeEffect(context)
    private val edgeBottom = EdgeEffect(context)
    private val edgeLeft = EdgeEffect(context)
    private val edgeRight = EdgeEffect(context)

    init {
        val config = ViewConfiguration.get(context)
        touchSlop = config.scaledTouchSlop
        minFlingVelocity = config.scaledMinimumFlingVelocity
        maxFlingVelocity = config.scaledMaximumFlingVelocity
        // Nested scrolling is on from the start, so the view acts as both child and parent.
        isNestedScrollingEnabled = true
        // A FrameLayout skips its own draw without this, and draw is where the edge glows are
        // painted.
        setWillNotDraw(false)
        ViewCompat.setAccessibilityDelegate(this, ScrollViewAccessibilityDelegate())
    }

    fun setOnScrollEndListener(listener: UniScrollContainerImpl) {
        scrollEndListener = listener
    }

    fun setScrollOrientation(orientation: Int) {
        this.orientation = orientation
    }

    /**
     * Orientation 3 counts for both axes.
     */
    private val vertical: Boolean get() = orientation == 1 || orientation == 3
    private val horizontal: Boolean get() = orientation == 2 || orientation == 3

    /** While locked, the view leaves the touches to its children. */
    fun setScrollControlLocked(locked: Boolean) {
        scrollControlLocked = locked
    }

    /** With fast scroll, a drag on the scrollbar moves the content to the place it points at. */
    fun setAndroidFastScrollEnabled(enabled: Boolean) {
        fastScrollEnabled = enabled
    }

    /** A drag, fling, glide or bounce is under way. */
    fun isScrolling(): Boolean = isTrackingTouch || !scroller.isFinished || bounceAnimator != null

    /** How far the content scrolls vertically. */
    fun getScrollRange(): Int {
        // Example: 2000 px of content in a 600 px view with 20 px padding top and bottom scrolls
        // 2000 − 560 = 1440 px; content shorter than the view gives 0.
        val child = getChildAt(0) ?: return 0
        return max(0, child.bottom - (height - paddingTop - paddingBottom))
    }

    private fun getScrollRangeX(): Int {
        val child = getChildAt(0) ?: return 0
        return max(0, child.right - (width - paddingLeft - paddingRight))
    }

    /**
     * The scrollbar sizes its thumb from this; with no content the visible height is the whole
     * range.
     */
    override fun computeVerticalScrollRange(): Int = getChildAt(0)?.bottom ?: (height - paddingTop - paddingBottom)

    override fun computeHorizontalScrollRange(): Int = getChildAt(0)?.right ?: (width - paddingLeft - paddingRight)

    override fun scrollTo(x: Int, y: Int) {
        // Every scroll, scrollBy included, is clamped to 0..range, so the offset never leaves the
        // content; over-scroll is shown by translating the content instead.
        super.scrollTo(x.coerceIn(0, getScrollRangeX()), y.coerceIn(0, getScrollRange()))
    }

    /** Scrolls by dx, dy, gliding there when smooth. */
    open fun scrollBy(dx: Int, dy: Int, smooth: Boolean) {
        if (smooth) {
            // A smooth scroll uses the fling path: waitingForFling stays set while computeScroll
            // moves the view, until onScrollStopped.
            scroller.startScroll(scrollX, scrollY, dx, dy)
            waitingForFling = true
            postInvalidateOnAnimation()
        } else {
            scrollBy(dx, dy)
        }
    }

    override fun measureChildWithMargins(child: View, widthSpec: Int, widthUsed: Int, heightSpec: Int, heightUsed: Int) {
        // The content is as long as it likes on the axes the view scrolls.
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val lp = child.layoutParams as MarginLayoutParams
        child.measure(
            if (horizontal) unspecified else getChildMeasureSpec(widthSpec, paddingLeft + paddingRight + lp.leftMargin + lp.rightMargin + widthUsed, lp.width),
            if (vertical) unspecified else getChildMeasureSpec(heightSpec, paddingTop + paddingBottom + lp.topMargin + lp.bottomMargin + heightUsed, lp.height)
        )
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A locked or non-scrolling view never intercepts, so its children keep every touch.
        if (scrollControlLocked || orientation == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startTouch(ev)
                // A touch stops a glide; the content stays where it is.
                if (!scroller.isFinished) {
                    abortAnimatedScroll()
                    // Catching a moving glide takes the gesture at once, so the touch does not
                    // reach a child.
                    isTrackingTouch = true
                }
            }
            // A child scrolling in nested scrolling with this view keeps its touches.
            MotionEvent.ACTION_MOVE -> if (!isTrackingTouch && passesSlop(ev) && nestedScrollAxes == 0) {
                isTrackingTouch = true
                // Keeps ancestors from taking the drag once this view owns it.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            // The down started a nested scroll even though the gesture was never taken; it is
            // stopped here because endTouchDrag may never run for it.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (!isTrackingTouch) stopNestedScroll(ViewCompat.TYPE_TOUCH)
        }
        // Intercepted events feed the velocity tracker too, so the velocity is right when a drag
        // is taken mid-gesture.
        track(ev)
        // Returning true takes the rest of the gesture away from the child.
        return isTrackingTouch
    }

    private fun startTouch(ev: MotionEvent) {
        // Raw coordinates: the view itself may move under the finger (pulled, or scrolled by a parent).
        lastX = ev.rawX
        lastY = ev.rawY
        downX = ev.rawX
        downY = ev.rawY
        velocityTracker?.recycle()
        velocityTracker = VelocityTracker.obtain()
        // Every down starts a nested scroll on this view's axes, so a parent can pre-scroll the
        // first move.
        var axes = 0
        if (vertical) axes = axes or ViewCompat.SCROLL_AXIS_VERTICAL
        if (horizontal) axes = axes or ViewCompat.SCROLL_AXIS_HORIZONTAL
        startNestedScroll(axes, ViewCompat.TYPE_TOUCH)
    }

    private fun track(ev: MotionEvent) {
        // The tracker gets a copy moved to raw coordinates, matching lastX and downX; the event
        // being dispatched is left unchanged.
        val raw = MotionEvent.obtain(ev)
        raw.setLocation(ev.rawX, ev.rawY)
        velocityTracker?.addMovement(raw)
        raw.recycle()
    }

    /**
     * Slop counts only on the axes the view scrolls, so a sideways move never starts a drag in a
     * vertical-only view.
     */
    private fun passesSlop(ev: MotionEvent): Boolean =
        (vertical && abs(ev.rawY - downY) > touchSlop) || (horizontal && abs(ev.rawX - downX) > touchSlop)

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (scrollControlLocked || orientation == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startTouch(ev)
                // With fast scroll on, a down within two scrollbar widths of the right edge (or
                // two heights of the bottom, when not vertical) starts a scrollbar drag.
                draggingScrollbar = fastScrollEnabled && onScrollbar(ev)
                if (!scroller.isFinished) abortAnimatedScroll()
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggingScrollbar) {
                    // The finger position maps to an offset: in a 1000 px tall view with 3000 px
                    // of range, a finger at y = 250 scrolls to 750. With both axes, the vertical
                    // one wins.
                    if (vertical) scrollTo(scrollX, (getScrollRange() * (ev.y / height)).toInt())
                    else scrollTo((getScrollRangeX() * (ev.x / width)).toInt(), scrollY)
                    // A scrollbar drag skips nested dispatch and velocity tracking for this move.
                    return true
                }
                if (!isTrackingTouch && passesSlop(ev)) {
                    isTrackingTouch = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (isTrackingTouch) {
                    // dx and dy are positive when the finger moves left or up, which scrolls the
                    // content forward.
                    var dx = if (horizontal) (lastX - ev.rawX).toInt() else 0
                    var dy = if (vertical) (lastY - ev.rawY).toInt() else 0
                    lastX -= dx
                    lastY -= dy
                    scrollConsumed.fill(0)
                    // The nested parent may claim part of the move first; only what it leaves goes
                    // to dragBy.
                    if (dispatchNestedPreScroll(dx, dy, scrollConsumed, scrollOffset, ViewCompat.TYPE_TOUCH)) {
                        dx -= scrollConsumed[0]
                        dy -= scrollConsumed[1]
                    }
                    dragBy(dx, dy)
                }
            }
            MotionEvent.ACTION_UP -> {
                track(ev)
                if (isTrackingTouch) {
                    // Set on the down that started tracking, so it is present here.
                    val tracker = velocityTracker!!
                    tracker.computeCurrentVelocity(1000, maxFlingVelocity.toFloat())
                    // Negated so that positive values scroll forward, like dx and dy;
                    // computeCurrentVelocity caps them at the system maximum, in pixels per
                    // second.
                    val vx = if (horizontal) -tracker.xVelocity.toInt() else 0
                    val vy = if (vertical) -tracker.yVelocity.toInt() else 0
                    endTouchDrag()
                    // A release at or above the minimum fling velocity flings, unless the content
                    // is pulled past an edge; pulled content bounces back, and the stop is then
                    // reported when the bounce ends.
                    if (max(abs(vx), abs(vy)) >= minFlingVelocity && !releaseOverScroll()) {
                        fling(vx, vy)
                    } else if (!releaseOverScroll()) {
                        onScrollStopped()
                    }
                } else {
                    // A touch that never became a drag still ends the nested touch scroll and
                    // frees the tracker.
                    endTouchDrag()
                }
                draggingScrollbar = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                endTouchDrag()
                // A cancelled drag does not fling, but any pull still bounces back.
                if (!releaseOverScroll()) onScrollStopped()
                draggingScrollbar = false
            }
        }
        // Down and move events are tracked here, after they are handled.
        track(ev)
        return true
    }

    private fun onScrollbar(ev: MotionEvent): Boolean =
        if (vertical) ev.x >= width - verticalScrollbarWidth * 2 else ev.y >= height - horizontalScrollbarHeight * 2

    /** Scrolls by a drag; what is left past an edge goes to the nested parent, then over-scrolls. */
    private fun dragBy(dx: Int, dy: Int) {
        // Example: a drag of 30 px with 10 px of range left scrolls 10, and the other 20 are
        // offered to the nested parent; if it takes 5, overScrollBy gets 15.
        val oldX = scrollX
        val oldY = scrollY
        if (scrollTranslateX != 0f || scrollTranslateY != 0f) {
            // A drag back first takes the content's over-scroll away.
            overScrollBy(dx, dy)
            return
        }
        // scrollTo clamps, so consumedX and consumedY are what actually moved.
        scrollBy(dx, dy)
        val consumedX = scrollX - oldX
        val consumedY = scrollY - oldY
        scrollConsumed.fill(0)
        dispatchNestedScroll(consumedX, consumedY, dx - consumedX, dy - consumedY, scrollOffset, ViewCompat.TYPE_TOUCH, scrollConsumed)
        val leftX = dx - consumedX - scrollConsumed[0]
        val leftY = dy - consumedY - scrollConsumed[1]
        if (leftX != 0 || leftY != 0) overScrollBy(leftX, leftY)
    }

    private fun overScrollBy(dx: Int, dy: Int) {
        // With over-scroll mode never, whatever is left past the edge is dropped.
        if (overScrollMode == View.OVER_SCROLL_NEVER) return
        if (edgeEffectType == 1) {
            // Each pull is the distance as a fraction of the view's size; dragging past the top
            // (dy < 0) pulls the top glow.
            if (dy < 0) edgeTop.onPull(-dy.toFloat() / height) else if (dy > 0) edgeBottom.onPull(dy.toFloat() / height)
            if (dx < 0) edgeLeft.onPull(-dx.toFloat() / width) else if (dx > 0) edgeRight.onPull(dx.toFloat() / width)
            postInvalidateOnAnimation()
            return
        }
        // The content follows the finger at half its pace past the edge.
        scrollTranslateX = if (dx != 0) (scrollTranslateX - dx / 2f).let { if (scrollTranslateX != 0f && it * scrollTranslateX < 0) 0f else it } else scrollTranslateX
        // Example: a translation of 40 with dy = 100 gives 40 − 50 = −10; the sign flips, so it
        // stops at 0 rather than jumping to the other edge.
        scrollTranslateY = if (dy != 0) (scrollTranslateY - dy / 2f).let { if (scrollTranslateY != 0f && it * scrollTranslateY < 0) 0f else it } else scrollTranslateY
        // Only the content's translation changes, so scrollX and scrollY stay within range.
        getChildAt(0)?.apply {
            translationX = scrollTranslateX
            translationY = scrollTranslateY
        }
    }

    /** Lets go of an over-scroll: the glow fades, the content bounces back. True when it bounces. */
    private fun releaseOverScroll(): Boolean {
        // Every glow is released, even when the content was not translated.
        edgeTop.onRelease()
        edgeBottom.onRelease()
        edgeLeft.onRelease()
        edgeRight.onRelease()
        // Nothing is pulled, so the caller reports the stop itself.
        if (scrollTranslateX == 0f && scrollTranslateY == 0f) return false
        val startX = scrollTranslateX
        val startY = scrollTranslateY
        // The factor runs from 1 to 0 over 250 ms, so a 60 px pull is at 30 px halfway through.
        val animator = ValueAnimator.ofFloat(1f, 0f).setDuration(250)
        animator.addUpdateListener {
            val f = it.animatedValue as Float
            scrollTranslateX = startX * f
            scrollTranslateY = startY * f
            getChildAt(0)?.apply {
                translationX = scrollTranslateX
                translationY = scrollTranslateY
            }
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            // onAnimationEnd still runs after a cancel; a cancelled bounce clears bounceAnimator
            // but reports no stop.
            private var cancelled = false
            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (bounceAnimator === animation) bounceAnimator = null
                if (!cancelled) onScrollStopped()
            }
        })
        bounceAnimator = animator
        animator.start()
        return true
    }

    /** Ends a drag: no more tracking, and the nested parent hears the touch scroll is over. */
    fun endTouchDrag() {
        isTrackingTouch = false
        velocityTracker?.recycle()
        velocityTracker = null
        stopNestedScroll(ViewCompat.TYPE_TOUCH)
    }

    /** Stops a fling or glide where it is. */
    fun abortAnimatedScroll() {
        // The view keeps its offset: once the scroller is finished, computeScroll returns at its
        // first line, so the scroller's jump to its final position is never applied.
        scroller.abortAnimation()
        // No stop is reported here; the touch that follows decides when scrolling ends.
        stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
    }

    /** Scrolling came to rest. */
    fun onScrollStopped() {
        waitingForFling = false
        waitingForNestedFling = false
        // Reached after a drag with no fling, a bounce, a finished fling or smooth scroll, and a
        // fling handed to a parent.
        scrollEndListener?.dispatchScrollEnd()
    }

    /** Flings the content; a nested parent may take the fling first. */
    open fun fling(velocityX: Int, velocityY: Int) {
        // When a parent takes the whole fling, this view's part ends at once.
        if (dispatchNestedPreFling(velocityX.toFloat(), velocityY.toFloat())) {
            waitingForNestedFling = true
            onScrollStopped()
            return
        }
        // Passes consumed = true, so the parent is only told of the fling and does not fling for
        // it.
        dispatchNestedFling(velocityX.toFloat(), velocityY.toFloat(), true)
        var axes = 0
        if (vertical) axes = axes or ViewCompat.SCROLL_AXIS_VERTICAL
        if (horizontal) axes = axes or ViewCompat.SCROLL_AXIS_HORIZONTAL
        // The fling runs as a non-touch nested scroll, so computeScroll can hand edge remainders
        // to the parent.
        startNestedScroll(axes, ViewCompat.TYPE_NON_TOUCH)
        // Bounded by both scroll ranges, so the scroller stops at the edges.
        scroller.fling(scrollX, scrollY, velocityX, velocityY, 0, getScrollRangeX(), 0, getScrollRange())
        waitingForFling = true
        postInvalidateOnAnimation()
    }

    override fun computeScroll() {
        if (scroller.isFinished) return
        if (scroller.computeScrollOffset()) {
            val oldX = scrollX
            val oldY = scrollY
            scrollTo(scroller.currX, scroller.currY)
            // A fling that hits the edge hands what is left to the nested parent.
            val leftX = scroller.currX - scrollX
            val leftY = scroller.currY - scrollY
            if (leftX != 0 || leftY != 0) {
                dispatchNestedScroll(scrollX - oldX, scrollY - oldY, leftX, leftY, null, ViewCompat.TYPE_NON_TOUCH, scrollConsumed)
            }
            // Keeps frames coming until the scroller finishes.
            postInvalidateOnAnimation()
        }
        // Checked again after computeScrollOffset, so the frame that finishes reports the stop
        // once; later frames return at the top.
        if (scroller.isFinished) {
            stopNestedScroll(ViewCompat.TYPE_NON_TOUCH)
            onScrollStopped()
        }
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        var glowing = false
        // Each glow is drawn along the top of a rotated canvas: the bottom one turned 180°, the
        // left 270°, the right 90°.
        for ((edge, rotation) in listOf(edgeTop to 0f, edgeBottom to 180f, edgeLeft to 270f, edgeRight to 90f)) {
            if (edge.isFinished) continue
            val save = canvas.save()
            val sideways = rotation == 90f || rotation == 270f
            // Moving by the scroll offset keeps the glow on the visible edge instead of letting it
            // scroll with the content.
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            when (rotation) {
                180f -> canvas.translate(width.toFloat(), height.toFloat())
                270f -> canvas.translate(0f, height.toFloat())
                90f -> canvas.translate(width.toFloat(), 0f)
            }
            canvas.rotate(rotation)
            // The sideways glows swap width and height, because their canvas is rotated.
            edge.setSize(if (sideways) height else width, if (sideways) width else height)
            // Frames keep coming while any glow is still animating.
            glowing = edge.draw(canvas) or glowing
            canvas.restoreToCount(save)
        }
        if (glowing) postInvalidateOnAnimation()
    }

    // nested scrolling child
    override fun startNestedScroll(axes: Int, type: Int): Boolean = nestedScrollingChildHelper.startNestedScroll(axes, type)
    override fun stopNestedScroll(type: Int) = nestedScrollingChildHelper.stopNestedScroll(type)
    override fun hasNestedScrollingParent(type: Int): Boolean = nestedScrollingChildHelper.hasNestedScrollingParent(type)
    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int, consumed: IntArray) =
        nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type, consumed)
    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?, type: Int): Boolean =
        nestedScrollingChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow, type)
    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?, type: Int): Boolean =
        nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, type)
    override fun setNestedScrollingEnabled(enabled: Boolean) {
        nestedScrollingChildHelper.isNestedScrollingEnabled = enabled
    }
    override fun isNestedScrollingEnabled(): Boolean = nestedScrollingChildHelper.isNestedScrollingEnabled
    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean): Boolean =
        nestedScrollingChildHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean =
        nestedScrollingChildHelper.dispatchNestedPreFling(velocityX, velocityY)

    // nested scrolling parent
    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean =
        (vertical && axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0) || (horizontal && axes and ViewCompat.SCROLL_AXIS_HORIZONTAL != 0)

    /**
     * Accepting an inner scroll also starts one upward, so outer parents stay in the chain.
     */
    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        nestedScrollingParentHelper.onNestedScrollAccepted(child, target, axes, type)
        startNestedScroll(axes, type)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        nestedScrollingParentHelper.onStopNestedScroll(target, type)
        stopNestedScroll(type)
    }

    /**
     * This view never pre-consumes a move; it only offers it to its own parent.
     */
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        dispatchNestedPreScroll(dx, dy, consumed, null, type)
    }

    /** What the inner view left over, this view scrolls, and passes the rest on up. */
    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        val oldX = scrollX
        val oldY = scrollY
        // Example: the inner view leaves dy = 50 and this view has 20 px left, so consumed grows
        // by 20 and 30 goes to the outer parent.
        scrollBy(if (horizontal) dxUnconsumed else 0, if (vertical) dyUnconsumed else 0)
        val movedX = scrollX - oldX
        val movedY = scrollY - oldY
        consumed[0] += movedX
        consumed[1] += movedY
        nestedScrollingChildHelper.dispatchNestedScroll(movedX, movedY, dxUnconsumed - movedX, dyUnconsumed - movedY, null, type, consumed)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // The overload without a consumed array passes a throwaway one.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, IntArray(2))
    }

    /**
     * Pre-flings go straight up; this view takes no part in them.
     */
    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean = dispatchNestedPreFling(velocityX, velocityY)

    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Only a fling the inner view did not consume is taken over and flung here.
        if (consumed) return false
        dispatchNestedFling(velocityX, velocityY, true)
        fling(velocityX.toInt(), velocityY.toInt())
        return true
    }

    /**
     * Non-zero while an inner child is nested-scrolling with this view.
     */
    override fun getNestedScrollAxes(): Int = nestedScrollingParentHelper.nestedScrollAxes
}

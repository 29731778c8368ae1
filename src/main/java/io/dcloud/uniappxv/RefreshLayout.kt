package io.dcloud.uniappxv

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.max
import kotlin.math.min

/**
 * Pull to refresh around a scroll container: a pull down past the top of the content (the
 * container's drag, which it hands on as nested scrolling) moves the content and the refresh
 * header above it down by spinnerOffset. Let go past thresholdPx it refreshes and stays open at
 * the header's height until finishRefresh; let go short of it it closes. Its scroll-view hears
 * refresherpulling, refresherrefresh, refresherabort and refresherrestore.
 */
class RefreshLayout(context: Context, val content: UniScrollContainer) : ViewGroup(context), NestedScrollingParent3 {
    private val parentHelper = NestedScrollingParentHelper(this)
    private var enableRefresh = false
    private var refreshing = false
    private var pulling = false
    private var animator: ValueAnimator? = null
    /**
     * -1, or any value that is not positive, means no cap is set, and maxDragRate decides.
     */
    private var maxDragDistance = -1f
    /**
     * Null until setFrame. Once set, it overrides whatever the parent's measure specs offer.
     */
    private var frame: LayoutSize? = null

    /** How far a pull must go to refresh, in px. */
    var thresholdPx = ValueHelper.value2px(45)
    /** With no max drag distance, a pull goes up to this many header heights. */
    var maxDragRate = 2.5f
    var refreshHeader: RefreshBaseView? = null
        private set
    var stickyView: StickyView? = null
    /** How far the content is pulled down now. */
    var spinnerOffset = 0
        private set

    init {
        // The content starts at index 0. setHeader later inserts the header before it, so the
        // header is drawn beneath the content.
        addView(content)
    }

    val isEnableRefresh: Boolean get() = enableRefresh
    val isRefreshing: Boolean get() = refreshing

    fun setEnableRefresh(enabled: Boolean) {
        enableRefresh = enabled
        refreshHeader?.visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    fun setPrimaryColor(color: Int) {
        refreshHeader?.primaryColor = color
    }

    /** A pull stops at px; a non-positive px lets maxDragRate decide. */
    fun setRefresherMaxDragDistance(px: Float) {
        maxDragDistance = px
    }

    fun setHeader(header: RefreshBaseView) {
        // Setting the same header again is ignored, so it is neither re-added nor re-bound.
        if (refreshHeader === header) return
        refreshHeader?.let { removeView(it) }
        refreshHeader = header
        header.bindKernel(this)
        // At index 0 the header is drawn first, under the content it slides along with.
        addView(header, 0)
        header.visibility = if (enableRefresh) View.VISIBLE else View.INVISIBLE
    }

    fun removeHeader(header: RefreshBaseView) {
        if (refreshHeader !== header) return
        removeView(header)
        refreshHeader = null
    }

    /**
     * Never less than 1, so moveTo's division by it cannot divide by zero.
     */
    private val triggerOffset: Int
        get() = max(thresholdPx.toInt(), 1)

    /**
     * With a header trigger of 100 and thresholdPx 135, a maxDragRate of 2.5 caps the pull at 337.
     */
    private val maxOffset: Int
        get() = if (maxDragDistance > 0f) maxDragDistance.toInt() else (maxDragRate * max(refreshHeader?.triggerOffset ?: 0, triggerOffset)).toInt()

    /** Opens and refreshes as if pulled. */
    fun startRefreshing() {
        if (refreshing) return
        refreshing = true
        animateTo(headerHeight())
        (refreshHeader as? ClassicRefreshView)?.setSpinning(true)
        dispatch(BridgeEventType.REFRESHER_REFRESH)
    }

    /** Ends a refresh: the header closes and refresherrestore follows. */
    fun finishRefresh() {
        if (!refreshing) return
        refreshing = false
        val delay = refreshHeader?.onFinish(this)?.toLong() ?: 0L
        // Closing waits for the header's onFinish delay. Restore fires only if the close animation
        // ends without being cancelled, or at once if the offset is already 0.
        postDelayed({ animateTo(0) { dispatch(BridgeEventType.REFRESHER_RESTORE) } }, delay)
    }

    private fun headerHeight(): Int = max(refreshHeader?.triggerOffset ?: 0, triggerOffset)

    private fun dispatch(code: Int) {
        val element = refreshHeader?.scrollView?.getElement() as? UniScrollViewElementImpl ?: return
        // The offset is sent in css px. Nothing is sent when there is no header or its scroll-view
        // element is not a UniScrollViewElementImpl.
        element.dispatchRefresherEvent(code, ValueHelper.value2dip(spinnerOffset))
    }

    private fun moveTo(offset: Int) {
        spinnerOffset = offset
        content.translationY = offset.toFloat()
        refreshHeader?.let {
            it.translationY = offset.toFloat()
            // Percent is offset over trigger: an offset of 90 with a trigger of 60 gives 1.5.
            it.onMoved(false, offset.toFloat() / triggerOffset, offset, triggerOffset, maxOffset)
        }
        stickyView?.invalidate()
    }

    private fun animateTo(offset: Int, end: (() -> Unit)? = null) {
        // The previous animation is cancelled first so two animators never move the offset at
        // once. Its end callback is then skipped.
        animator?.cancel()
        if (spinnerOffset == offset) {
            end?.invoke()
            return
        }
        animator = ValueAnimator.ofInt(spinnerOffset, offset).setDuration(250).apply {
            addUpdateListener { moveTo(it.animatedValue as Int) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                // onAnimationEnd also runs after a cancel. Without this flag, a superseded close
                // would still dispatch restore.
                private var cancelled = false
                override fun onAnimationCancel(animation: android.animation.Animator) {
                    cancelled = true
                }

                override fun onAnimationEnd(animation: android.animation.Animator) {
                    if (!cancelled) end?.invoke()
                }
            })
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The frame its page gives it, whatever its parent offers.
        val w = frame?.width ?: MeasureSpec.getSize(widthMeasureSpec)
        val h = frame?.height ?: MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(w, h)
        val exactW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY)
        content.measure(exactW, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        // AT_MOST lets the header choose its own height, up to the layout's height.
        refreshHeader?.measure(exactW, MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST))
        stickyView?.measure(exactW, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        content.layout(0, 0, w, h)
        // The header sits above the top edge, out of sight until translationY brings it down with
        // the content.
        refreshHeader?.let { it.layout(0, -it.measuredHeight, w, 0) }
        stickyView?.layout(0, 0, w, h)
    }

    /** Takes the frame size and lays the container out to fill it; any measure cached before is dropped. */
    fun setFrame(size: LayoutSize) {
        frame = size
        // Clears the cached measure, so measuring again with the same specs still reaches
        // onMeasure and reads the new frame.
        forceLayout()
        measure(MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY))
        layout(size.x, size.y, size.x + size.width, size.y + size.height)
        content.setLayoutSize(LayoutSize(0, 0, size.width, size.height))
    }

    // a pull is the content's drag past its top, handed on as nested scrolling
    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean =
        enableRefresh && type == ViewCompat.TYPE_TOUCH && axes and ViewCompat.SCROLL_AXIS_VERTICAL != 0

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        parentHelper.onNestedScrollAccepted(child, target, axes, type)
        // A new drag stops any open or close animation, and the finger takes over from the current
        // offset.
        animator?.cancel()
        pulling = false
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // Pushing back up first closes the pulled header.
        if (dy > 0 && spinnerOffset > 0 && !refreshing) {
            // A dy of 30 against an offset of 20 takes 20 here and leaves 10 for the content to
            // scroll.
            val take = min(dy, spinnerOffset)
            consumed[1] = take
            moveTo(spinnerOffset - take)
            if (pulling) dispatch(BridgeEventType.REFRESHER_PULLING)
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        // Only a downward drag the content could not use counts (negative dyUnconsumed). Flings
        // and drags during a refresh are ignored.
        if (dyUnconsumed >= 0 || refreshing || type != ViewCompat.TYPE_TOUCH) return
        // An offset of 40 plus an unconsumed -15 gives 55, but never more than maxOffset.
        val offset = min(spinnerOffset - dyUnconsumed, maxOffset)
        // The whole remainder is reported consumed, even past the cap, so the content never
        // scrolls it.
        consumed[1] += dyUnconsumed
        pulling = true
        moveTo(offset)
        dispatch(BridgeEventType.REFRESHER_PULLING)
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // The older overload passes a throwaway array because nobody reads its consumed values.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, IntArray(2))
    }

    /** The finger is up: refresh past the threshold, else close and abort. */
    override fun onStopNestedScroll(target: View, type: Int) {
        parentHelper.onStopNestedScroll(target, type)
        // Only a touch drag that pulled the header in this gesture decides between refresh and
        // abort.
        if (!pulling || type != ViewCompat.TYPE_TOUCH) return
        pulling = false
        // Reaching exactly the threshold is enough to refresh.
        if (spinnerOffset >= triggerOffset) {
            startRefreshing()
        } else {
            dispatch(BridgeEventType.REFRESHER_ABORT)
            animateTo(0)
        }
    }

    override fun getNestedScrollAxes(): Int = parentHelper.nestedScrollAxes
}

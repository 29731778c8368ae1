/*
 * Implements an Android scroll container whose only direct child, a ChildViewContainer, holds
 * every added view and is sized from an explicit content size, the tracked bounds of children, the
 * view size and render insets. Programmatic scrolls are posted and tagged with a generation
 * number, so a newer request cancels running animators and makes older posted tasks return without
 * acting. A target just past the current range is held as a pending scroll until content grows,
 * three retries fail or a 120 ms timeout fires. onScrollChanged binds sticky headers, forwards
 * scroll events to registered listeners in dip and raises edge events, while the fling and
 * nested-scroll hooks give a parent listener first chance at motion.
 */
package io.dcloud.uniappxv.ui.scrollview

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import io.dcloud.uniappxv.ScrollEventDispatcher
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.NestedScrollListener
import io.dcloud.uniappxv.InputView
import io.dcloud.uniappxv.IntInsets
import io.dcloud.uniappxv.ScrollContainer
import io.dcloud.uniappxv.PaddedView
import io.dcloud.uniappxv.OverflowView
import io.dcloud.uniappxv.ScrollHost
import io.dcloud.uniappxv.StickyHeaderHost
import io.dcloud.uniappxv.StickyHeaderView
import io.dcloud.uniappxv.StickyHeaderHelper
import io.dcloud.uniappxv.TransformSpec
import io.dcloud.uniappxv.LayoutSize
import io.dcloud.uniappxv.ParentNode
import io.dcloud.uniappxv.TransformableView
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.UniScrollContainerImpl
import io.dcloud.uniappxv.ExtraMarker
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.NativeViewElement
import io.dcloud.uniappxv.ScrollHelperState
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uniappxv.ScrollAnimatorListener
import io.dcloud.uniappxv.HorizontalScrollAnimatorListener
import io.dcloud.uniappxv.VerticalScrollAnimatorListener
import kotlin.math.roundToInt
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.abs
import io.dcloud.uniappxv.ui.ChildViewContainer

/**
 * UniScrollContainer - 滚动容器
 *
 * 职责：
 * 1. 滚动功能的实现（支持平滑滚动、编程式滚动控制）
 * 2. 内部持有 ChildViewContainer 作为内容容器
 * 3. 通过 layoutSize 设置自身尺寸，通过 scrollContentSize 设置内容容器的大小和位置
 * 4. 支持渲染插入（renderInsets）
 * 5. 派发 scroll / scrollend 以及触顶、触底事件
 */
class UniScrollContainer(context: Context) : InputView(context),
    ScrollContainer, OverflowView, TransformableView, PaddedView, ScrollHost, UniScrollContainerImpl {
    /**
     * Holds the listener list used for scroll, scrollend and edge events; entries are cast to
     * UniNativeScrollViewImpl on dispatch, so any other type would throw ClassCastException.
     */
    private val scrollEventDispatcher = ScrollEventDispatcher(this)
    /**
     * The only direct child: init attaches it through super.addView, and every addView,
     * removeView, removeViewAt and removeAllViews override forwards to it, so getChildAt(0) in
     * stopScrolling and onScrollChanged is this container.
     */
    private val contentView = ChildViewContainer(context)

    // 内容容器尺寸（影响 contentView 布局）
    private var scrollContentSize: LayoutSize? = null

    // 占位尺寸（影响自身 measure）
    private var currentLayoutSize: LayoutSize? = null

    // 渲染插入
    private val renderInsets = IntInsets()
    /**
     * Axis code as setScrollDirection treats it: 0 no scrolling, 1 vertical, 2 horizontal, 3 both;
     * the default 1 is vertical.
     */
    private var direction = 1
    /**
     * Set false only by direction 0 and back to true by 1 to 3; while false, fling, onNestedScroll
     * and onScrollChanged return before doing anything.
     */
    var scrollable = true

    // 同步跟踪：子 View 矩形缓存，用 WeakHashMap 避免强引用子 View
    private val childRects = WeakHashMap<View, Rect>()

    // 每次发起新的滚动请求时递增，用于丢弃过期的滚动任务
    var scrollGeneration = 0

    // 等待内容尺寸增长后再完成的滚动请求
    var pendingScroll: ScrollHelperState? = null
    /**
     * Cast to UniNativeScrollViewImpl in fling, onStartNestedScroll and onNestedPreScroll, where
     * it gets the first chance to accept or consume motion.
     */
    private var parentNestedScrollListener: NestedScrollListener? = null
    /**
     * When set and the axis includes vertical, onScrollChanged uses it to bind, restore and
     * release sticky headers for the visible children.
     */
    var stickyHelper: StickyHeaderHelper? = null

    /**
     * Animators started by performScrollY, performScrollX and performScrollTo; stopScrolling
     * cancels and clears all three before any new programmatic scroll runs.
     */
    var scrollYAnimator: ObjectAnimator? = null
    var scrollXAnimator: ObjectAnimator? = null
    var scrollAnimator: ValueAnimator? = null

    // 滚动至距离边缘小于该值时，触发 upper / lower 回调事件
    private var upperLength: Float = ScrollContainer.DEFAULT_UPPER_LENGTH

    /**
     * Pixel distance from the far edge at which onScrollChanged raises the lower (bottom or right)
     * event; upperLength works the same way from the near edge.
     */
    private var lowerLength: Float = ScrollContainer.DEFAULT_LOWER_LENGTH

    // 用于同步滚动事件派发
    private var topReached: Boolean = true
    /**
     * Like topReached these start true, so an edge event fires only after the offset has first
     * moved beyond its threshold and then come back within it.
     */
    private var bottomReached: Boolean = true
    private var leftReached: Boolean = true
    private var rightReached: Boolean = true

    /**
     * Backing storage for the OverflowView properties; within this class only pendingOverflowSync
     * is written, by updateOverflow and updateImplView.
     */
    override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null
    override var hasLocalOverflowClipRef: Boolean = false
    override var pendingOverflowSync: Boolean = false
    override var registeredOverflowParent: WeakReference<ViewGroup>? = null
    override var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null
    /**
     * Created on first read by the transformSpec getter, so neither transform nor transformSpec
     * ever returns null.
     */
    private var transformSpecValue: TransformSpec? = null
    /**
     * When non-null, draw concatenates it onto the canvas before anything is drawn.
     */
    override var skewMatrix: Matrix? = null
    private var zIndexValue: Int = 0
    override fun getZIndex(): Int = zIndexValue
    override fun setZIndex(zIndex: Int) { zIndexValue = zIndex }
    private var parentNode: ParentNode? = null
    override fun getParentView(): ParentNode? = parentNode
    override fun setParentView(view: ParentNode?) { parentNode = view }
    private var realParent: ViewGroup? = null
    override fun getRealParentView(): ViewGroup? = realParent
    override fun setRealParentView(view: ViewGroup?) { realParent = view }
    private var fixed: Boolean = false
    override fun isFixed(): Boolean = fixed
    override fun setFixed(fixed: Boolean) { this.fixed = fixed }
    private var associativeContainer: Int = 0
    override fun getScrollAssociativeContainer(): Int = associativeContainer
    override fun setScrollAssociativeContainer(container: Int) { associativeContainer = container }

    /**
     * Order matters: contentView must be attached through super.addView, because this class's own
     * addView overrides forward into contentView.
     */
    init {
        // 初始化内置滚动条
        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        try {
            // Calls View's non-public initializeScrollbars by reflection with a null TypedArray;
            // if the lookup or call throws, the exception is printed and construction continues.
            val m = View::class.java.getDeclaredMethod("initializeScrollbars", TypedArray::class.java)
            m.isAccessible = true
            m.invoke(this, null as TypedArray?)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // 创建内部内容容器并添加到 ScrollContainer
        val contentViewParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Index 0 with MATCH_PARENT width and WRAP_CONTENT height is the same layout
        // setScrollDirection gives direction 1, the default.
        super.addView(contentView, 0, contentViewParams)

        setOnScrollEndListener(this)
    }

    /**
     * Int.MIN_VALUE means unset; any other value is normalised to 0 or 1, and onOverflowChanged
     * runs only when the stored value changes. Example: setting 5 stores 1, and setting 1
     * afterwards returns without a callback.
     */
    override var overflow: Int = Int.MIN_VALUE
        set(value) {
            val normalized = if (value == Int.MIN_VALUE) Int.MIN_VALUE else if (value != 0) 1 else 0
            if (field == normalized) return
            field = normalized
            onOverflowChanged(normalized)
        }

    /**
     * An unset overflow resolves to 1, the clipping case in dispatchDraw; only an explicit 0 draws
     * children without the overflow clip.
     */
    override fun getResolvedOverflow(): Int = if (overflow == Int.MIN_VALUE) 1 else overflow

    /**
     * All four overloads forward to contentView, so children become part of the scrolled content
     * rather than siblings of it.
     */
    override fun addView(child: View) {
        contentView.addView(child)
    }

    override fun addView(child: View, index: Int) {
        contentView.addView(child, index)
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        contentView.addView(child, params)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        contentView.addView(child, index, params)
    }

    override fun insertChild(child: NativeViewElement, index: Int) {
        contentView.insertChild(child, index)
    }

    override fun removeChild(child: NativeViewElement): Boolean = contentView.removeChild(child)

    override fun getChildren(): List<NativeViewElement>? = contentView.getChildren()

    /**
     * Callers asking for the group that holds children get contentView, not this container.
     */
    override fun getChildViewGroup(): ViewGroup = contentView

    override fun getAndroidView(): ViewGroup = this
    override val implView: ViewGroup
        get() = this
    override fun getScrollerView(): ViewGroup = this
    /**
     * The render node count is stored on contentView, which holds the children it counts.
     */
    override fun getRenderNodeCount(): Int = contentView.renderNodeCount
    override fun setRenderNodeCount(count: Int) {
        contentView.renderNodeCount = count
    }

    override fun isRealNativeView(): Boolean {
        return true
    }

    override fun release() {
    }

    override fun destroy() {
        parentNode = null
        realParent = null
    }

    override fun removeAllViews() {
        return contentView.removeAllViews()
    }

    override fun removeView(view: View) {
        contentView.removeView(view)
    }

    override fun removeViewAt(index: Int) {
        contentView.removeViewAt(index)
    }

    /**
     * Bounces count as enabled for every overscroll mode of scrollerView except OVER_SCROLL_NEVER.
     */
    val bouncesEnabled: Boolean
        get() = scrollerView.overScrollMode != View.OVER_SCROLL_NEVER

    /**
     * true stores edgeEffectType 1 and false stores 0; only 1 reads back as true.
     */
    override fun getAndroidOverscroll(): Boolean = edgeEffectType == 1
    override fun setAndroidOverscroll(overscroll: Boolean) {
        edgeEffectType = if (overscroll) 1 else 0
    }

    override fun getLayoutSize(): LayoutSize? = currentLayoutSize

    /**
     * Both report the superclass's computed scroll ranges rather than reading scrollContentSize
     * directly.
     */
    override fun getScrollWidth(): Int = computeHorizontalScrollRange()

    override fun getScrollHeight(): Int = computeVerticalScrollRange()

    override fun getScrollDirectionValue(): Int = direction

    override fun getUpperLengthPx(): Float = upperLength

    override fun getLowerLengthPx(): Float = lowerLength

    override fun setUpperLength(length: Float) {
        upperLength = length
    }

    override fun setLowerLength(length: Float) {
        lowerLength = length
    }

    override val renderInsetLeft: Int
        get() = renderInsets.left
    override val renderInsetTop: Int
        get() = renderInsets.top
    override val renderInsetRight: Int
        get() = renderInsets.right
    override val renderInsetBottom: Int
        get() = renderInsets.bottom

    override fun hasRenderInset(): Boolean {
        return renderInsetLeft != 0 || renderInsetTop != 0 || renderInsetRight != 0 || renderInsetBottom != 0
    }

    /**
     * Reads go through transformSpec, so an unset transform yields a fresh TransformSpec; writes
     * go to the TransformableView default setter.
     */
    override var transform: TransformSpec?
        get() = transformSpec
        set(value) {
            super<TransformableView>.transform = value
        }

    override var transformSpec: TransformSpec
        get() {
            var spec = transformSpecValue
            if (spec == null) {
                spec = TransformSpec()
                transformSpecValue = spec
            }
            return spec
        }
        set(value) {
            transformSpecValue = value
        }

    override fun setParentNestedScrollListener(listener: NestedScrollListener?) {
        parentNestedScrollListener = listener
    }

    override fun hasOverflow(): Boolean {
        return overflow != Int.MIN_VALUE
    }

    /**
     * Depends on the scrollbar flags set by setScrollEnabled, so with the scrollbars switched off
     * this returns false for every direction; direction 3 needs both flags on.
     */
    override fun isScrollableInDirection(): Boolean {
        return when (direction) {
            1 -> isVerticalScrollBarEnabled
            2 -> isHorizontalScrollBarEnabled
            3 -> isVerticalScrollBarEnabled && isHorizontalScrollBarEnabled
            else -> false
        }
    }

    /**
     * Registers with the overflow parent and updates the impl view, each only when its own check
     * asks for it.
     */
    override fun syncOverflow(group: ViewGroup) {
        val register = needsOverflowRegistration()
        val sync = needsImplViewUpdate()
        if (register || sync) {
            if (register) {
                registerOverflowParent(group)
            }
            if (sync) {
                updateImplView()
            }
        }
    }

    /** show-scrollbar: the scrollbars of the axes it scrolls on. */
    override fun setScrollEnabled(enabled: Boolean) {
        // Example: direction 2 with enabled true turns on only the horizontal bar; direction 0
        // turns both off whatever enabled is.
        isVerticalScrollBarEnabled = enabled && (direction == 1 || direction == 3)
        isHorizontalScrollBarEnabled = enabled && (direction == 2 || direction == 3)
    }

    /**
     * After re-registering, a resolved overflow of 0 marks a sync as pending; updateImplView
     * clears that mark.
     */
    override fun updateOverflow(group: ViewGroup) {
        updateOverflowRegistration(group)
        pendingOverflowSync = getResolvedOverflow() == 0
    }

    override fun setFixedPlaceholder() {
    }

    override fun updateImplView() {
        pendingOverflowSync = false
    }

    /**
     * New bounds become render insets, which set this view's padding and shift the content origin.
     */
    override fun onBoundsChanged(left: Int, top: Int, right: Int, bottom: Int) {
        setRenderInsets(left, top, right, bottom)
    }

    override fun notifyChanged() {
        updateContentLayout()
    }

    override fun isScrollContainer(group: ViewGroup): Boolean {
        return group is UniScrollContainer
    }

    /**
     * Stores the code, passes it to setScrollOrientation, then sizes contentView with MATCH_PARENT
     * on a fixed axis and WRAP_CONTENT on a scrolling axis. Codes outside 0 to 3 leave the current
     * parameters and scrollable unchanged.
     */
    override fun setScrollDirection(direction: Int) {
        this.direction = direction
        setScrollOrientation(direction)
        val params = contentView.layoutParams as? FrameLayout.LayoutParams
            ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        when (direction) {
            0 -> {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                scrollable = false
            }

            1 -> {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollable = true
            }

            2 -> {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.MATCH_PARENT
                scrollable = true
            }

            3 -> {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                scrollable = true
            }
        }
        contentView.layoutParams = params
        contentView.requestLayout()
    }

    override fun setScrollContentSize(value: LayoutSize) {
        val current = scrollContentSize
        // Only width and height are compared, so a size that differs from the stored one only in x
        // or y returns here and is not stored.
        if (current != null && current.width == value.width && current.height == value.height) return
        scrollContentSize = value
        updateContentLayout()
    }

    /**
     * Insets are reapplied as this view's padding on every call, even unchanged ones; the content
     * layout is recomputed only once a content size exists, since updateContentLayout returns
     * without one.
     */
    override fun setRenderInsets(start: Int, top: Int, end: Int, bottom: Int) {
        if (renderInsets.left != start || renderInsets.top != top ||
            renderInsets.right != end || renderInsets.bottom != bottom) {
            renderInsets.left = start
            renderInsets.top = top
            renderInsets.right = end
            renderInsets.bottom = bottom
        }
        super.setPadding(renderInsets.left, renderInsets.top, renderInsets.right, renderInsets.bottom)
        if (scrollContentSize != null) updateContentLayout()
    }

    /**
     * Content extent is the larger of scrollContentSize and the right and bottom edges in
     * childRects, raised to at least the view size when that is known, with the origin shifted by
     * the left and top insets. Example: content 500x300, a tracked child bottom of 900 and a
     * 400x600 view give 500x900.
     */
    fun updateContentLayout() {
        val contentSize = scrollContentSize ?: return

        var contentWidth = contentSize.width
        var contentHeight = contentSize.height
        for (rect in childRects.values) {
            contentWidth = max(contentWidth, rect.right)
            contentHeight = max(contentHeight, rect.bottom)
        }
        // currentLayoutSize takes precedence over the laid-out size, which takes precedence over
        // the measured size; a result of 0 or less is treated as unknown and does not widen the
        // content.
        val viewWidth = currentLayoutSize?.width ?: (if (this.width > 0) this.width else measuredWidth)
        val viewHeight = currentLayoutSize?.height ?: (if (this.height > 0) this.height else measuredHeight)
        val finalWidth = if (viewWidth > 0) max(contentWidth, viewWidth) else contentWidth
        val finalHeight = if (viewHeight > 0) max(contentHeight, viewHeight) else contentHeight

        // 计算后计入 Insets
        val finalRect = LayoutSize(
            contentSize.x + renderInsets.left,
            contentSize.y + renderInsets.top,
            finalWidth,
            finalHeight
        )

        // 写入 contentView
        contentView.setPadding(0, 0, 0, 0)
        contentView.setLayoutSize(finalRect)

        // 更新滚动位置防越界
        scrollTo(scrollX, scrollY)

        // 内容尺寸变化后尝试恢复待处理的延迟滚动
        if (pendingScroll != null) {
            // Posted, so the retry runs on a later turn of the message loop rather than inside
            // this update.
            post { retryPendingScroll() }
        }
    }

    /**
     * Three outcomes: a newer generation drops the request; a target no longer waiting on growth
     * is reissued as a fresh scrollToWithCallback; otherwise the retry count rises, and on the
     * third failure the request ends with scrollend if the view moved and then its callback. The
     * 120 ms timeout in deferScrollIfContentPending may end it first.
     */
    private fun retryPendingScroll() {
        val pending = pendingScroll ?: return
        if (pending.generation != scrollGeneration) {
            pendingScroll = null
            return
        }
        if (!awaitsContentGrowth(pending.targetX, pending.targetY)) {
            pendingScroll = null
            scrollToWithCallback(pending.targetX, pending.targetY, pending.animated, pending.onComplete)
            return
        }
        if (++pending.retryCount >= 3) {
            val current = pendingScroll
            if (current != null && current.generation == pending.generation) {
                pendingScroll = null
                dispatchScrollEndIfMoved(pending.startX, pending.startY)
                pending.onComplete?.invoke()
            }
        }
    }

    /**
     * Sends scrollend (code 101) to each listener whose element is attached and has a scrollend
     * handler, with the current offsets and zero deltas; the Kotlin event object is built only for
     * a Kotlin scrollend handler, otherwise null is passed.
     */
    override fun dispatchScrollEnd() {
        val cX = scrollX
        val cY = scrollY
        val listeners = scrollEventDispatcher.listeners.value
        val size = listeners.size
        for (i in 0 until size) {
            val e = listeners[i] as UniNativeScrollViewImpl
            if (e.attachedView != null && e.element?.containsEvent("scrollend") == true) {
                val element = e.element as? UniScrollViewElementImpl ?: continue
                val snapshot = e.buildScrollMetrics(cX, cY, 0, 0)
                val event = if (e.element?.containsKotlinEvent("scrollend") == true) {
                    e.buildScrollEvent(cX, cY, 0, 0, "scrollend")
                } else {
                    null
                }
                element.dispatchScrollEventRaw(
                    101,
                    snapshot.scrollLeft,
                    snapshot.scrollTop,
                    snapshot.scrollWidth,
                    snapshot.scrollHeight,
                    snapshot.deltaX,
                    snapshot.deltaY,
                    event
                )
            }
        }
    }

    /**
     * Cancels the programmatic animators, aborts an unfinished scroller animation, removes visual
     * overscroll and ends a touch drag. Each animator field is cleared before cancel(), so it no
     * longer refers to that animator while the cancel callbacks run.
     */
    fun stopScrolling() {
        scrollYAnimator?.let { scrollYAnimator = null; it.cancel() }
        scrollXAnimator?.let { scrollXAnimator = null; it.cancel() }
        scrollAnimator?.let { scrollAnimator = null; it.cancel() }

        val finished = scroller.isFinished
        // Visual overscroll means a bounce animator exists or either translation is non-zero;
        // resetting it also zeroes the translation of contentView.
        val hadVisualOverScroll = !(bounceAnimator == null && scrollTranslateX == 0.0f && scrollTranslateY == 0.0f)
        val isTracking = isTrackingTouch

        if (!finished) {
            abortAnimatedScroll()
        }

        if (hadVisualOverScroll) {
            val animator = bounceAnimator
            bounceAnimator = null
            animator?.cancel()
            scrollTranslateX = 0.0f
            scrollTranslateY = 0.0f
            if (childCount > 0) {
                val child: View = getChildAt(0)
                child.translationX = 0.0f
                child.translationY = 0.0f
                invalidate()
            }
        }

        if (isTracking) {
            endTouchDrag()
        }

        // When nothing was animating, bouncing or being dragged, onScrollStopped is not called;
        // only a fling still awaited is forgotten.
        if (finished && !hadVisualOverScroll && !isTracking) {
            if (!waitingForFling && !waitingForNestedFling) {
                return
            }
            waitingForFling = false
            waitingForNestedFling = false
            return
        }

        onScrollStopped()
    }

    /**
     * Skips scrollend when a finished or abandoned scroll left the offset where it started.
     */
    fun dispatchScrollEndIfMoved(prevX: Int, prevY: Int) {
        if (scrollX == prevX && scrollY == prevY) return
        dispatchScrollEnd()
    }

    /**
     * Vertical programmatic scroll, acting only for directions 1 and 3: it drops any pending
     * scroll, advances the generation, stops motion and posts the work, so earlier posted requests
     * become stale.
     */
    override fun scrollLowerTo(offset: Float, animated: Boolean) {
        if (direction != 2 && direction != 0) {
            pendingScroll = null
            val generation = ++scrollGeneration
            stopScrolling()
            val target = offset.roundToInt()
            post { performScrollY(generation, target, null, animated) }
        }
    }

    /**
     * Horizontal counterpart, acting only for directions 2 and 3; the offset is rounded to whole
     * pixels, and other directions ignore the call.
     */
    override fun scrollUpperTo(offset: Float, animated: Boolean) {
        if (direction != 1 && direction != 0) {
            pendingScroll = null
            val generation = ++scrollGeneration
            stopScrolling()
            val target = offset.roundToInt()
            post { performScrollX(generation, target, null, animated) }
        }
    }

    /**
     * Returns if a newer request was made after posting. With no movement needed the callback runs
     * at once; an animated scroll animates the scrollY property over a time derived from the pixel
     * distance and hands the start offsets and callback to its listener; otherwise the jump is
     * immediate, followed by scrollend if the offset moved.
     */
    private fun performScrollY(generation: Int, targetY: Int, onComplete: (() -> Unit)?, animated: Boolean) {
        if (generation != scrollGeneration) return
        val startX = scrollX
        val startY = scrollY
        if (startY == targetY) {
            onComplete?.invoke()
            return
        }
        if (animated) {
            val animator = ObjectAnimator.ofInt(this, "scrollY", startY, targetY)
            animator.duration = ValueHelper.calculateAnimationTime(abs(targetY - startY).toFloat(), 200)
            val cancelled = Ref.BooleanRef()
            animator.addListener(VerticalScrollAnimatorListener(cancelled, this, startX, startY, onComplete))
            scrollYAnimator = animator
            animator.start()
            return
        }
        scrollTo(startX, targetY)
        dispatchScrollEndIfMoved(startX, startY)
        onComplete?.invoke()
    }

    /**
     * Mirror of performScrollY on scrollX, keeping the vertical offset fixed.
     */
    private fun performScrollX(generation: Int, targetX: Int, onComplete: (() -> Unit)?, animated: Boolean) {
        if (generation != scrollGeneration) return
        val startX = scrollX
        val startY = scrollY
        if (startX == targetX) {
            onComplete?.invoke()
            return
        }
        if (animated) {
            val animator = ObjectAnimator.ofInt(this, "scrollX", startX, targetX)
            animator.duration = ValueHelper.calculateAnimationTime(abs(targetX - startX).toFloat(), 200)
            val cancelled = Ref.BooleanRef()
            animator.addListener(HorizontalScrollAnimatorListener(cancelled, this, startX, startY, onComplete))
            scrollXAnimator = animator
            animator.start()
            return
        }
        scrollTo(targetX, startY)
        dispatchScrollEndIfMoved(startX, startY)
        onComplete?.invoke()
    }

    /**
     * The offset is added to the position at the time the posted task runs, not at the time of the
     * call; the task then starts a new scrollToWithCallback, which advances the generation again
     * and invalidates on completion.
     */
    override fun scrollBy(dx: Int, dy: Int, animated: Boolean) {
        pendingScroll = null
        val generation = ++scrollGeneration
        post {
            if (generation == scrollGeneration) {
                scrollToWithCallback(scrollX + dx, scrollY + dy, animated) { invalidate() }
            }
        }
    }

    override fun scrollTo(x: Int, y: Int, animated: Boolean) {
        scrollToWithCallback(x, y, animated, null)
    }

    /**
     * scrollTo, scrollBy and retried pending scrolls all come through here: pending work is
     * dropped, the generation advances and running motion stops before the posted perform runs.
     */
    override fun scrollToWithCallback(x: Int, y: Int, animated: Boolean, onComplete: (() -> Unit)?) {
        pendingScroll = null
        val generation = ++scrollGeneration
        stopScrolling()
        post { performScrollTo(generation, x, y, onComplete, animated) }
    }

    /**
     * An animated move runs a 0-to-1 ValueAnimator and interpolates both axes linearly; from (0,0)
     * to (0,400), a fraction of 0.25 scrolls to (0,100). Its duration uses the longer axis
     * distance. A move without animation jumps, then may be deferred when the target lies just
     * past the range.
     */
    private fun performScrollTo(generation: Int, x: Int, y: Int, onComplete: (() -> Unit)?, animated: Boolean) {
        if (generation != scrollGeneration) return
        val startX = scrollX
        val startY = scrollY
        if (startX == x && startY == y) {
            onComplete?.invoke()
            return
        }
        if (animated) {
            val distance = max(abs(x - startX), abs(y - startY)).toFloat()
            val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
            animator.duration = ValueHelper.calculateAnimationTime(distance, 200)
            val cancelled = Ref.BooleanRef()
            animator.addUpdateListener { animation ->
                val fraction = animation.animatedValue as Float
                scrollTo(
                    ((x - startX) * fraction).roundToInt() + startX,
                    ((y - startY) * fraction).roundToInt() + startY
                )
            }
            animator.addListener(
                ScrollAnimatorListener(cancelled, this, x, y, generation, animated, onComplete, startX, startY)
            )
            scrollAnimator = animator
            animator.start()
            return
        }
        scrollTo(x, y)
        if (!deferScrollIfContentPending(generation, x, y, animated, onComplete, startX, startY)) {
            dispatchScrollEndIfMoved(startX, startY)
            onComplete?.invoke()
        }
    }

    /** The end of an animated scroll: at the target, then as a scroll without animation ends. */
    fun finishScroll(generation: Int, x: Int, y: Int, animated: Boolean, onComplete: (() -> Unit)?, startX: Int, startY: Int) {
        // Receives the same values performScrollTo passes to ScrollAnimatorListener; the final
        // snap makes the offset equal the target even if the last frame rounded differently, then
        // completion follows the same rule as the non-animated branch.
        scrollTo(x, y)
        if (!deferScrollIfContentPending(generation, x, y, animated, onComplete, startX, startY)) {
            dispatchScrollEndIfMoved(startX, startY)
            onComplete?.invoke()
        }
    }

    /**
     * 目标位置超出当前可滚动范围时，若内容可能仍在增长，则记录待处理滚动并延后结束。
     */
    fun deferScrollIfContentPending(
        generation: Int,
        x: Int,
        y: Int,
        animated: Boolean,
        onComplete: (() -> Unit)?,
        startX: Int,
        startY: Int
    ): Boolean {
        // Only the current generation can be deferred. The stored state keeps the original start
        // offsets, so the eventual scrollend compares against where the scroll began; the 120 ms
        // timeout completes the request if no retry or newer request has cleared it.
        if (generation == scrollGeneration && awaitsContentGrowth(x, y)) {
            pendingScroll = ScrollHelperState(generation, x, y, animated, onComplete, startX, startY)
            postDelayed({
                val pending = pendingScroll
                if (pending != null && pending.generation == generation) {
                    pendingScroll = null
                    dispatchScrollEndIfMoved(pending.startX, pending.startY)
                    pending.onComplete?.invoke()
                }
            }, 120L)
            return true
        }
        return false
    }

    /**
     * 目标超出最大滚动距离但超出量有限，且当前已滚到最大位置附近时，认为内容尺寸尚未更新完成。
     */
    fun awaitsContentGrowth(x: Int, y: Int): Boolean {
        // Repeats the extent rule of updateContentLayout to get the maximum offsets. A target
        // waits on content only on a scrolling axis, when it exceeds the maximum by at most the
        // larger of the view size and 1000 px, and the current offset is within 2 px of the
        // maximum. Example: view height 800, content 2000, maximum 1200; at scrollY 1199 a target
        // of 1500 waits, 2500 does not.
        val viewWidth = currentLayoutSize?.width ?: (if (width > 0) width else measuredWidth)
        val viewHeight = currentLayoutSize?.height ?: (if (height > 0) height else measuredHeight)

        val contentSize = scrollContentSize
        // With no content size both maximums are 0, so near offset 0 any positive target within
        // the limit counts as waiting.
        val maxScrollX = if (contentSize == null) {
            0
        } else {
            var contentWidth = contentSize.width
            for (rect in childRects.values) {
                contentWidth = max(contentWidth, rect.right)
            }
            max(0, (if (viewWidth > 0) max(contentWidth, viewWidth) else contentWidth) - viewWidth)
        }
        val maxScrollY = if (contentSize == null) {
            0
        } else {
            var contentHeight = contentSize.height
            for (rect in childRects.values) {
                contentHeight = max(contentHeight, rect.bottom)
            }
            max(0, (if (viewHeight > 0) max(contentHeight, viewHeight) else contentHeight) - viewHeight)
        }

        val pendingX = (direction == 2 || direction == 3) && x > maxScrollX &&
            x - maxScrollX <= max(viewWidth, 1000) && abs(scrollX - maxScrollX) <= 2
        val pendingY = (direction == 1 || direction == 3) && y > maxScrollY &&
            y - maxScrollY <= max(viewHeight, 1000) && abs(scrollY - maxScrollY) <= 2
        return pendingX || pendingY
    }

    /**
     * Drops pending work and advances the generation so posted programmatic scrolls become stale.
     * A mostly vertical fling goes to the parent listener first; velocity (200, -3000) goes to
     * consumeFling, and only if that returns false does this container fling.
     */
    override fun fling(velocityX: Int, velocityY: Int) {
        if (!scrollable) return
        pendingScroll = null
        scrollGeneration++
        val listener = parentNestedScrollListener
        if (listener != null && abs(velocityY) > abs(velocityX)) {
            if ((listener as UniNativeScrollViewImpl).consumeFling(velocityX, velocityY)) {
                return
            }
        }
        super.fling(velocityX, velocityY)
    }

    /**
     * A listener already in the list is not added again.
     */
    override fun setScrollEventListener(listener: UniNativeScrollViewImpl) {
        val listeners = scrollEventDispatcher.listeners.value
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Records the bounds of a child in contentView coordinates by adding the left and top of each
     * ancestor up to contentView; a child at (10,20) inside a group at (0,300) gives a rect
     * starting at (10,320). A child no longer under contentView loses its entry. The layout is
     * recomputed only when an entry is removed or its rect changes.
     */
    override fun addScrollListener(child: View) {
        val rect = Rect(0, 0, child.measuredWidth, child.measuredHeight)
        var view: View? = child
        while (view != null && view !== contentView) {
            rect.offset(view.left, view.top)
            view = view.parent as? View
        }
        if (view !== contentView) {
            if (childRects.remove(child) != null) {
                updateContentLayout()
            }
        } else if (childRects[child] != rect) {
            childRects[child] = Rect(rect)
            updateContentLayout()
        }
    }

    override fun removeScrollListener(child: View) {
        if (childRects.remove(child) != null) {
            updateContentLayout()
        }
    }

    /**
     * A resolved overflow of 0 draws children unclipped; otherwise the clip from clipOverflow is
     * undone in finally, and a save count of -1 means there is nothing to restore.
     */
    override fun dispatchDraw(canvas: Canvas) {
        if (getResolvedOverflow() == 0) {
            super.dispatchDraw(canvas)
            return
        }

        prepareOverflowDraw()
        val saveCount = clipOverflow(canvas)
        try {
            super.dispatchDraw(canvas)
        } finally {
            if (saveCount != -1) {
                canvas.restoreToCount(saveCount)
            }
        }
    }

    /**
     * The skew is concatenated before super.draw, so background, children and scrollbars all draw
     * skewed; onOverflowChanged runs with the current overflow on each such draw.
     */
    override fun draw(canvas: Canvas) {
        skewMatrix?.let {
            onOverflowChanged(overflow)
            canvas.concat(it)
        }
        super.draw(canvas)
    }

    /**
     * Applies an externally computed frame: the measured size is set directly when width or height
     * changed, then the view is laid out at x, y with that size even when nothing changed.
     * resolveSizeAndState with a zero spec, which is UNSPECIFIED, returns the size unchanged.
     */
    override fun setLayoutSize(size: LayoutSize) {
        val old = currentLayoutSize
        val layoutChanged = !(old != null && size.height == old.height && size.width == old.width)
        currentLayoutSize = size
        if (layoutChanged) {
            setMeasuredDimension(
                View.resolveSizeAndState(size.width, 0, 0),
                View.resolveSizeAndState(size.height, 0, 0)
            )
        }
        val l = size.x
        val t = size.y
        layout(l, t, size.width + l, size.height + t)
    }

    /**
     * Once setLayoutSize has supplied a size, measuring ignores the parent's specs and reports
     * that size; before then the superclass measures.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = currentLayoutSize
        if (size != null) {
            setMeasuredDimension(
                View.MeasureSpec.makeMeasureSpec(size.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        // 父级与目标均为联动滚动容器时，直接接受嵌套滚动
        val listener = parentNestedScrollListener
        if (listener != null && (listener as UniNativeScrollViewImpl).associativeContainer == 1 && target is UniScrollContainer && target.scrollAssociativeContainer == 1) {
            return true
        }
        return super.onStartNestedScroll(child, target, axes, type)
    }

    override fun onNestedPreScroll(
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // The parent listener sees the vertical delta first; if it reports consumption nothing
        // goes further. Otherwise the pre-scroll is dispatched to this view's own nested-scrolling
        // parent with no window offset.
        val listener = parentNestedScrollListener
        if (listener != null
            && (listener as UniNativeScrollViewImpl).consumeNestedScroll(
                target,
                dy,
                consumed
        )) {
            return
        }
        nestedScrollingChildHelper.dispatchNestedPreScroll(dx, dy, consumed, null, type)
    }

    override fun onNestedScroll(
        target: View,
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        type: Int,
        consumed: IntArray
    ) {
        // With direction 0, unconsumed nested scroll is ignored.
        if (!scrollable) return
        super.onNestedScroll(
            target,
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            type,
            consumed
        )
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // With scrolling off even super.onScrollChanged is skipped, so no scroll, sticky-header or
        // edge event follows.
        if (!scrollable)  return

        super.onScrollChanged(l, t, oldl, oldt)

        // 处理 stickyHeader 的更新逻辑
        if (direction == 1 || direction == 3) {
            // Finds the first visible child by binary search of top and bottom against scrollY,
            // then sums heights forward until they exceed the viewport to get endPosition.
            // Example: five 100 px children, scrollY 150, height 250: position 1, sums 100, 200,
            // 300, so endPosition 3.
            stickyHelper?.let { h ->
                val scrolledPx = t - oldt
                val container = h.container ?: return@let
                val scrollY = h.scrollView.scrollY
                var position = 0
                run {
                    var idx = 0
                    var end = container.childCount - 1
                    while (idx <= end) {
                        val mid = idx + end shr 1
                        val midItem = container.getChildAt(mid)
                        if (midItem.top > scrollY) {
                            end = mid - 1
                        } else if (midItem.bottom < scrollY) {
                            idx = mid + 1
                        } else {
                            position = mid
                            break
                        }
                    }
                    // When no child spans scrollY, the search falls back to the last child above
                    // it, clamped to 0.
                    if (idx > end) position = max(0, end)
                }

                val hh = h.scrollView.height
                var sumh = 0
                val count = container.childCount
                var endPosition = count
                for (i in position until count) {
                    val v =  container.getChildAt(i)
                    sumh += v.height
                    if (sumh > hh) {
                        endPosition = i
                        break
                    }
                }
                // Positive when the visible end moved back since the last call; those trailing
                // children are the ones checked while scrolling backward.
                val removedCount = h.boundEndPosition - endPosition
                h.boundEndPosition = endPosition

                // Scrolling backward first unsticks any stuck header among the children that left
                // the range, releasing its push-up header, then rebinds from endPosition down to
                // position; scrolling forward binds from position to endPosition minus 1.
                if (scrolledPx < 0) { // scrolling backward
                    if (removedCount > 0) {
                        var index = endPosition + removedCount
                        while (index >= endPosition) {
                            val child = container.getChildAt(index)
                            var stickyHeader: StickyHeaderView? = child as? StickyHeaderHost
                            if (stickyHeader == null) {
                                stickyHeader = (child as? ExtraMarker)?.stickyHeaderView
                            }
                            if (stickyHeader != null) {
                                val host = stickyHeader as StickyHeaderHost
                                if (host.isStuck) {
                                    val toRecycle = host.pushUpStickyHeader
                                    if (toRecycle != null) {
                                        h.releasePushUpHeader(toRecycle)
                                        host.pushUpStickyHeader = null
                                    }
                                    h.restoreHeader(stickyHeader)
                                }
                            }
                            index--
                        }
                    }
                    var index = endPosition
                    while (index >= position) {
                        h.bindHeader(index, position, scrolledPx, scrollY)
                        index--
                    }
                } else { // scrolling forward
                    for (index in position until endPosition) {
                        h.bindHeader(index, position, scrolledPx, scrollY)
                    }
                }
            }
        }

        // 向监听者派发 scroll 事件
        val listeners = scrollEventDispatcher.listeners.value
        // Offsets are old minus new, so scrolling from t=100 to t=130 gives -30. scrollLeftValue
        // and scrollTopValue are updated in dip for every listener, even one that receives no
        // event.
        val size = listeners.size
        for (i in 0 until size) {
            val listener = listeners[i] as UniNativeScrollViewImpl
            val offsetX = oldl - l
            val offsetY = oldt - t
            listener.scrollLeftValue = ValueHelper.value2dip(l)
            listener.scrollTopValue = ValueHelper.value2dip(t)
            if (listener.attachedView != null && listener.element?.containsEvent("scroll") == true) {
                val element = listener.element as? UniScrollViewElementImpl ?: continue
                val snapshot = listener.buildScrollMetrics(l, t, offsetX, offsetY)
                // Code 100 goes to the C side only when a C listener exists; the Kotlin dispatch
                // always runs, with a null event when no Kotlin scroll handler exists.
                val hasCListener = CEventManager.hasElementEventListener(element, 100)
                val event = if (listener.element?.containsKotlinEvent("scroll") == true) {
                    listener.buildScrollEvent(l, t, offsetX, offsetY, "scroll")
                } else {
                    null
                }
                if (hasCListener) {
                    element.dispatchScrollEventToC(
                        100,
                        snapshot.scrollLeft,
                        snapshot.scrollTop,
                        snapshot.scrollWidth,
                        snapshot.scrollHeight,
                        snapshot.deltaX,
                        snapshot.deltaY
                    )
                }
                element.dispatchScrollEventToKotlin(event)
            }
        }

        // 同步布局矩形模式：滚动时主动触发重绘
        for (child in childRects.keys.toList()) {
            child.postInvalidateOnAnimation()
        }

        // contentView supplies the right and bottom edges for the lower checks.
        val childView = getChildAt(0) ?: return

        if (direction == 1 || direction == 3) {
            // With upperLength 50, scrolling from 0 to 80 re-arms the flag and coming back to 40
            // fires top once; further moves inside 50 fire nothing until it is re-armed.
            if (t <= upperLength && !topReached) {
                topReached = true
                scrollEventDispatcher.dispatchScrollToUpper("top")
            } else if (t > upperLength) {
                topReached = false
            }

            // Remaining distance to the content end plus bottom padding: content bottom 2000,
            // height 800, t 1150 and no padding leave 50, which fires bottom when lowerLength is
            // 50.
            val bottomDistance = childView.bottom - (height + t)
            val bottomDistanceWithPadding = bottomDistance + paddingBottom
            if (bottomDistanceWithPadding <= lowerLength && !bottomReached) {
                bottomReached = true
                scrollEventDispatcher.dispatchScrollToLower("bottom")
            } else if (bottomDistanceWithPadding > lowerLength) {
                bottomReached = false
            }
        }
        // Horizontal edges follow the same rules with left and right, using the same upper and
        // lower lengths.
        if (direction == 2 || direction == 3) {
            if (l <= upperLength && !leftReached) {
                leftReached = true
                scrollEventDispatcher.dispatchScrollToUpper("left")
            } else if (l > upperLength) {
                leftReached = false
            }
            val rightDistance = childView.right - (width + l)
            val rightDistanceWithPadding = rightDistance + paddingRight
            if (rightDistanceWithPadding <= lowerLength && !rightReached) {
                rightReached = true
                scrollEventDispatcher.dispatchScrollToLower("right")
            } else if (rightDistanceWithPadding > lowerLength) {
                rightReached = false
            }
        }
    }
}

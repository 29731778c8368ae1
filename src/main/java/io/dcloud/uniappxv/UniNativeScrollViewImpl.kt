/*
 * Backs a scroll-view node with a native scroll container, turning string-keyed attributes into
 * typed setters and reading them back as values in the caller's units. handleAttribute sends each
 * key to a setter; setters keep the value in a field and push it to scrollView when one exists, so
 * values set earlier can be applied again by createNativeView or rebuildRefresher. When refresh is
 * enabled on a vertical scroller, or sticky is requested, rebuildRefresher takes the bare
 * container out of its parent and puts a ScrollRefresherHost in its place, and updateRefresher
 * then picks the header from refresherDefaultStyle. Nested-scroll and fling callbacks hand motion
 * between this scroller and a descendant container in associative mode 1, and scrollToChild works
 * out a child's offset to carry out scroll-into-view.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeScrollView
import io.dcloud.uniappxv.runtime.UniNativeScrollViewAssociativeContainerType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewDirectionType
import io.dcloud.uniappxv.runtime.UniNativeScrollViewRefresherStyleType
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollEventDetail
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.ui.scrollview.ScrollRefresherHost
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.Objects

/**
 * Android implementation for `<scroll-view>` based on UniScrollContainer.
 */
class UniNativeScrollViewImpl(id: Int, pageElement: Page) : ChildContainerNode(id, pageElement),
    UniNativeScrollView, ScrollEventBuilder, NestedScrollListener {
    /**
     * Holds the UniScrollContainer made in createNativeView, or the ScrollRefresherHost that
     * rebuildRefresher wraps around it.
     */
    @JvmField var scrollView: ScrollContainer? = null

    /**
     * Read by scrollTop, scrollLeft and scrollToChild to choose between an animated and an
     * immediate scroll.
     */
    var scrollWithAnimation = false
    /**
     * Last requested offsets in the caller's units; getAnyAttribute returns these only while no
     * container exists and otherwise converts the live scrollY/scrollX.
     */
    var scrollTopValue = 0f
    var scrollLeftValue = 0f

    /**
     * Kept so createNativeView can apply it to a container created after the attribute arrived.
     */
    private var fastScrollEnabled = false
    /**
     * Checked by createNativeView and rebuildRefresher before wrapping, and pushed to the refresh
     * layout's enable flag at the end of updateRefresher and shouldSticky.
     */
    private var refresherOn: Boolean = false
    /**
     * Header built around the refresher-slot child; used only while refresherDefaultStyle is 2.
     */
    private var refresherWrapper: RefresherView? = null
    /**
     * A refresher-slot child received by insertBefore but not yet wrapped; it stays here while
     * there is no host, the style is not 2, or the child has no Android view yet.
     */
    private var pendingRefresher: UniNativeBaseView? = null
    private var hasPendingRefresh = false
    /**
     * 0 and 1 select built-in headers with a black or white ring, and 2 selects the slot-provided
     * refresher; refresherDefaultStyle() turns any other input into 0.
     */
    private var refresherDefaultStyle = 0
    /**
     * Null means no color was set; refresherBackground maps an input of 0 to null.
     */
    private var refresherBackgroundColor: Int? = null
    /**
     * Null means never set, and applyRefresherTriggered then does nothing; syncRefresherTriggered
     * compares against this field to drop posted requests that are out of date.
     */
    private var refresherTriggered: Boolean? = null
    private var refresherView: RefreshBaseView? = null
    /**
     * buildScrollEvent and scrollToChild treat 2 as horizontal only, 3 as both axes and any other
     * value as vertical only.
     */
    private var scrollDirection = 1
    private var scrollIntoViewId: String = ""

    /**
     * Scratch objects reused by every scrollToChild call instead of allocating new ones; that call
     * is posted to the UI thread, so they are not used from two threads at once.
     */
    private val viewMatrix = Matrix()
    private val drawingRect = Rect()
    private val mappedRect = RectF()

    /**
     * Applied again after each wrap and sticky change, because the host path calls setBounces on
     * the inner container.
     */
    private var bounces = true
    /**
     * In the caller's units; rebuildRefresher converts it with value2px into host.thresholdPx,
     * which also sets the built-in header's refresh height.
     */
    private var refresherThreshold = 45f
    /**
     * -1 is the unset default; getAnyAttribute returns it unchanged while no refresher host
     * exists.
     */
    private var refresherMaxDragDistance = -1f

    /** Whether the scroll-view holds a nested-scroll-header and a nested-scroll-body. */
    var hasNestedStructure = false

    /** The associative-container mode of its container. */
    val associativeContainer: Int
        get() = scrollView?.scrollAssociativeContainer ?: 0

    /**
     * Returns the stored value, whereas getAnyAttribute("direction") prefers the container's own
     * scrollDirectionValue.
     */
    fun getScrollDirection(): Int = scrollDirection

    /**
     * A downward fling this scroller cannot go on with, being at its end, goes to the inner
     * associative container.
     */
    fun consumeFling(velocityX: Int, velocityY: Int): Boolean {
        // Returns false when there is no container or no mode-1 UniScrollContainer in its subtree;
        // findAssociativeContainer returns the first match found depth-first.
        val outer = scrollView ?: return false
        val inner = findAssociativeContainer(outer) ?: return false
        // Only a positive velocityY, and only once the outer scroller cannot scroll further toward
        // its end, passes the whole fling to the inner container and reports it as consumed;
        // otherwise the caller keeps the fling.
        if (velocityY > 0 && !outer.scrollerView.canScrollVertically(1)) {
            inner.fling(velocityX, velocityY)
            return true
        }
        return false
    }

    /**
     * For each key the live value from the container or refresher host is preferred, and the
     * cached field is the fallback before createNativeView or while no host exists; pixel values
     * are converted back with value2dip, and unknown keys return null.
     */
    override fun getAnyAttribute(name: String): Any? {
        return when (name) {
            "associative-container" -> scrollView?.scrollAssociativeContainer
            "refresher-max-drag-distance" -> {
                // Reading the host's pixel value means a setter call made before wrapping shows up
                // only after rebuildRefresher copied the cached field into the host.
                val host = scrollView as? ScrollRefresherHost
                if (host != null) {
                    ValueHelper.value2dip(host.maxDragDistancePx)
                } else {
                    refresherMaxDragDistance
                }
            }
            "refresher-enabled" -> {
                (scrollView as? ScrollRefresherHost)?.refreshLayout?.isEnableRefresh ?: refresherOn
            }
            "lower-threshold" -> scrollView?.let {
                // The 50 fallback is the same default handleAttribute uses for both thresholds.
                ValueHelper.value2dip(it.lowerLengthPx)
            } ?: 50f
            "refresher-triggered" -> (scrollView as? ScrollRefresherHost)?.refreshLayout?.isRefreshing ?: refresherTriggered ?: false
            "direction" -> UniNativeScrollViewDirectionType.toName(scrollView.let { it?.scrollDirectionValue ?: scrollDirection })
            "android-overscroll" -> scrollView?.androidOverscroll
            "show-scrollbar" -> scrollView?.isScrollableInDirection
            "scroll-top" -> scrollView.let {
                if (it != null) ValueHelper.value2dip(it.scrollY as Number) else scrollTopValue
            }
            "bounces" -> bounces
            "scroll-with-animation" -> scrollWithAnimation
            "refresher-background" -> {
                // Host color first, then the cached field; when both are null, color 0 is
                // formatted.
                val color = (scrollView as? ScrollRefresherHost)?.refreshColor 
                    ?: refresherBackgroundColor
                ValueHelper.colorToString(color ?: 0)
            }
            "android-fast-scroll" -> fastScrollEnabled
            "upper-threshold" -> scrollView?.let {
                ValueHelper.value2dip(it.upperLengthPx)
            } ?: 50f
            "refresher-default-style" -> UniNativeScrollViewRefresherStyleType.toName(refresherDefaultStyle)
            "scroll-into-view" -> scrollIntoViewId
            "refresher-threshold" -> {
                val host = scrollView as? ScrollRefresherHost
                if (host != null) {
                    ValueHelper.value2dip(host.thresholdPx)
                } else {
                    refresherThreshold
                }
            }
            "scroll-left" -> scrollView.let {
                if (it != null) ValueHelper.value2dip(it.scrollX as Number) else scrollLeftValue
            }
            else -> null
        }
    }

    /**
     * After rebuildRefresher this reads from the host instead of the bare container, so the
     * returned view can change once refresh or sticky is turned on.
     */
    override fun getAndroidView(): View? {
        return scrollView?.androidView
    }

    /**
     * Ordinary children inserted through super.insertBefore go into this container, which is the
     * host once wrapping has happened.
     */
    override fun getChildContainer(): ParentNode? {
        return scrollView
    }

    override fun getHostView(): NativeViewElement? {
        return scrollView as NativeViewElement?
    }

    /**
     * Refresher-slot children never enter the child container; they are held as pendingRefresher
     * for updateRefresher to wrap, and a second one replaces a child that is still pending.
     */
    override fun insertBefore(newChild: UniNativeBaseView, before: UniNativeBaseView?) {
        if (newChild.slot == UniNativeSlotType.refresher) {
            pendingRefresher = newChild
            updateRefresher()
            return
        }
        super.insertBefore(newChild, before)
    }

    override fun lowerThreshold(value: Number): UniNativeScrollView {
        scrollView?.setLowerLength(ValueHelper.value2px(value))
        return this
    }

    /**
     * A refresher-slot child is detached from the host if it is the wrapped one, or just forgotten
     * if still pending; updateRefresher then installs a built-in header in its place, and a slot
     * child matching neither goes to super.removeChild.
     */
    override fun removeChild(oldChild: UniNativeBaseView) {
        if (oldChild.slot == UniNativeSlotType.refresher) {
            if (refresherWrapper?.refresher == oldChild) {
                (scrollView as? ScrollRefresherHost)?.removeHeader(refresherWrapper)
                refresherWrapper = null
                updateRefresher()
                return
            }
            if (pendingRefresher == oldChild) {
                pendingRefresher = null
                updateRefresher()
                return
            }
        }
        super.removeChild(oldChild)
    }

    /**
     * Stores the value in caller units, then converts it to pixels for scrollLowerTo, using the
     * current scrollWithAnimation flag.
     */
    override fun scrollTop(value: Number): UniNativeScrollView {
        scrollTopValue = value.toFloat()
        scrollView?.scrollLowerTo(
            ValueHelper.value2px(value),
            scrollWithAnimation,
        )
        return this
    }

    override fun scrollWithAnimation(animated: Boolean): UniNativeScrollView {
        scrollWithAnimation = animated
        return this
    }

    /**
     * Horizontal offset goes through scrollUpperTo, in pixels converted from the caller's units.
     */
    override fun scrollLeft(value: Number): UniNativeScrollView {
        scrollLeftValue = value.toFloat()
        scrollView?.scrollUpperTo(
            ValueHelper.value2px(value),
            scrollWithAnimation,
        )
        return this
    }

    override fun androidFastScroll(fastScroll: Boolean): UniNativeScrollView {
        fastScrollEnabled = fastScroll
        scrollView?.setAndroidFastScrollEnabled(fastScrollEnabled)
        return this
    }

    /**
     * For styles 0 and 1 updateRefresher picks OverscrollRefreshView or ClassicRefreshView from
     * this flag, so changing it swaps the header type.
     */
    override fun androidOverScroll(overScroll: Boolean): UniNativeScrollView {
        scrollView?.androidOverscroll = overScroll
        updateRefresher()
        return this
    }

    /**
     * Not cached in a field; it only takes effect when a container already exists.
     */
    override fun associativeContainer(mode: Int) {
        scrollView?.setScrollAssociativeContainer(mode)
    }

    override fun bounces(enable: Boolean): UniNativeScrollView {
        bounces = enable
        scrollView?.setBounces(bounces)
        return this
    }

    /**
     * A vertical scroller with refresh on is wrapped at once, and rebuildRefresher attaches the
     * listeners to the inner container; otherwise the listeners go straight onto the bare
     * container.
     */
    override fun createNativeView(context: Context) {
        val view: ScrollContainer = UniScrollContainer(context)
        scrollView = view
        // Scrollers in other directions are not wrapped here even with refresherOn set;
        // refresherEnabled and shouldSticky call rebuildRefresher without a direction check.
        if (scrollDirection == 1 && refresherOn) {
            rebuildRefresher(false)
        } else {
            view.setScrollDirection(scrollDirection)
            scrollView?.setScrollEventListener(this)
            scrollView?.setParentNestedScrollListener(this)
        }
        // Runs after the branch, so with refresh on these calls reach the host rather than the
        // bare container.
        scrollView?.setBounces(bounces)
        scrollView?.setAndroidFastScrollEnabled(fastScrollEnabled)
    }

    /**
     * Drops the wrapped refresher reference before the base cleanup runs.
     */
    override fun destroy() {
        refresherWrapper = null
        super.destroy()
    }

    /**
     * Stored because buildScrollEvent, buildScrollMetrics, consumeNestedScroll, scrollToChild and
     * rebuildRefresher all branch on this field.
     */
    override fun direction(direction: Int): UniNativeScrollView {
        scrollDirection = direction
        scrollView?.setScrollDirection(direction)
        return this
    }

    override fun hideScrollbar(hidden: Boolean): UniNativeScrollView {
        scrollView?.setScrollEnabled(!hidden)
        return this
    }

    override fun refresherBackground(value: Int): UniNativeScrollView {
        // 0 clears the cached color, but then setPrimaryColor is skipped, so the refresh layout
        // keeps its previous primary color.
        refresherBackgroundColor = if (value == 0) null else value
        (scrollView as? ScrollRefresherHost)?.let { h ->
            h.refreshColor = refresherBackgroundColor
            refresherBackgroundColor?.let { h.refreshLayout.setPrimaryColor(it) }
        }
        (if (refresherDefaultStyle == 2) refresherWrapper ?: refresherView else refresherView)
            ?.primaryColor = value
        return this
    }

    /**
     * Example: style 5 is stored as 0, which gives the built-in header with a black ring.
     */
    override fun refresherDefaultStyle(style: Int): UniNativeScrollView {
        refresherDefaultStyle =
            if (style == 1 || style == 2) style else 0
        updateRefresher()
        return this
    }

    /**
     * With a container, rebuildRefresher wraps it the first time; once scrollView is a host it
     * does nothing, because it requires a UniScrollContainer. Without a container only the flag is
     * stored.
     */
    override fun refresherEnabled(enabled: Boolean): UniNativeScrollView {
        refresherOn = enabled
        if (scrollView != null) {
            rebuildRefresher(false)

            val host = scrollView as? ScrollRefresherHost
            if (host != null) {
                updateRefresher()
                val layout = host.refreshLayout
                layout.setEnableRefresh(refresherOn)
                // Turning refresh off while a refresh runs ends it, so the spinner does not stay
                // visible with refresh disabled.
                if (!refresherOn && layout.isRefreshing) {
                    layout.finishRefresh()
                }
                host.scrollContainer.setBounces(bounces)
            }
        }
        return this
    }

    override fun refresherMaxDragDistance(value: Number): UniNativeScrollView {
        refresherMaxDragDistance = value.toFloat()
        (scrollView as? ScrollRefresherHost)?.let { host ->
            val px = ValueHelper.value2px(value)
            host.maxDragDistancePx = px
            // RefreshHeaderView 按刷新头高度换算最大下拉比例
            val headerFromLayout = host.refreshLayout.refreshHeader
            if (headerFromLayout is RefreshHeaderView) {
                // Example: a max drag of 180 px with a refresh height of 60 px gives a maxDragRate
                // of 3; a pixel value of zero or less uses 2.5. The refresh height comes from
                // thresholdPx in updateRefresher.
                val rate = if (px > 0f) {
                    px.toFloat() / headerFromLayout.refreshHeight.toFloat()
                } else {
                    2.5f
                }
                host.refreshLayout.maxDragRate = rate
            } else {
                // 其他刷新头直接设置最大下拉距离
                host.refreshLayout.setRefresherMaxDragDistance(px)
            }
        }
        return this
    }

    override fun refresherThreshold(value: Number): UniNativeScrollView {
        // Only the host's pixel threshold changes here; the built-in header's refresh height
        // follows the next time updateRefresher runs, and maxDragRate is not recomputed.
        refresherThreshold = value.toFloat()
        (scrollView as? ScrollRefresherHost)?.thresholdPx = ValueHelper.value2px(value)
        return this
    }

    override fun refresherTriggered(triggered: Boolean): UniNativeScrollView {
        // The request waits in the field when there is no host yet; rebuildRefresher calls
        // applyRefresherTriggered again after wrapping.
        refresherTriggered = triggered
        applyRefresherTriggered()
        return this
    }

    override fun scrollIntoView(value: String): UniNativeScrollView {
        scrollIntoViewId = value
        // Posted with zero delay, so scrollToChild runs later on the UI thread and not inside this
        // attribute call.
        ThreadManager.runOnUIDelayed(Runnable { scrollToChild(this, value) }, 0)
        return this
    }

    override fun shouldSticky(should: Boolean) {
        // Passing should as formChild wraps the container even when refresh is off, since the
        // sticky view lives in the refresh layout; setEnableRefresh(refresherOn) later keeps
        // refreshing disabled in that case.
        rebuildRefresher(should)
        (scrollView as? ScrollRefresherHost)?.let { host ->
            updateRefresher()
            val scrollContainer = host.scrollContainer
            
            // 处理 sticky 逻辑
            if (should) {
                // 仅在纵向（1）或双向（3）滚动时需要吸顶辅助
                if (scrollContainer.scrollDirectionValue == 1 || scrollContainer.scrollDirectionValue == 3) {
                    // Reuses an existing helper and only rebinds it to the current host.
                    if (scrollContainer.stickyHelper == null) {
                        scrollContainer.stickyHelper = StickyHelper(scrollContainer, host)
                    } else {
                        scrollContainer.stickyHelper?.refresher = host
                    }
                } else {
                    scrollContainer.stickyHelper = null
                }
            } else {
                scrollContainer.stickyHelper = null
            }
            
            // 处理 StickyView 的显示/隐藏
            val refreshLayout = host.refreshLayout
            val stickyView = refreshLayout.stickyView
            
            if (should) {
                // 启用 sticky：确保 StickyView 已添加到 RefreshLayout
                if (stickyView == null) {
                    // Created lazily and sized to fill the whole refresh layout.
                    val newStickyView = StickyView(refreshLayout.context)
                    refreshLayout.stickyView = newStickyView
                    val lp = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    refreshLayout.addView(newStickyView, lp)
                }
            } else {
                // 取消 sticky：移除 StickyView（如果存在）
                if (stickyView != null) {
                    refreshLayout.removeView(stickyView)
                    refreshLayout.stickyView = null
                }
            }
            
            // Applied again because the host path works on the inner container directly.
            scrollContainer.setBounces(bounces)
            host.refreshLayout.setEnableRefresh(refresherOn)
        }
    }

    override fun showScrollbar(show: Boolean): UniNativeScrollView {
        scrollView?.setScrollEnabled(show)
        return this
    }

    override fun type(type: Int): UniNativeScrollView {
        // Attaches this node again as the parent nested-scroll listener; the type argument is not
        // read.
        scrollView?.setParentNestedScrollListener(this)
        return this
    }

    override fun upperThreshold(value: Number): UniNativeScrollView {
        scrollView?.setUpperLength(ValueHelper.value2px(value))
        return this
    }

    /**
     * Returns true for each recognized key and false otherwise. The default passed to each
     * converter is what a missing or unconvertible value becomes; for example, an unreadable
     * refresher-enabled turns refresh on.
     */
    override fun handleAttribute(key: String, value: Any?): Boolean {
        when (key) {
            "associative-container" -> {
                associativeContainer(
                    UniNativeScrollViewAssociativeContainerType.from(
                        value,
                    ),
                )
                return true
            }
            "refresher-max-drag-distance" -> {
                refresherMaxDragDistance(ValueHelper.getFloat(value, -1f))
                return true
            }
            "refresher-enabled" -> {
                refresherEnabled(ValueHelper.toBoolean(value, true))
                return true
            }
            "lower-threshold" -> {
                lowerThreshold(ValueHelper.getFloat(value, 50f))
                return true
            }
            "refresher-triggered" -> {
                // Sets the field directly rather than calling refresherTriggered(), with the same
                // effect.
                refresherTriggered = ValueHelper.toBoolean(value)
                applyRefresherTriggered()
                return true
            }
            "direction" -> {
                direction(UniNativeScrollViewDirectionType.from(value))
                return true
            }
            "android-overscroll" -> {
                androidOverScroll(ValueHelper.toBoolean(value, false))
                return true
            }
            "show-scrollbar" -> {
                showScrollbar(ValueHelper.toBoolean(value, true))
                return true
            }
            "scroll-top" -> {
                scrollTop(ValueHelper.getFloat(value))
                return true
            }
            "bounces" -> {
                bounces(ValueHelper.toBoolean(value, true))
                return true
            }
            "scroll-with-animation" -> {
                scrollWithAnimation(ValueHelper.toBoolean(value))
                return true
            }
            "refresher-background" -> {
                refresherBackground(ValueHelper.valueToColor(value))
                return true
            }
            "android-fast-scroll" -> {
                androidFastScroll(ValueHelper.toBoolean(value, false))
                return true
            }
            "upper-threshold" -> {
                upperThreshold(ValueHelper.getFloat(value, 50f))
                return true
            }
            "refresher-default-style" -> {
                refresherDefaultStyle(UniNativeScrollViewRefresherStyleType.from(value))
                return true
            }
            "scroll-into-view" -> {
                scrollIntoView(ValueHelper.value2String(value))
                return true
            }
            "refresher-threshold" -> {
                refresherThreshold(ValueHelper.getFloat(value, 45f))
                return true
            }
            "scroll-left" -> {
                scrollLeft(ValueHelper.getFloat(value))
                return true
            }
            else -> return false
        }
    }

    /**
     * Precondition: scrollView is still a bare UniScrollContainer; after wrapping it is a host, so
     * later calls do nothing. The steps are to detach the container, build the host, copy every
     * cached setting into it, then attach the host's layout to the old parent.
     */
    private fun rebuildRefresher(formChild: Boolean) {
        val content = scrollView
        if ((formChild || this.refresherOn) && content is UniScrollContainer) {
            val scrollContainer = content
            val view = scrollContainer.androidView
            val context = view.context?: return
            val background = view.background
            // The container's background is cleared here and set on the refresh layout further
            // down.
            if (background != null) {
                scrollContainer.background = null
            }
            val parent = view.parent
            val parentView = (if (parent is ViewGroup) parent else null)
            // If the container has no parent yet, nothing is removed, and the host's layout is not
            // added to any parent here.
            parentView?.removeView(view)
            val host = ScrollRefresherHost(context, scrollContainer)
            scrollContainer.setScrollDirection(scrollDirection)
            scrollContainer.setScrollEventListener( this)
            // scrollView still refers to the bare container at this point, so its own overscroll
            // flag is copied.
            scrollContainer.setAndroidOverscroll(scrollView?.androidOverscroll ?: false)
            scrollContainer.setBounces(bounces)
            host.thresholdPx = ValueHelper.value2px(refresherThreshold)
            // 同步设置最大下拉距离
            val px = ValueHelper.value2px(refresherMaxDragDistance)
            host.maxDragDistancePx = px
            val headerFromLayout = host.refreshLayout.refreshHeader
            if (headerFromLayout is RefreshHeaderView) {
                val rate = if (px > 0f) {
                    px.toFloat() / headerFromLayout.refreshHeight.toFloat()
                } else {
                    2.5f
                }
                host.refreshLayout.maxDragRate = rate
            } else {
                // 其他刷新头直接设置最大下拉距离
                host.refreshLayout.setRefresherMaxDragDistance(px)
            }
            host.refreshColor = refresherBackgroundColor
            refresherBackgroundColor?.let { host.refreshLayout.setPrimaryColor(it) }
            scrollContainer.setParentNestedScrollListener(this)
            if (background != null) {
                host.refreshLayout.setBackground(background)
            }
            // Must be assigned before updateRefresher and applyRefresherTriggered, because both
            // return early unless scrollView is a ScrollRefresherHost.
            scrollView = host
            updateRefresher()
            applyRefresherTriggered()
            // addView without an index appends the layout as the last child of the former parent,
            // so its place among siblings can differ from the container's.
            parentView?.addView(host.refreshLayout)
        }
    }

    override fun consumeNestedScroll(child: View, dy: Int, consumed: IntArray): Boolean {
        // Only vertical scrollers take part, and only for a child UniScrollContainer in
        // associative mode 1.
        if (scrollDirection != 1) {
            return false
        }
        if (child is UniScrollContainer && child.scrollAssociativeContainer == 1) {
            val inner = scrollView

            if (inner != null) {
                val scrollerView = inner.scrollerView
                if (scrollerView != null) {
                    val beforeY = scrollerView.scrollY
                    // 特殊处理：刷新状态下（refreshing 或 spinnerOffset > 0）不处理下拉，允许正常刷新逻辑工作
                    val refreshHost = scrollView as? ScrollRefresherHost
                    val refreshLayout = refreshHost?.refreshLayout
                    val isRefreshMoving = refreshLayout != null && (refreshLayout.isRefreshing || refreshLayout.spinnerOffset > 0)

                    // Moving up: the outer scroller scrolls back only once the inner child has
                    // reached its top. Moving down: the outer scroller scrolls first while it
                    // still can.
                    if (dy < 0 && !child.canScrollVertically(-1) && scrollerView.canScrollVertically(-1)) {
                        scrollerView.scrollBy(0, dy)
                        // The real distance moved is reported. Example: dy of 30 with 12 px left
                        // to scroll gives consumed[1] = 12; the caller handles the rest.
                        consumed[1] = scrollerView.scrollY - beforeY
                        return true
                    }
                    if (dy > 0 && scrollerView.canScrollVertically(1)) {
                        // 刷新状态下不消费滚动
                        if (isRefreshMoving) {
                            return false
                        }
                        scrollerView.scrollBy(0, dy)
                        consumed[1] = scrollerView.scrollY - beforeY
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Passes the whole offset to the first mode-1 descendant and reports true; without one,
     * nothing scrolls and false is returned.
     */
    override fun scrollByOffset(dx: Int, dy: Int): Boolean {
        val outer = scrollView
        if (outer != null) {
            val inner = findAssociativeContainer(outer as ParentNode)
            if (inner != null) {
                inner.scrollBy(dx, dy)
                return true
            }
        }

        return false
    }

    /**
     * Does nothing without a request or without a host; the sync runs at once if the layout is
     * laid out, otherwise it is posted so it runs later on the layout's thread.
     */
    private fun applyRefresherTriggered() {
        val triggered = refresherTriggered ?: return

        val host = scrollView as? ScrollRefresherHost
        if (host != null) {
            // The captured value is compared with the field when the runnable runs, so a request
            // replaced in the meantime is ignored.
            val runnable = Runnable { syncRefresherTriggered(this, triggered) }
            if (host.refreshLayout.isLaidOut) {
                runnable.run()
            } else {
                host.refreshLayout.post(runnable)
            }
        }
    }

    private fun updateRefresher() {
        // Keeps exactly one header on the host by removing any other kind before setting the new
        // one, and ends by pushing refresherOn to the layout.
        val host = scrollView as? ScrollRefresherHost ?: return
        val context = host.refreshLayout.context
        if (refresherDefaultStyle == 2) {
            // With a pending slot child, earlier headers are removed and the child is wrapped; if
            // the child has no Android view yet it stays pending, and a built-in RefreshHeaderView
            // is used meanwhile.
            if (pendingRefresher != null) {
                val current = refresherView
                if (current != null) {
                    host.removeHeader(current)
                }
                refresherView = null
                val wrapperCurrent = refresherWrapper
                if (wrapperCurrent != null) {
                    host.removeHeader(wrapperCurrent)
                    refresherWrapper = null
                }
                val view = pendingRefresher!!.getAndroidView()
                if (view != null) {
                    refresherWrapper = RefresherView(view, Objects.requireNonNull(pendingRefresher), this, refresherOn)
                    pendingRefresher = null
                }
            }
            val wrapperHeader = refresherWrapper
            val current = refresherView
            if (wrapperHeader != null) {
                if (current != null) {
                    host.removeHeader(current)
                }
                refresherView = null
                host.setHeader(wrapperHeader)
                refresherBackgroundColor?.let { color ->
                    refresherWrapper?.primaryColor = color
                }
            } else {
                // An existing RefreshHeaderView is reused; any other header is removed and a new
                // one is built with the current threshold as its height.
                val header = current as? RefreshHeaderView
                val finalHeader = header ?: run {
                    if (current != null) {
                        host.removeHeader(current)
                    }
                    refresherView = null
                    RefreshHeaderView(Objects.requireNonNull(context), this, host.thresholdPx.toInt())
                }
                refresherView = finalHeader
                // The refresh height follows thresholdPx on every call, including for a reused
                // header.
                finalHeader.setRefreshHeight(host.thresholdPx.toInt())
                host.setHeader(finalHeader)
                refresherBackgroundColor?.let { color ->
                    finalHeader.primaryColor = color
                }
            }
        } else if (refresherDefaultStyle == 0 || refresherDefaultStyle == 1) {
            val wrapper = refresherWrapper
            if (wrapper != null) {
                host.removeHeader(wrapper)
                refresherWrapper = null
            }
            // Style 0 gives a black ring and style 1 a white one.
            val color = if (refresherDefaultStyle == 0) Color.BLACK else Color.WHITE
            val old = refresherView
            val useOverscroll = scrollView?.androidOverscroll ?: false
            // The current header is reused when its type already matches the overscroll flag;
            // otherwise it is removed and replaced.
            val header: RefreshBaseView = if (useOverscroll) {
                // Overscroll 拉拽刷新风格
                (old as? OverscrollRefreshView) ?: run {
                    if (old != null) {
                        host.removeHeader(old)
                    }
                    refresherView = null
                    OverscrollRefreshView(Objects.requireNonNull(context), this)
                }
            } else {
                // 经典拉拽刷新风格
                (old as? ClassicRefreshView) ?: run {
                    if (old != null) {
                        host.removeHeader(old)
                    }
                    refresherView = null
                    ClassicRefreshView(Objects.requireNonNull(context), this)
                }
            }
            refresherView = header
            if (header is OverscrollRefreshView) {
                header.setRingColor(color)
            } else if (header is ClassicRefreshView) {
                header.setRingColor(color)
            }
            host.setHeader(header)
            refresherBackgroundColor?.let { backgroundColor ->
                header.primaryColor = backgroundColor
            }
        }
        host.refreshLayout.setEnableRefresh(refresherOn)
    }

    override fun buildScrollEvent(
        left: Int,
        top: Int,
        deltaX: Int,
        deltaY: Int,
        type: String
    ): UniScrollEvent {
        // The left and top arguments are overwritten by the container's live offsets whenever a
        // container exists, keeping only the axes of the direction. Example: direction 2 with
        // scrollX 300 px gives scrollTop 0 and scrollLeft value2dip(300).
        val container = scrollView
        var currentLeft = left
        var currentTop = top
        var scrollHeight: Int = 0
        var scrollWidth = 0

        if (container != null) {
            if (scrollDirection == 2) {
                currentTop = 0
                currentLeft = container.scrollX
            } else if (scrollDirection == 3) {
                currentTop = container.scrollY
                currentLeft = container.scrollX
            } else {
                currentTop = container.scrollY
                currentLeft = 0
            }
                            scrollHeight = container.scrollHeight
                scrollWidth = container.scrollWidth
        }

        val detail = UniScrollEventDetail()
        detail.scrollTop = ValueHelper.value2dip(currentTop)
        detail.scrollLeft = ValueHelper.value2dip(currentLeft)
        detail.scrollHeight = ValueHelper.value2dip(scrollHeight)
        detail.scrollWidth = ValueHelper.value2dip(scrollWidth)
        detail.deltaY = ValueHelper.value2dip(deltaY)
        detail.deltaX = ValueHelper.value2dip(deltaX)
        return UniScrollEvent(type, detail)
    }

    override fun buildScrollMetrics(
        left: Int,
        top: Int,
        deltaX: Int,
        deltaY: Int
    ): ScrollSnapshot {
        // Same axis selection as buildScrollEvent; the snapshot takes top, left, height, width,
        // deltaY and deltaX in that order, all converted with value2dip.
        val container = scrollView
        var currentLeft = left
        var currentTop = top
        var scrollHeight = 0
        var scrollWidth = 0

        if (container != null) {
            if (scrollDirection == 2) {
                currentTop = 0
                currentLeft = container.scrollX
            } else if (scrollDirection == 3) {
                currentTop = container.scrollY
                currentLeft = container.scrollX
            } else {
                currentTop = container.scrollY
                currentLeft = 0
            }
            scrollHeight = container.scrollHeight
            scrollWidth = container.scrollWidth
        }
        return ScrollSnapshot(
            ValueHelper.value2dip(currentTop),
            ValueHelper.value2dip(currentLeft),
            ValueHelper.value2dip(scrollHeight),
            ValueHelper.value2dip(scrollWidth),
            ValueHelper.value2dip(deltaY),
            ValueHelper.value2dip(deltaX),
        )
    }
    companion object {
    
        /**
         * Depth-first search in tree order that does not test the root itself; a mode-1
         * UniScrollContainer is returned at once, otherwise its subtree is searched, and null or
         * empty children give null.
         */
        private fun findAssociativeContainer(root: ParentNode): UniScrollContainer? {
            val children = root.children
            if (children.isNullOrEmpty()) {
                return null
            }
            for (node in children) {
                if (node is UniScrollContainer && node.scrollAssociativeContainer == 1) {
                    return node
                }
                if (node is ParentNode) {
                val nested: UniScrollContainer? = findAssociativeContainer(node)
                    if (nested != null) {
                        return nested
                    }
                }
            }
            return null
        }

        private fun syncRefresherTriggered(node: UniNativeScrollViewImpl, triggered: Boolean) {
            // A request that is out of date is ignored. Otherwise refresh starts only if enabled
            // and not already running, and finishes only if running; any other state is left
            // alone.
            if (node.refresherTriggered != triggered) {
                return
            }
            val host = node.scrollView as? ScrollRefresherHost ?: return
            val layout = host.refreshLayout
            val enabled = layout.isEnableRefresh
            val refreshing = layout.isRefreshing
            if (triggered && enabled && !refreshing) {
                layout.startRefreshing()
            } else if (!triggered && refreshing) {
                layout.finishRefresh()
            }
        }

        /**
         * Returns quietly if the element is not a UniScrollViewElementImpl, the id is not found,
         * or the node has no host view. It first tries a matrix mapping into the scroller's
         * content view, then falls back to adding up layout positions, and scrolls along the axes
         * of the direction.
         */
        @JvmStatic
        fun scrollToChild(
            scrollViewNode: UniNativeScrollViewImpl,
            scrollIntoViewId: String
        ) {
            // 通过子元素 id 查找目标节点
            val rawNode = (scrollViewNode.getElement() as? UniScrollViewElementImpl)?.getChildElementById(scrollIntoViewId)
            val target = rawNode?.getNativeView()?.hostView
            if (target == null) return

            val view = target.androidView

            // 使用 Matrix 计算目标 View 相对滚动内容的偏移量
            var offsetPair: Pair<Float, Float>? = null
            if (view != null) {
                val innerContainer = scrollViewNode.scrollView?.scrollerView
                val innerContent = innerContainer?.getChildAt(0) as? ViewGroup
                
                if (innerContent != null) {
                    var curr: View? = view
                    // Walks up the parents to check that the content view is the target or one of
                    // its ancestors; if not, the fallback path is used.
                    while (curr != null) {
                        if (curr === innerContent) {
                            // 在目标 View 上重置并计算坐标映射
                            view.getDrawingRect(scrollViewNode.drawingRect)
                            scrollViewNode.mappedRect.set(scrollViewNode.drawingRect)
                            
                            // 重置矩阵并计算从 target 到 innerContent 的坐标映射
                            scrollViewNode.viewMatrix.reset()
                            val success = ViewMatrixUtils.computeDescendantMatrix(view, innerContent, scrollViewNode.viewMatrix)
                            
                            // When the mapping fails, offsetPair stays null and the layout-sum
                            // path below gives the offset instead.
                            if (success) {
                                // 使用矩阵将整个 rect 映射到 innerContent 的坐标系，得到正确的偏移量
                                scrollViewNode.viewMatrix.mapRect(scrollViewNode.mappedRect)
                                // The mapped left and top are the target's position inside the
                                // scroll content, used directly as scroll destinations.
                                offsetPair = Pair(scrollViewNode.mappedRect.left, scrollViewNode.mappedRect.top)
                            }
                            break
                        }
                        curr = curr.parent as? View
                    }
                }
            }

            if (offsetPair == null) {
                // 沿节点树向上累加布局偏移，直到滚动容器为止
                val stopViews = mutableSetOf<Any>()
                val sv = scrollViewNode.scrollView
                if (sv != null) {
                    stopViews.add(sv)
                }

                val nativeInner = scrollViewNode.scrollView?.scrollerView as? NativeViewElement
                if (nativeInner != null) {
                    stopViews.add(nativeInner)
                }

                var accLeft = 0
                var accTop = 0
                var p: NativeViewElement? = target
                while (p != null && !stopViews.contains(p)) {
                    val layoutSize = p.layoutSize
                    if (layoutSize != null) {
                        accLeft += layoutSize.x
                        accTop += layoutSize.y
                    }
                    p = p.parentView
                }
                offsetPair = Pair(accLeft.toFloat(), accTop.toFloat())
            }

            // Direction 2 scrolls by left only, 3 by both and any other value by top only; the
            // offsets are handed on as they are, with no unit conversion.
            val left = offsetPair?.first ?: 0f
            val top = offsetPair?.second ?: 0f
            when (scrollViewNode.scrollDirection) {
                2 -> {
                    scrollViewNode.scrollView?.scrollUpperTo(
                        left,
                        scrollViewNode.scrollWithAnimation,
                    )
                }
                3 -> {
                    scrollViewNode.scrollView?.scrollUpperTo(
                        left,
                        scrollViewNode.scrollWithAnimation,
                    )
                    scrollViewNode.scrollView?.scrollLowerTo(
                        top,
                        scrollViewNode.scrollWithAnimation,
                    )
                }
                else -> {
                    scrollViewNode.scrollView?.scrollLowerTo(
                        top,
                        scrollViewNode.scrollWithAnimation,
                    )
                }
            }
        }
    }
}

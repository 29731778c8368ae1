/*
 * Hosts both plain Android child views (views that are not NativeViewElement) and logical child
 * elements in one ViewGroup, lays the plain views out inside the inset content rectangle, and
 * paints both kinds together in one merged z-order. The logical list arrives through insertChild
 * and removeChild. Position and size arrive through setLayoutSize, which lays out this view and,
 * when the size changed, its children. onBoundsChanged shifts descendants when the insets move.
 * Structural and z-index changes only set drawOrderDirty and invalidate; drawOrdered rebuilds the
 * sorted entries lazily on the next draw. onViewAdded and onViewRemoved keep nativeChildCount
 * current so layout work is skipped while no plain child views exist.
 */
package io.dcloud.uniappxv.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ChildDrawingOrder
import io.dcloud.uniappxv.LayoutSize
import io.dcloud.uniappxv.LogicalDrawOwner
import io.dcloud.uniappxv.MixedChildDrawEntry
import io.dcloud.uniappxv.NativeViewElement
import io.dcloud.uniappxv.NodeContainer
import io.dcloud.uniappxv.OverflowView
import io.dcloud.uniappxv.PaddedView
import io.dcloud.uniappxv.ParentLayoutView
import io.dcloud.uniappxv.ParentNode
import io.dcloud.uniappxv.PositionLayoutParams
import io.dcloud.uniappxv.PrimaryKeyComparator
import io.dcloud.uniappxv.ScrollHost
import io.dcloud.uniappxv.SecondaryKeyComparator
import io.dcloud.uniappxv.TransformSpec
import io.dcloud.uniappxv.TransformableView
import io.dcloud.uniappxv.UniNativeMarker
import io.dcloud.uniappxv.Updatable
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Android 子节点 View 容器 - 继承 ViewGroup.
 *
 * 子元素的坐标偏移 (renderInsetLeft/Top) 同时作为子 View 的布局偏移,
 * 逻辑子元素在 dispatchDraw 中绘制。
 */
open class ChildViewContainer(context: Context) : ViewGroup(context),
                                                  ParentNode, OverflowView, UniNativeMarker, TransformableView, PaddedView, ParentLayoutView, ScrollHost, Updatable{

    // ===== 逻辑层接收的字段 =====

    private var children: ArrayList<NativeViewElement>? = null
    // children 的只读视图, 由 getChildren 返回
    private var childrenView: List<NativeViewElement>? = null

    //平铺子元素标记 是否为平铺子元素
    open var logicalFlatten: Boolean = false
    /**
     * Unshifted layout snapshot used by the flatten fallback in onViewAdded; the child's raw x/y
     * and the parent's x/y are the inputs to the offset it recomputes.
     */
    open var rawFlatLayout: LayoutSize? = null
    /**
     * Int.MIN_VALUE means no fallback applied yet; onViewAdded stores the parent x/y used, so a
     * re-add under an unchanged parent skips the recomputation.
     */
    open var appliedFlatFallbackParentLeft: Int = Int.MIN_VALUE
    open var appliedFlatFallbackParentTop: Int = Int.MIN_VALUE

    // ===== 渲染属性 =====
    private var zIndexValue: Int = 0
    /**
     * Read by getChildDrawingOrder's callers only through the interface; the merged sort in
     * drawOrdered uses each element's own zIndex, not this container's.
     */
    override fun getZIndex(): Int = zIndexValue
    override fun setZIndex(zIndex: Int) { zIndexValue = zIndex }

    /**
     * 逻辑渲染子节点数。
     */
    override fun getRenderNodeCount(): Int = renderNodeCountValue
    /**
     * Routes through the backing setter so negative counts become 0 and any change marks the draw
     * order dirty.
     */
    override fun setRenderNodeCount(count: Int) { renderNodeCountValue = count }
    private var renderNodeCountValue: Int = 0
        set(value) {
            // Compares before clamping, so setting -3 twice still counts as a change the second
            // time only if the stored 0 differs from -3, which it always does.
            if (field == value) return
            field = value.coerceAtLeast(0)
            drawOrderDirty = true
            invalidate()
        }

    // ===== 视图裁切相关属性 =====
    override var overflow: Int = Int.MIN_VALUE
        set(value) {
            // Normalises input to three states: Int.MIN_VALUE stays "unset", 0 stays 0 and any
            // other value becomes 1; for example 5 and -2 both store 1, so setting 5 after -2 is a
            // no-op and onOverflowChanged is not called.
            val v = if (value == Int.MIN_VALUE) Int.MIN_VALUE else if (value != 0) 1 else 0
            if (field == v) return
            field = v
            onOverflowChanged(v)
        }

    // ===== 绘制缓存 =====

    private var drawOrderDirty = true
    /**
     * Merged list of logical and Android-view draw entries, reused across rebuilds and cleared
     * rather than reallocated.
     */
    private var sortedChildren: ArrayList<MixedChildDrawEntry>? = null
    /**
     * Identity maps from drawOrdered's merge pass: the logical index and zIndex of each directly
     * held real native element's view, the logical index of every kept element, and the logical
     * owner that claims a nested Android view. Identity keys keep equals overrides from merging
     * distinct views.
     */
    private var nativeIndexMap: IdentityHashMap<View, Int>? = null
    private var nativeZIndexMap: IdentityHashMap<View, Int>? = null
    private var childIndexMap: IdentityHashMap<NativeViewElement, Int>? = null
    private var overflowOrderMap: IdentityHashMap<Any, LogicalDrawOwner>? = null

    override var hasLocalOverflowClipRef: Boolean = false

    /**
     * Removal only touches the logical list; the matching Android view, if any, is removed through
     * ViewGroup and reported to onViewRemoved.
     */
    final override fun removeChild(child: NativeViewElement) : Boolean {
        val removed = children?.remove(child) == true
        if (removed) {
            drawOrderDirty = true
            invalidate()
        }
        return removed
    }

    // ===== 动态排序 (zIndex 变化时替代重建) =====
    private var drawingOrderManager: ChildDrawingOrder? = null

    open fun getDrawingOrderManager(): ChildDrawingOrder? {
        return drawingOrderManager
    }

    /**
     * When a ChildDrawingOrder exists and custom ordering is on, its childIndices array maps draw
     * slot i to a child index, rebuilt first if flagged dirty; an index outside the array falls
     * back to i, the natural order.
     */
    final override fun getChildDrawingOrder(childCount: Int, i: Int): Int {
        /* 动态排序路径: drawingOrderManager.childIndices 返回排序后的 View 索引 */
        val m = drawingOrderManager
        if (m != null && isChildrenDrawingOrderEnabled) {
            if (m.dirty) {
                m.reorderChildren()
            }
            val indices = m.childIndices
            return if (i in indices.indices) indices[i]
                else i
        }
        return super.getChildDrawingOrder(childCount, i)
    }

    /**
     * Keeps per-view z values in the manager's indexMap: a zero value removes the entry, and the
     * map's size decides whether custom drawing order is enabled. The manager is created on first
     * use.
     */
    fun setViewZIndex(view: View?, zIndex: Int) {
        if (drawingOrderManager == null) {
            drawingOrderManager = ChildDrawingOrder(this, this)
        }
        var oldZIndex = 0
        if (view != null) {
            // The old value is captured before the map is edited so the later check can tell
            // whether the merged draw cache also needs rebuilding.
            oldZIndex = drawingOrderManager?.indexMap?.value?.get(view) ?: 0
        }
        val manager = drawingOrderManager
        if (manager == null || view == null) return
        val map = manager.indexMap.value
        val oldValue = map[view] ?: 0
        if (zIndex == oldValue) return

        // Storing only non-zero values keeps map.size equal to the number of views with a custom
        // z, which updateDrawingOrderEnabled turns into enable or disable.
        if (zIndex != 0) map[view] = zIndex else map.remove(view)
        manager.listener.updateDrawingOrderEnabled(map.size)
        manager.dirty = true
        manager.container.invalidate()
        if (view != null && oldZIndex != zIndex) {
            drawOrderDirty = true
            invalidate()
        }
    }

    // ===== 生命周期 =====

    override fun destroy() {
        // Resets every cache and sentinel to its constructor value so a destroyed container can be
        // reused; the -1 and Int.MIN_VALUE markers force the next measure and layout to run in
        // full.
        setParentView(null)
        setRealParentView(null)
        children?.clear()
        // Dropping the read-only view makes insertChild allocate a fresh list on reuse, so the
        // cleared list is no longer shared with earlier callers of getChildren.
        childrenView = null
        sortedChildren = null
        nativeIndexMap = null
        nativeZIndexMap = null
        childIndexMap = null
        overflowOrderMap = null
        drawOrderDirty = true
        needsMeasure = true
        lastMeasuredWidth = -1
        lastMeasuredHeight = -1
        layoutDirty = true
        lastContentWidth = -1
        lastContentHeight = -1
        lastInsetLeft = Int.MIN_VALUE
        lastInsetTop = Int.MIN_VALUE
        rawFlatLayout = null
        logicalFlatten = false
        appliedFlatFallbackParentLeft = Int.MIN_VALUE
        appliedFlatFallbackParentTop = Int.MIN_VALUE
        transformSpecValue = null
    }

    private var parentView : ParentNode? = null
    private var realParentView : ViewGroup? = null

    override fun getParentView(): ParentNode? {
        return parentView
    }
    override fun setParentView(value : ParentNode?) {
        parentView = value
    }

    // ===== dispatchDraw: 裁切 + zIndex 排序 =====

    override fun dispatchDraw(canvas: Canvas) {
        // The overflow clip is prepared and saved before any child painting; the finally block
        // restores it even if a child's draw throws, and -1 means no save was made.
        super<OverflowView>.prepareOverflowDraw()
        val saved = super<OverflowView>.clipOverflow(canvas)
        try {
            // With logical render nodes present, drawOrdered paints both kinds interleaved by z;
            // with none, ViewGroup's own dispatch paints the Android children, still honouring
            // getChildDrawingOrder.
            if (renderNodeCount > 0) {
                this.drawOrdered(canvas)
            } else {
                super.dispatchDraw(canvas)
            }
        } finally {
            if (saved != -1) {
                canvas.restoreToCount(saved)
            }
        }
    }

    // ===== skewMatrix: View 层 canvas.concat =====
    // draw(Canvas) 在 super.draw 前应用 skewMatrix

    override var skewMatrix: Matrix? = null

    /**
     * The skew is concatenated before super.draw, so it applies to this view's background, content
     * and all children; the canvas state is not saved here, so the caller's save around draw
     * bounds it.
     */
    final override fun draw(canvas: Canvas) {
        skewMatrix?.let { canvas.concat(it) }
        super.draw(canvas)
    }

    // ===== 布局/测量/属性更新 - 子元素偏移同时作为子 View 的布局偏移 =====

    private var layoutDirty = true
    /**
     * Snapshots from the last layoutChildren pass; the -1 and Int.MIN_VALUE starting values can
     * never equal a real content size (clamped to 0 or more) or a normal inset, so the first pass
     * always runs.
     */
    private var lastContentWidth = -1
    private var lastContentHeight = -1
    private var lastInsetLeft = Int.MIN_VALUE
    private var lastInsetTop = Int.MIN_VALUE

    /**
     * Gate for cacheSize: cleared once a positive size is recorded and set again when
     * setLayoutSize sees a new width or height.
     */
    private var needsMeasure = true
    private var lastMeasuredWidth = -1
    private var lastMeasuredHeight = -1

    /**
     * Offset at which children are placed relative to this view; subclasses may override it, while
     * drawOrdered and measureChildLayout here read renderInsetLeft/Top directly.
     */
    open val childRenderOffsetLeft: Int
        get() = renderInsetLeft


    open val childRenderOffsetTop: Int
        get() = renderInsetTop

    /**
     * Prefers the logical snapshot width over the measured width, then removes both horizontal
     * insets; for example width 100 with insets 10 and 20 gives 70, and a width of 20 with the
     * same insets clamps to 0.
     */
    private val resolvedContentWidth: Int
        get() {
            val layoutSize = layoutSize
            val baseWidth = layoutSize?.width ?: measuredWidth
            return (baseWidth - renderInsetLeft - renderInsetRight).coerceAtLeast(0)
        }

    private val resolvedContentHeight: Int
        get() {
            val layoutSize = layoutSize
            val baseHeight = layoutSize?.height ?: measuredHeight
            return (baseHeight - renderInsetTop - renderInsetBottom).coerceAtLeast(0)
        }

    // ===== 渲染偏移 =====

    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0

    override val renderInsetLeft: Int
        get() = insetLeft
    override val renderInsetTop: Int
        get() = insetTop
    override val renderInsetRight: Int
        get() = insetRight
    override val renderInsetBottom: Int
        get() = insetBottom

    /**
     * Insets are stored here rather than as ViewGroup padding; a change shifts every descendant's
     * native views by the move of the left/top inset and then re-lays out and redraws.
     */
    final override fun onBoundsChanged(left: Int, top: Int, right: Int, bottom: Int) {
        val changed =
            renderInsetLeft != left ||
                renderInsetTop != top ||
                renderInsetRight != right ||
                renderInsetBottom != bottom
        if (!changed) return

        // 容器 padding 改变 → 内部子节点内容矩形需要整体平移
        val deltaX = left - renderInsetLeft
        val deltaY = top - renderInsetTop
        insetLeft = left
        insetTop = top
        insetRight = right
        insetBottom = bottom
        layoutDirty = true
        if (deltaX != 0 || deltaY != 0) {
            val containerView = androidView
            val childList = getChildren()
            if (childList != null) {
                for (child in childList) {
                    NodeContainer.offsetNativeViews(child, containerView, deltaX, deltaY)
                }
            }
        }
        // layoutDirty was set above, so layoutChildren re-measures even if the content size and
        // left/top inset ended up unchanged.
        if (nativeChildCount > 0 && hasValidSize()) {
            layoutChildren()
        }
        // padding/inset 变化不向上回溯, 但本容器 dispatchDraw 的 renderInsetLeft/Top 已变化
        if (renderNodeCount > 0) {
            invalidate()
        }
    }

    final override fun notifyChanged() {
        // Forces a full pass because layoutChildren otherwise returns early when sizes and insets
        // look unchanged.
        layoutDirty = true
        layoutChildren()
        invalidate()
    }

    // ===== hasValidSize =====

    fun hasValidSize(): Boolean {
        // Both dimensions must be positive; a zero-width snapshot blocks child layout even when
        // the height is set.
        val w = layoutSize?.width ?: measuredWidth
        val h = layoutSize?.height ?: measuredHeight
        return w > 0 && h > 0
    }

    // ===== 子元素排列 =====

    /**
     * android 原生子 View 数量。
     */
    private var nativeChildCount = 0


    override fun getLayoutSize(): LayoutSize? = layoutSizeValue
    override fun setLayoutSize(size: LayoutSize?) { layoutSizeValue = size }
    private var layoutSizeValue: LayoutSize? = null
        set(value) {
            // The setter requires a non-null snapshot, since it reads every field of it below.
            value!!

            // A first snapshot (field still null) counts as a dimension change, so the first call
            // always measures and lays out the children.
            val dimensionChanged = field?.let { e ->
                value.height != e.height ||
                        value.width != e.width
            } ?: true
            field = value

            if(dimensionChanged){
                // 逻辑快照尺寸变化 → 需要重新布局子 View
                    needsMeasure = true
                    layoutDirty = true
                // With spec 0 (UNSPECIFIED) resolveSizeAndState returns the requested size
                // unchanged, so the measured size matches the snapshot without waiting for a
                // measure pass.
                setMeasuredDimension(
                    View.resolveSizeAndState(value.width, 0, 0),
                    View.resolveSizeAndState(value.height, 0, 0)
                )
            }
            // 始终 layout 自身位置
            val l = value.x
            val t = value.y
            // Layout runs on every snapshot, even one with only a new x/y, so a moved container is
            // repositioned without re-laying out its children.
            layout(l, t, l + value.width, t + value.height)
            cacheSize()
            // 尺寸变化后触发子 View 重新布局
            if (dimensionChanged) {
                layoutChildren()
            }
        }

    /** 记录容器尺寸 */
    fun cacheSize() {
        // Falls back to the real view size when no snapshot exists; the early returns make
        // repeated calls with the same positive size cheap.
        val w = layoutSize?.width ?: width
        val h = layoutSize?.height ?: height
        if (w <= 0 || h <= 0) return
        if (!needsMeasure && lastMeasuredWidth == w && lastMeasuredHeight == h) return

        needsMeasure = false
        lastMeasuredWidth = w
        lastMeasuredHeight = h

        for (i in 0 until childCount) {
            getChildAt(i)
        }
    }

    /** 尺寸/内容矩形/padding 变化时重新布局子 View */
    fun layoutChildren() {
        // Runs only when there are plain child views, the container has a positive size, and
        // something relevant changed since the last pass: the dirty flag, the content size or the
        // left/top inset.
        if (nativeChildCount <= 0 || !hasValidSize()) return

        val contentWidth = resolvedContentWidth
        val contentHeight = resolvedContentHeight
        val contentSizeChanged = lastContentWidth != contentWidth || lastContentHeight != contentHeight
        val insetChanged = lastInsetLeft != renderInsetLeft || lastInsetTop != renderInsetTop
        if (!layoutDirty && !contentSizeChanged && !insetChanged) return

        layoutDirty = false
        lastContentWidth = contentWidth
        lastContentHeight = contentHeight
        lastInsetLeft = renderInsetLeft
        lastInsetTop = renderInsetTop

        // Every plain child is measured at exactly the content size; its position then comes from
        // measureChildLayout.
        val childWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
        val childHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
        if (nativeChildCount > 0) {
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (!isNativeChild(child)) continue
                measureChildLayout(child, childWidthSpec, childHeightSpec)
            }
        }
    }

    // ===== 绘制排序缓存 =====

    /** 按 zIndex 排序后绘制逻辑子元素与子 View */
    fun drawOrdered(canvas: Canvas) {
        // 重建排序缓存 (仅 dirty 时)
        if (drawOrderDirty) {
            // Rebuild happens only when the cache is dirty; when it is clean the sorted list from
            // the previous frame is reused as is.
            val files = getChildren() ?: emptyList()
            val sortedChildren = sortedChildren ?: ArrayList<MixedChildDrawEntry>().also { sortedChildren = it }

            sortedChildren.clear()

            // Without Android children only logical entries are built, skipping fixed elements and
            // real native elements, whose views would be drawn through ViewGroup children anyway.
            if(childCount == 0){
                //快速路径: 没有 Android 子 View
                files.forEachIndexed { index, it ->
                    if (!it.isRealNativeView() && !it.isFixed()) {
                        val zIndexFinal = it.zIndex
                        sortedChildren.add(MixedChildDrawEntry(zIndexFinal, index, 0, -1, null, it))
                    }
                }
                //快速路径排列快速判断
                val fastPathHasZ = files.any { it.zIndex != 0 }
                if(fastPathHasZ && sortedChildren.size > 1){
                    val primaryKeyComparator = PrimaryKeyComparator()
                    val secondaryKeyComparator = SecondaryKeyComparator(primaryKeyComparator)
                    sortedChildren.sortWith(secondaryKeyComparator)
                }
            } else {
                // 合并排序: 原生子 View + 非 fixed 逻辑子元素
                nativeIndexMap = nativeIndexMap ?: IdentityHashMap()
                nativeZIndexMap = nativeZIndexMap ?: IdentityHashMap()
                childIndexMap = childIndexMap ?: IdentityHashMap()
                overflowOrderMap = overflowOrderMap ?: IdentityHashMap()

                nativeIndexMap!!.clear()
                nativeZIndexMap!!.clear()
                childIndexMap!!.clear()
                overflowOrderMap!!.clear()
                // Fixed logical elements are left out entirely; fixed real native elements still
                // go into the maps so their views get an index and zIndex.
                files.forEachIndexed { index, it ->
                    if (it.isFixed() && !it.isRealNativeView()) {
                        return@forEachIndexed
                    }

                    childIndexMap!![it] = index
                    if (it.isRealNativeView()) {
                        it.androidView?.let { androidView ->
                            nativeIndexMap!![androidView] = index
                            nativeZIndexMap!![androidView] = it.zIndex
                        }
                    } else {
                        val zIndexFinal = it.zIndex
                        // 逻辑子元素下的原生 View 归属到该逻辑子元素的排序位置
                        this.assignZOrder(it, LogicalDrawOwner(it.zIndex, index), this.overflowOrderMap!!)
                        sortedChildren.add(MixedChildDrawEntry(zIndexFinal, index, 0, -1, null, it))
                    }
                }

                // 原生子按真实树顺序加入合并列表
                val count = childCount

                // Each Android child gets its z from the first source present: the owning logical
                // element, its own zIndex if it is a NativeViewElement, the recorded native
                // zIndex, the drawing-order manager's map, then 0.
                for (i in 0 until count) {
                    val child = getChildAt(i)
                    val logicalOwner = this.overflowOrderMap!![child]
                    val realZIndex = logicalOwner?.zIndex
                        ?:(child as? NativeViewElement)?.zIndex
                        ?: nativeZIndexMap!![child]
                        ?: drawingOrderManager?.indexMap?.value?.get(child)
                        ?:0
                    // Views with no logical position sort after all logical entries by tree index;
                    // for example with 4 logical children the view at tree index 2 gets order 6.
                    val logicalOrder = logicalOwner?.logicalIndex
                        ?: nativeIndexMap!![child] ?: (files.size + i)
                    // The third argument is 1 for a view claimed by a logical owner, letting the
                    // comparators separate it from the owner's own entry, which was added with 0.
                    sortedChildren.add(MixedChildDrawEntry(realZIndex, logicalOrder, if (logicalOwner != null) 1 else 0, i, child, null))
                }


                // 全局排序
                if ( sortedChildren.size > 1) {
                    val primaryKeyComparator = PrimaryKeyComparator()
                    val secondaryKeyComparator = SecondaryKeyComparator(primaryKeyComparator)
                    sortedChildren.sortWith(secondaryKeyComparator)
                }
            }
            drawOrderDirty = false
        }

        // 按排序顺序绘制 — 逻辑子元素平移到自身几何位置
        val t = drawingTime
        val sortedChildren = sortedChildren ?: return
        // Each logical entry is drawn on a saved canvas translated to its snapshot position plus
        // this container's left/top inset; entries without a snapshot are not drawn, and Android
        // views go through drawChild with the frame's drawing time.
        sortedChildren.forEach { it ->
            val logical = it.virtualView
            if(logical != null){
                if (logical.isFixed())   return@forEach
                val cGeom = logical.layoutSize ?: return@forEach
                //渲染的裁切距离叠加
                val cLeft = renderInsetLeft + cGeom.x
                val cTop = renderInsetTop + cGeom.y
                val sc = canvas.save()
                canvas.translate(cLeft.toFloat(), cTop.toFloat())
                try {
                    logical.draw(canvas)
                } finally {
                    canvas.restoreToCount(sc)
                }
                return@forEach
            }

            val androidView = it.androidView
            if(androidView != null){
                drawChild(canvas, androidView, t)
            }
        }
    }

    /** 将逻辑子元素(含其后代)中属于本容器的原生 View 记录到同一排序位置 */
    fun assignZOrder(element: NativeViewElement, owner: LogicalDrawOwner, orderMap: IdentityHashMap<Any, LogicalDrawOwner>) {
        // Fixed elements and everything below them are left without an owner, so their views keep
        // their own ordering.
        if (element.isFixed()) return
        if (element.isRealNativeView()) {
            val androidView = element.androidView
            // Only views attached directly to this container are recorded, because the merge loop
            // only looks up this container's own children.
            if (androidView != null && androidView.parent == this) {
                orderMap[androidView] = owner
            }
        } else if (element is ParentNode) {
            val childList = element.getChildren()
            if (childList != null) {
                for (child in childList) {
                    assignZOrder(child, owner, orderMap)
                }
            }
        }
    }

    /**自动开启视图排序*/
    fun updateDrawingOrderEnabled(count: Int) {
        // Custom drawing order is enabled only while at least one view has a non-zero z in the
        // manager's map.
        setChildrenDrawingOrderEnabled(count > 0)
    }

    /** 测量并布局真实 Android 子 View。逻辑子元素在绘制阶段由 ViewGroup 平移承载。 */
    fun measureChildLayout(child: View, widthSpec: Int, heightSpec: Int) {
        // Logical children are not Android layouts here; they are positioned when drawn.
        if(!isNativeChild(child)){
            return
        }
        measureChild(child, widthSpec, heightSpec)
        val lp = child.layoutParams
        val left: Int
        val top: Int
        if (lp is PositionLayoutParams) {
            // Fixed children are placed from this view's origin, others from the inset; for
            // example inset 10 and offsetX 5 gives left 15, or 5 when fixed. Children without
            // PositionLayoutParams sit at the inset corner.
            val baseL = if (lp.fixed) 0 else renderInsetLeft
            left = baseL + lp.offsetX
        } else {
            left = renderInsetLeft
        }
        val lpTop = child.layoutParams
        if (lpTop is PositionLayoutParams) {
            val baseT = if (lpTop.fixed) 0 else renderInsetTop
            top = baseT + lpTop.offsetY
        } else {
            top = renderInsetTop
        }
        val right = left + child.measuredWidth
        val bottom = top + child.measuredHeight
        // layout is only called when the bounds differ, avoiding a relayout request for children
        // already in place.
        if (child.left != left || child.top != top || child.right != right || child.bottom != bottom) {
            child.layout(left, top, right, bottom)
        }
    }

    // ===== 重写 =====

    final override fun onAttachedToWindow() {
        super<ViewGroup>.onAttachedToWindow()
        super<ParentNode>.onViewAttached()
    }

    final override fun onDetachedFromWindow() {
        super<ViewGroup>.onDetachedFromWindow()
        super<ParentNode>.onViewDetached()
    }

    final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Layout is driven by layoutChildren's own change checks rather than the changed flag, so
        // an unchanged pass costs only the comparisons.
        if(nativeChildCount > 0) {
            layoutChildren()
        }
        cacheSize()
    }

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are measured at the content size so their measured sizes exist even before
        // layoutChildren runs; the outer check already makes the inner one always true.
        if(0 < nativeChildCount){
            val contentWidth = resolvedContentWidth
            val contentHeight = resolvedContentHeight
            val childWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY)
            val childHeightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
            if (nativeChildCount > 0) {
                for (i in 0 until childCount) {
                    val child = getChildAt(i)
                    if (!isNativeChild(child)) continue
                    measureChild(child, childWidthSpec, childHeightSpec)
                }
            }

        }

        val size = layoutSize
        if(size != null){
            // A snapshot size wins over the parent's request, but resolveSizeAndState still
            // applies the spec's limits; for example a 300 wide snapshot under AT_MOST 200
            // measures 200 with the too-small state bit.
            setMeasuredDimension(View.resolveSizeAndState(size.width,widthMeasureSpec,0),View.resolveSizeAndState(size.height,heightMeasureSpec,0))
        }else {
            super.onMeasure(widthMeasureSpec,heightMeasureSpec)
        }
    }

    final override fun onViewAdded(child: View?) {
        // The classification is taken before super.onViewAdded runs so the count and dirty flags
        // are set before any callbacks that reach layout.
        val addedChildIsNative = isNativeChild(child)
        drawingOrderManager?.let {
            if(isChildrenDrawingOrderEnabled){
                it.dirty = true
            }
        }
        if(addedChildIsNative){
            nativeChildCount++
            layoutDirty = true
        }
        super.onViewAdded(child)
        drawOrderDirty = true
        invalidate()
        // A newly added plain view is measured and placed at once if this container already has a
        // size, so it does not wait for the next layout pass to appear.
        if (addedChildIsNative && child != null && hasValidSize()) {
            if(isNativeChild(child) && hasValidSize()) {
                val cWidth = resolvedContentWidth
                val cHeight = resolvedContentHeight
                measureChildLayout(
                    child,
                    MeasureSpec.makeMeasureSpec(cWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cHeight, MeasureSpec.EXACTLY)
                )

            }
        }
        cacheSize()
        // 平铺子元素: 补算偏移 fallback
        if (logicalFlatten) {
            val nativeEl = child as? NativeViewElement
            if (nativeEl != null && nativeEl is Updatable) {
                val container = nativeEl as ChildViewContainer
                val rawLayout = container.rawFlatLayout
                if (rawLayout != null) {
                    val baseLayout = this.rawFlatLayout ?: layoutSize ?: return
                    if (container.appliedFlatFallbackParentLeft != baseLayout.x
                        || container.appliedFlatFallbackParentTop != baseLayout.y
                    ) {
                        // native child 加入时复核一次偏移。
                        val childSize = nativeEl.layoutSize ?: rawLayout
                        val newX = rawLayout.x - baseLayout.x + (childSize.x - rawLayout.x)
                        val newY = childSize.y - rawLayout.y + (rawLayout.y - baseLayout.y)
                        val adjusted = childSize.copy(x = newX, y = newY)
                        container.appliedFlatFallbackParentLeft = baseLayout.x
                        container.appliedFlatFallbackParentTop = baseLayout.y
                        // The snapshot is only reassigned when the offset actually moved, since
                        // assigning it relayouts the child container.
                        if (childSize != adjusted) {
                            nativeEl.layoutSize = adjusted
                        }
                    }
                }
            }
        }
    }


    final override fun onViewRemoved(child: View?) {
        val removedChildIsNative = isNativeChild(child)
        drawingOrderManager?.let {
            // The removed view's custom z entry is dropped and, when one existed, custom ordering
            // is re-evaluated against the smaller map.
            if(isChildrenDrawingOrderEnabled && child != null){
                val map = it.indexMap.value
                if(map.remove(child) != null){
                    it.listener.updateDrawingOrderEnabled( map.size)
                }
                it.dirty = true
            }
        }
        if(removedChildIsNative){
            nativeChildCount--
            layoutDirty = true
        }
        super.onViewRemoved(child)
        drawOrderDirty = true
        invalidate()
    }

    final override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        super<ParentNode>.onViewVisibilityChanged(changedView, visibility)
    }

    final override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        super<ParentNode>.onHostWindowVisibilityChanged(visibility)
    }

    // ===== NativeViewElement: isRealNativeView =====

    final override fun isRealNativeView(): Boolean = true

    // ===== UniContainerView 接口 =====

    override fun getRealParentView(): ViewGroup? {
        return realParentView
    }

    override fun setRealParentView(value: ViewGroup?) {
        realParentView = value
    }

    override fun getAndroidView(): ViewGroup = this

    override val implView: ViewGroup
        get() = this

    /**
     * Unset overflow resolves to 1, so only an explicit 0 resolves to 0.
     */
    override fun getResolvedOverflow(): Int = if (overflow == Int.MIN_VALUE) 1 else overflow

    final override fun setFixedPlaceholder() {
    }

    final override fun updateImplView() {
        isNativeChild(implView)
    }

    final override fun drawContent(canvas: Canvas) {

    }

    final override fun hasRenderInset(): Boolean {
        // True when any of the four insets is non-zero.
        return renderInsetLeft != 0 ||
            renderInsetTop != 0 ||
            renderInsetRight != 0 ||
            renderInsetBottom != 0
    }

    // ===== overflow =====

    override var registeredOverflowParent: WeakReference<ViewGroup>? = null
    override var registeredOverflowAncestorTail: WeakReference<ViewGroup>? = null
    /** 标记待处理的 overflow 同步请求 */
    override var pendingOverflowSync: Boolean = false


    override var weakOverflowChildren: List<WeakReference<ViewGroup>>? = null

    override fun getChildren(): List<NativeViewElement>? {
        return childrenView
    }

    final override fun insertChild(entry: NativeViewElement, index: Int) {
        // The read-only view is created once and wraps the same list, so getChildren reflects
        // later inserts and removals without copying.
        if (childrenView == null) {
            // The read-only view wraps the same list, so getChildren always sees later inserts and
            // removals. destroy drops the view, so a reused container starts a new list.
            children = ArrayList<NativeViewElement>().also { childrenView = Collections.unmodifiableList(it) }
        }
        val list = children ?: return
        // An out-of-range index appends; for example with 3 entries, index 3 or 7 both add at the
        // end and -1 also appends.
        if (index in 0..list.size) {
            list.add(index, entry)
        } else {
            list.add(entry)
        }
        drawOrderDirty = true
        invalidate()
    }


    final override fun isFixed(): Boolean  {
        return fixed
    }
    private var fixed: Boolean = false

    override fun setFixed(fixed: Boolean) {
        this.fixed = fixed
    }

    final override fun markDirty() {
        drawOrderDirty = true
        invalidate()
    }

    final override fun updateOverflow(parentParam: ViewGroup) {
        updateOverflowRegistration(parentParam)
        // Marks a sync as pending only when overflow resolves to 0, that is when it was explicitly
        // set to 0.
        pendingOverflowSync = getResolvedOverflow() == 0
    }

    final override fun syncOverflow(parentParam: ViewGroup) {
        // Both checks are read before either action, so registering the parent does not change
        // whether the implementation view update runs in this call.
        val needsRegistration = needsOverflowRegistration()
        val needsImplUpdate = needsImplViewUpdate()
        if (needsRegistration || needsImplUpdate) {
            if (needsRegistration) {
                registerOverflowParent(parentParam)
            }
            if (needsImplUpdate) {
                updateImplView()
            }
        }
    }

    companion object{
        @JvmStatic
        fun isNativeChild(view: View?): Boolean {
            return view  !=  null && view !is NativeViewElement
        }
    }



    // ===== TransformableView =====

    private var transformSpecValue: TransformSpec? = null

    /**
     * The getter creates and stores an empty TransformSpec on first read, so callers always get a
     * non-null spec that later reads share.
     */
    override var transformSpec: TransformSpec
        get() {
            val spec = transformSpecValue ?: TransformSpec()
            transformSpecValue = spec
            return spec
        }
        set(value) {
            transformSpecValue = value
        }

    override var transform: TransformSpec?
        get() = transformSpec
        set(value) {
            super<TransformableView>.transform = value
        }

    override var transformOrigin: FloatArray?
        get() = super<TransformableView>.transformOrigin
        set(value) {
            super<TransformableView>.transformOrigin = value
        }

    final override fun hasOverflow(): Boolean {
       // True once overflow has been set to any value, including 0; only the unset marker returns
       // false.
       return overflow != Int.MIN_VALUE
    }

        override fun setActiveOverflowTouchTarget(view: ViewGroup) {
            super<OverflowView>.setActiveOverflowTouchTarget(view)
        }

    /**
     * Defers to the given view's own flag rather than this container's.
     */
    final override fun isScrollContainer(view: ViewGroup): Boolean {
        return view.isScrollContainer
    }
}

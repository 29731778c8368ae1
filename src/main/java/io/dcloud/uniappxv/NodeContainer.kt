/*
 * Logical container node. It draws its non-native children itself, ordered by zIndex, onto its
 * canvas, while the real Android views in its subtree hang on the nearest native ancestor
 * ViewGroup. It keeps two counters. renderNodes counts the non-native children, which decides
 * whether draw runs. nativeViewCount caches the number of non-fixed real native views in the
 * subtree and is pushed up through NodeContainer parents. insertChild(child, reference) detaches
 * the child from its old parent, finds the native insert index with findInsertIndex, adds the
 * child to the logical list, then attaches its Android views. detachChild undoes this.
 * setLayoutSize shifts the directly attached native views when the container moves.
 */
package io.dcloud.uniappxv

import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.ChildViewContainer

/**
 * 子节点容器：按 zIndex 顺序绘制非 native 子节点，
 * 并把子树中的真实 native View 挂到最近的 native 父 ViewGroup 上。
 */
class NodeContainer : BaseNodeView(), ParentNode, ZOrderParent {
    /**
     * Raised for each non-native child taken in by insertChild(child, reference) and lowered in
     * detachChild, clamped at zero; draw skips the container when this is 0 and there is no
     * background.
     */
    override fun getRenderNodeCount(): Int = renderNodes
    override fun setRenderNodeCount(count: Int) { renderNodes = count }
    private var renderNodes = 0

    /* 子树中真实 native View 的数量（缓存，供 countNativeViews 直接返回） */
    var nativeViewCount = 0

    private var realParentViewField: ViewGroup? = null
    override fun getRealParentView(): ViewGroup? = realParentViewField
    /**
     * super is always called, but children are updated only when the value actually changes. Fixed
     * real native children keep their own real parent. With no children the loop's return exits
     * after the field is set.
     */
    override fun setRealParentView(value: ViewGroup?) {
        super.setRealParentView(value)
            if (realParentViewField != value) {
                realParentViewField = value
                for (child in childList ?: return) {
                    if (child.isFixed && child.isRealNativeView) continue
                    child.realParentView = value
                }
            }
        }

    /**
     * Stays null until the first insert.
     */
    private var childList: ArrayList<NativeViewElement>? = null
    override fun getChildren(): List<NativeViewElement>? = childList

    // zIndex 排序缓存：结构变化时标脏，绘制时按需重新排序
    private var sortedChildren: List<NativeViewElement>? = null
    /**
     * Starts dirty so the first draw sorts.
     */
    private var sortDirty = true

    override fun onAttach() {
        super<ParentNode>.onAttach()
    }

    override fun onDetach() {
        super<ParentNode>.onDetach()
    }

    /**
     * 按 zIndex 稳定排序子节点。
     * null 表示无排序（保持原 child 顺序）。只排兄弟级，子容器自行排序。
     */
    private fun getZOrderedChildren(): List<NativeViewElement>? {
        // The cached result is returned until an insert, remove or onChildrenChanged marks the
        // cache dirty. If every zIndex is 0 the result is null, meaning insertion order. sortedBy
        // is stable: zIndex [0,2,1,0] gives [first 0, last 0, 1, 2].
        val list = childList ?: return null
        if (!sortDirty) return sortedChildren
        if (list.all { it.zIndex == 0 }) {
            sortDirty = false
            sortedChildren = null
            return null
        }
        val sorted = list.sortedBy { it.zIndex }
        sortDirty = false
        sortedChildren = sorted
        return sorted
    }

    /* 结构变化：排序标脏，并让 native 父 View 重绘 */
    override fun onChildrenChanged() {
        sortDirty = true
        sortedChildren = null
        realParentView?.invalidate()
    }

    override fun drawContent(canvas: Canvas) {
    }

    override fun updateContent() {
    }

    override fun drawForeground(canvas: Canvas) {
        // A null sort result falls back to plain insertion order.
        val sorted = getZOrderedChildren() ?: childList ?: return
        for (child in sorted) {
            // Fixed children and real native views are not drawn here.
            if (child.isFixed) continue
            if (child.isRealNativeView) continue
            val cls = child.layoutSize ?: continue
            val pls = layoutSize
            // The child is drawn relative to this container's layout origin. Example: child x 120,
            // container x 100 gives a translate of 20; a missing container size counts as 0.
            val offsetX = (cls.x - (pls?.x ?: 0)).toFloat()
            val offsetY = (cls.y - (pls?.y ?: 0)).toFloat()
            // restoreToCount in finally keeps the translate from leaking to the next child if a
            // child's draw throws.
            val saved = canvas.save()
            canvas.translate(offsetX, offsetY)
            try {
                child.draw(canvas)
            } finally {
                canvas.restoreToCount(saved)
            }
        }
    }

    /* 只在有背景或有非 native 子节点时渲染 */
    override fun draw(canvas: Canvas) {
        if (background != null || renderNodeCount > 0) {
            super.draw(canvas)
        }
    }

    override fun setLayoutSize(value: LayoutSize?) {
        val oldLs = layoutSize
        super.setLayoutSize(value)

        // Only a change of x or y shifts views; a size change alone does not. Example: old
        // (10,20), new (15,20) gives deltaX 5, deltaY 0, so native views hung directly on the
        // native parent move right by 5.
        if (oldLs != null && value != null && (oldLs.x != value.x || oldLs.y != value.y)) {
            val deltaX = value.x - oldLs.x
            val deltaY = value.y - oldLs.y

            if (deltaX != 0 || deltaY != 0) {
                val nativeParent = findNativeParent()
                if (nativeParent != null) {
                    childList?.let {
                        for (child in it) {
                            offsetNativeViews(child, nativeParent, deltaX, deltaY)
                        }
                    }
                }
            }
            /* 位置变化后让父容器的 native 父 View 重绘 */
            val zp = parentView as? ZOrderParent ?: return
            (zp as? NodeContainer)?.realParentView?.invalidate()
        }
    }

    /**
     * An index of -1 or past the end appends. The child's native view count is pushed up the
     * NodeContainer chain. renderNodeCount, parentView and native attachment are left to the
     * callers.
     */
    override fun insertChild(child: NativeViewElement, index: Int) {
        if (childList == null) childList = ArrayList()
        val list = childList ?: return
        if (index < 0 || index > list.size) list.add(child) else list.add(index, child)
        propagateCountDelta(countNativeViews(child))
        sortDirty = true
        sortedChildren = null
    }

    /**
     * Counts and the sort cache change only if the child was actually in the list; an absent child
     * returns false and changes nothing.
     */
    override fun removeChild(child: NativeViewElement): Boolean {
        val delta = countNativeViews(child)
        val removed = childList?.remove(child) ?: false
        if (removed) {
            propagateCountDelta(-delta)
            sortDirty = true
            sortedChildren = null
        }
        return removed
    }

    override fun insertChild(child: NativeViewElement, reference: NativeViewElement?) {
        // Inserting a child before itself is ignored.
        if (child === reference) return
        val childIsNativeView = child.isRealNativeView

        /* 快速路径：追加的 child 无 parent、无 native 子树，且本容器尚无 native 父 View，只挂逻辑树 */
        if (reference == null && !childIsNativeView
            && child.parentView == null
            && countNativeViews(child) == 0
            && findNativeParent() == null
        ) {
            // Fast path: nothing native is involved, so the child is only appended and counted. No
            // realParentView is set and no count propagates, since the native count is 0.
            renderNodeCount++
            if (childList == null) childList = ArrayList()
            childList?.add(child)
            sortDirty = true
            sortedChildren = null
            child.parentView = this
            return
        }

        // A child moved from another parent takes its Android views out of their old native parent,
        // so attachNativeViews hangs them at their new place. A fixed real native child keeps its
        // own, as below.
        if (childIsNativeView) {
            // A real native child was never counted in its old parent's renderNodeCount, so only
            // its views are removed, and only when it is not fixed.
            child.parentView?.let { oldParent ->
                if (oldParent.removeChild(child) && !child.isFixed) removeNativeViews(child)
            }
        } else {
            child.parentView?.let { oldParent ->
                if (oldParent.removeChild(child)) {
                    // A non-native child is uncounted from its old parent, clamped at zero, and
                    // its subtree's views are taken off their native parent.
                    oldParent.renderNodeCount = (oldParent.renderNodeCount - 1).coerceAtLeast(0)
                    removeNativeViews(child)
                }
            }
            renderNodeCount++
        }

        // -1 means append at the end of the native parent.
        var nativeInsertIndex = -1
        // This stays -1 when reference is null or not in the list, so the logical insert appends.
        val logicalIndex = if (reference != null && childList != null) {
            childList!!.indexOf(reference)
        } else -1

        // Measured before the insert.
        val hasNativeChildren = countNativeViews(child) > 0
        val nativeParent = findNativeParent()

        if (hasNativeChildren) {
            // The scan starts from the nearest real native ancestor above this container. Example:
            // that ancestor's children are [N1 native, this], and this holds [X with 1 native
            // view, reference]. N1 adds 1, then this matches with 1 view before reference, so the
            // index is 2.
            val parentConcrete = generateSequence(parentView) { it.parentView }
                .firstOrNull { it.isRealNativeView }
            if (parentConcrete != null) {
                parentConcrete.children?.let { sibling ->
                    var nativeOffset = 0
                    for (siblingChild in sibling) {
                        val result = findInsertIndex(siblingChild, this, reference, nativeOffset)
                        if (result.found) {
                            nativeInsertIndex = result.index
                            break
                        }
                        nativeOffset += result.count
                    }
                }
            }
        }

        // This also propagates the child's native count and marks the sort dirty.
        insertChild(child, logicalIndex)
        child.parentView = this

        // A fixed real native child keeps its current real parent and is not reattached here.
        if (!child.isFixed || !child.isRealNativeView) {
            child.realParentView = nativeParent
            if (hasNativeChildren && nativeParent != null) {
                // When the native parent is a ParentLayoutView, its child render offsets shift
                // each attached view's origin.
                val layoutOffsetX = if (nativeParent is ParentLayoutView) {
                    (nativeParent as ChildViewContainer).childRenderOffsetLeft
                } else 0
                val layoutOffsetY = if (nativeParent is ParentLayoutView) {
                    (nativeParent as ChildViewContainer).childRenderOffsetTop
                } else 0
                attachNativeViews(child, nativeParent, nativeInsertIndex, layoutOffsetX, layoutOffsetY)
            }
        }

        realParentViewField?.invalidate()
    }

    /**
     * The render count is lowered before removal for non-native children. Android views are
     * removed only while this container has a native parent.
     */
    override fun detachChild(child: NativeViewElement) {
        /* 非 native 子节点计入 renderNodeCount，移除时递减 */
        if (!child.isRealNativeView) {
            renderNodeCount = (renderNodeCount - 1).coerceAtLeast(0)
        }
        removeChild(child)
        child.parentView = null
        child.realParentView = null
        if (findNativeParent() != null) {
            removeNativeViews(child)
        }
        realParentViewField?.invalidate()
    }

    /**
     * 在 child 子树中查找 target 容器里 reference 之前的 native View 数，
     * 得到插入 native 父 View 时的下标；未找到 target 时返回子树的 native View 数。
     */
    fun findInsertIndex(
        child: NativeViewElement,
        target: NodeContainer,
        reference: NativeViewElement?,
        startIndex: Int
    ): InsertResult {
        // At the target, the native views of the items before reference are summed; with reference
        // null or absent, all items count, placing the new views after the container's existing
        // ones.
        if (child === target) {
            val list = childList
            var logicalPos = 0
            if (list != null) {
                for (item in list) {
                    if (item === reference) break
                    logicalPos += countNativeViews(item)
                }
            }
            return InsertResult(true, startIndex + logicalPos, 0)
        }

        // Non-native parents, including NodeContainers, are walked child by child, and the first
        // found result is returned. Otherwise the subtree's native count is returned so the caller
        // can advance its offset.
        if (!child.isRealNativeView && child is ParentNode) {
            var pos = 0
            child.children?.let {
                for (grandChild in it) {
                    val result = findInsertIndex(grandChild, target, reference, startIndex + pos)
                    if (result.found) return result
                    pos += result.count
                }
            }
            return InsertResult(false, -1, pos)
        }

        // A leaf counts 1 only when it is a real, non-fixed native view.
        val len = if (child.isRealNativeView && !child.isFixed) 1 else 0
        return InsertResult(false, -1, len)
    }

    /* 更新 native View 计数，并向上传递给父容器 */
    fun propagateCountDelta(delta: Int) {
        // The count is clamped at zero. The walk goes up only while the parent is a NodeContainer
        // and stops at any other parent type.
        if (delta == 0) return
        nativeViewCount = (nativeViewCount + delta).coerceAtLeast(0)
        (parentView as? NodeContainer)?.propagateCountDelta(delta)
    }

    /* 转发给非 native 子节点；index 为 0 时先整体标脏 */
    override fun addChildView(view: View, index: Int) {
        // Only non-native children receive the call; real native children are skipped.
        if (index == 0) markDirty(InvalidateReason.ALL_NODES)
        for (child in childList ?: return) {
            if (!child.isRealNativeView) {
                child.addChildView(view, index)
            }
        }
    }

    /* 转发给非 native 子节点；color 为 0 时先整体标脏 */
    override fun setColor(color: Int) {
        // Only non-native children receive the call; real native children are skipped.
        if (color == 0) markDirty(InvalidateReason.ALL_NODES)
        for (child in childList ?: return) {
            if (!child.isRealNativeView) {
                child.setColor(color)
            }
        }
    }

    companion object {
        /**
         * 递归统计 NativeViewElement 子树的 Android View 总数。
         *
         * isRealNativeView=true 时非 fixed 计 1、fixed 计 0；
         * NodeContainer 直接返回缓存的 nativeViewCount；其他 ParentNode 穿透递归。
         */
        fun countNativeViews(child: NativeViewElement): Int {
            if (child.isRealNativeView) return if (!child.isFixed) 1 else 0
            // A NodeContainer answers from its cache instead of recursing.
            if (child is NodeContainer) return child.nativeViewCount
            var count = 0
            if (child is ParentNode) {
                child.children?.let {
                    for (grandChild in it) {
                        count += countNativeViews(grandChild)
                    }
                }
            }
            return count
        }

        /**
         * 递归从父容器中移除 NativeViewElement 子树的所有 Android View。
         *
         * isRealNativeView=true 时从其 androidView 的父 ViewGroup 中移除；
         * ParentNode 递归处理子节点。
         */
        fun removeNativeViews(child: NativeViewElement) {
            // Views without a parent are skipped. An OverflowView is told before its view is
            // removed.
            if (child.isRealNativeView) {
                val view = child.androidView
                if (view != null) {
                    val parent = view.parent as? ViewGroup
                    if (parent != null) {
                        (child as? OverflowView)?.onRemoveFromParent(parent)
                        parent.removeView(view)
                    }
                }
            } else if (child is ParentNode) {
                child.children?.let {
                    for (grandChild in it) {
                        removeNativeViews(grandChild)
                    }
                }
            }
        }

        /**
         * 递归插入 Android View 到父容器，返回插入的 View 数。
         *
         * isRealNativeView=true → addView 叶节点（已有 parent 的不插入）；
         * ParentNode 递归，累加 index 保持顺序。
         */
        fun attachNativeViews(
            child: NativeViewElement,
            target: ViewGroup,
            index: Int,
            deltaOriginX: Int,
            deltaOriginY: Int
        ): Int {
            // A view that already has a parent is left alone and counts 0. Index -1 appends;
            // otherwise it is clamped to the child count, so 7 with 3 children becomes 3.
            if (child.isRealNativeView) {
                child.realParentView = target
                val view = child.androidView
                if (view != null && view.parent == null) {
                    val addIndex = if (index == -1) -1 else index.coerceIn(0, target.childCount)
                    target.addView(view, addIndex)
                    val lp = view.layoutParams
                    val isChildFixed = (lp as? PositionLayoutParams)?.fixed == true
                    // The origin shift applies only to views that are NativeViewElements and whose
                    // PositionLayoutParams are not fixed.
                    val isOriginAdjustable = view is NativeViewElement && !isChildFixed
                    if (deltaOriginX != 0 && isOriginAdjustable) {
                        view.offsetLeftAndRight(deltaOriginX)
                    }
                    if (deltaOriginY != 0 && isOriginAdjustable) {
                        view.offsetTopAndBottom(deltaOriginY)
                    }
                    ((child as? OverflowView))?.onAddedToParent(view.parent as? ViewGroup ?: target)
                    return 1
                }
            } else {
                // Each grandchild's index advances by the views actually added before it, keeping
                // subtree order in the native parent.
                child.realParentView = target
                if (child !is ParentNode) return 0
                var offset = 0
                child.children?.let {
                    for (grandChild in it) {
                        offset += attachNativeViews(
                            grandChild, target,
                            if (index == -1) -1 else index + offset, deltaOriginX, deltaOriginY
                        )
                    }
                }
                return offset
            }
            return 0
        }

        /**
         * 遍历子树内直接挂在 target 上的真实 native View，偏移 deltaX/deltaY。
         * isRealNativeView=true → offsetLeftAndRight/offsetTopAndBottom 叶节点；
         * ParentNode 递归处理子节点。
         */
        fun offsetNativeViews(child: NativeViewElement, target: ViewGroup, deltaX: Int, deltaY: Int) {
            // Only views whose parent is exactly target move; views hung elsewhere keep their
            // place.
            if (child.isRealNativeView) {
                val view = child.androidView
                if (view != null && view.parent === target) {
                    view.offsetLeftAndRight(deltaX)
                    view.offsetTopAndBottom(deltaY)
                }
            } else if (child is ParentNode) {
                child.children?.let { for (grandChild in it) offsetNativeViews(grandChild, target, deltaX, deltaY) }
            }
        }
    }
}

package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.ChildViewContainer

/**
 * The page body: the view the page's root element goes into. Fixed elements are moved here; those
 * that are views become its child views, drawn ones are drawn from renderList over the children.
 */
class BodyView(context: Context, val page: Page) : ChildViewContainer(context) {
    /** The drawn fixed elements in the body, in the order they came. */
    val nativeViews: MutableList<NativeViewElement> = ArrayList()
    val renderList: MutableList<NativeViewElement> = ArrayList()

    override fun dispatchDraw(canvas: Canvas) {
        // Child views are drawn first, then drawn nodes on top in list order.
        super.dispatchDraw(canvas)
        for (node in renderList) {
            // Nodes without a layout size yet are skipped.
            val size = node.layoutSize ?: continue
            val saved = canvas.save()
            canvas.translate(size.x.toFloat(), size.y.toFloat())
            // restoreToCount in finally keeps the canvas balanced even if a node's draw throws.
            try {
                node.draw(canvas)
            } finally {
                canvas.restoreToCount(saved)
            }
        }
    }

    companion object {
        /** Points the drawn nodes of root's subtree at group; views below keep their own parents. */
        fun linkNode(node: NativeViewElement, group: ViewGroup?, root: NativeViewElement) {
            // The walk stops at views below root; they and their subtrees keep their own parents.
            if (node !== root && node.isRealNativeView) return
            node.realParentView = group
            (node as? ParentNode)?.children?.forEach { linkNode(it, group, root) }
        }

        /** Adds root to the body's render list when it is drawn rather than a view of its own. */
        fun appendRenderNode(node: NativeViewElement, renderList: MutableList<NativeViewElement>, root: NativeViewElement) {
            // Once root is in the list, nothing more is added, so repeated calls keep a single
            // entry.
            if (node.isRealNativeView || renderList.contains(root)) return
            renderList.add(node)
        }
    }
}

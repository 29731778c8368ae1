/*
 * Lets elements be moved out of their normal parent into the page's body view and back again.
 * Elements that are not real native views are kept in the body's `nativeViews` list and drawn
 * through its rebuilt `renderList`. Real native views are reparented as Android views.
 * `postAttach` and `scheduleDetach` queue the companion functions with `page.enqueueLayoutTask`,
 * so the move runs in a later layout task rather than at call time. The host has no view of its
 * own and answers every view query with the page's `bodyView`.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.ChildViewContainer

internal class BodyNodeHost(
    page: Page,
) : ChildContainerNode(0, page), FixedViewManager {
    /**
     * No view is created because the page content already owns the body view returned by the
     * getters below.
     */
    override fun createNativeView(context: Context) = Unit

    override fun getAndroidView(): View = page.contentView.bodyView

    override fun getHostView(): NativeViewElement = page.contentView.bodyView

    override fun getChildContainer(): ParentNode = page.contentView.bodyView

    override fun layout(size: LayoutSize) = Unit

    override fun scheduleDetach(
        element: NativeViewElement,
        restoreToParent: Boolean,
    ) {
        // Deferred, so the element's parent and siblings are read when the layout task runs, not
        // when detach is requested.
        page.enqueueLayoutTask {
            detachNodeFromBody(element, this, restoreToParent)
        }
    }

    fun postAttach(element: NativeViewElement) {
        page.enqueueLayoutTask {
            attachNodeToBody(element, this)
        }
    }

    companion object {
        fun attachNodeToBody(
            element: NativeViewElement,
            host: BodyNodeHost,
        ) {
            // Elements without an Android view of their own are drawn by the body itself from its
            // render list.
            if (!element.isRealNativeView) {
                val body = host.page.contentView.bodyView ?: return
                if (element.isRealNativeView) return

                // Guards against adding the same element twice when attach runs more than once.
                if (body.nativeViews.contains(element).not()) {
                    body.nativeViews.add(element)
                }
                element.realParentView = body

                BodyView.linkNode(element, body, element)
                // The render list is rebuilt from scratch over all `nativeViews`, so draw order
                // follows the order elements were attached.
                body.renderList.clear()
                body.nativeViews.forEach { child ->
                    BodyView.appendRenderNode(child, body.renderList, child)
                }
                body.invalidate()
                return
            }
            val aView = element.androidView ?: return
            val body = host.page.contentView.bodyView ?: return

            (aView.parent as? ViewGroup)?.let {
                // A view in some other container is taken out first. `OverflowView`s are told
                // before removal so they can react to losing that parent.
                if (it != body) {
                    (aView as? OverflowView)?.onRemoveFromParent(it)
                    it.removeView(aView)
                }
            }

            // When the moved view lets children overflow, the body must stop clipping too, or the
            // overflow is cut at the body's bounds; nothing here turns clipping back on.
            if (aView is ViewGroup && !aView.clipChildren) {
                body.clipChildren = false
                body.clipToPadding = false
            }

            // Only added when not already a child of the body, since re-adding an attached view
            // would throw.
            if (aView.parent != body) {
                body.addView(aView)
                (aView as? OverflowView)?.onAddedToParent(body)
            }
            element.realParentView = body
            body.setViewZIndex(aView, element.zIndex)
        }

        /** Counts the real native views in this subtree that are not fixed. */
        fun countUnmountedNativeViews(element: NativeViewElement): Int =
            when {
                // Recursion stops at a real native view: its own descendants sit inside its
                // Android view. Fixed views count as zero because they live in the body, not in
                // the parent.
                element.isRealNativeView -> if (!element.isFixed) 1 else 0
                element is ParentNode -> element.children?.sumOf { countUnmountedNativeViews(it) } ?: 0
                else -> 0
            }

        fun detachNodeFromBody(
            element: NativeViewElement,
            host: BodyNodeHost,
            restoreToParent: Boolean,
        ) {
            if (!element.isRealNativeView) {
                val body = host.page.contentView.bodyView ?: return
                // The parent's own Android view when it is real, otherwise its `realParentView`
                // (where its children are really hosted); null unless `restoreToParent`.
                val targetGroup: ViewGroup? =
                    element
                        .takeIf { restoreToParent }
                        ?.parentView
                        ?.let {
                            if (it.isRealNativeView) {
                                it.androidView
                            } else {
                                it.realParentView
                            }
                        }
                // `remove` reports whether the element was listed, so the body only redraws when
                // something left it.
                if (body.nativeViews.remove(element)) {
                    body.invalidate()
                }
                BodyView.linkNode(element, targetGroup, element)
                body.renderList.clear()
                body.nativeViews.forEach { child ->
                    BodyView.appendRenderNode(child, body.renderList, child)
                }
                // `realParentView` is left untouched when it already pointed elsewhere and there
                // is no target to restore into.
                if (element.realParentView == body || targetGroup != null) {
                    element.realParentView = targetGroup
                }
                return
            }

            val aView = element.androidView ?: return
            val body = host.page.contentView.bodyView ?: return
            // Same derivation as the virtual branch but independent of `restoreToParent`, since it
            // also decides whether the view may stay in the body.
            val parentGroup =
                if (element.parentView == null) {
                    null
                } else if (element.parentView!!.isRealNativeView) {
                    element.parentView!!.androidView
                } else {
                    element.parentView!!.realParentView
                }

            // Position among the parent's native children, or -1 when the element is not found
            val insertIndex =
                run {
                    // -1 is passed on to `addView`, which then appends at the end.
                    val children = element.parentView?.children ?: return@run -1
                    var count = 0
                    for (child in children) {
                        if (child === element) return@run count
                        // Counts the native views hosted before the element. For example, children
                        // [A real, B virtual holding two real views of which one is fixed,
                        // element] give index 1 + 1 = 2.
                        count += countUnmountedNativeViews(child)
                    }
                    -1
                }
            // If the parent group is the body itself, the view is left where it is.
            if (aView.parent == body && parentGroup != body) {
                (aView as? OverflowView)?.onRemoveFromParent(body)
                body.removeView(aView)
            }
            if (restoreToParent && parentGroup != null) {
                if (aView.parent != parentGroup) {
                    parentGroup.addView(aView, insertIndex)
                    (aView as? OverflowView)?.onAddedToParent(parentGroup)
                }
                element.realParentView = parentGroup
                (parentGroup as? ZIndexedContainer)?.let {
                    (parentGroup as ChildViewContainer).setViewZIndex(aView, element.zIndex)
                }
            } else {
                // Without a restore target the element is no longer tied to any Android parent.
                element.realParentView = null
            }
        }
    }
}

package io.dcloud.uniappxv

/** A container that draws its children at an offset (ChildViewContainer.childRenderOffsetLeft/Top). */
interface ParentLayoutView

/** A drawn container that orders its children by z-index. */
interface ZOrderParent

/** A ViewGroup that orders its child views by z-index through setViewZIndex. */
interface ZIndexedContainer

/** Moves position:fixed elements between their parents and the page body. */
interface FixedViewManager {
    /**
     * Detaching is scheduled, not done during the call. restoreToParent says whether the element
     * goes back to its own parent.
     */
    fun scheduleDetach(element: NativeViewElement, restoreToParent: Boolean)
}

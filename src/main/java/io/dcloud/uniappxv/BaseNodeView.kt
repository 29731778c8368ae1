package io.dcloud.uniappxv

import android.view.ViewGroup

/**
 * A drawn node that keeps its parent node; findNativeParent walks up from it to the view group it
 * draws into, unless realParent names that group.
 */
abstract class BaseNodeView : AbstractNodeView() {
    @JvmField var realParent: ViewGroup? = null
    @JvmField var parentNode: ParentNode? = null

    /**
     * Returns parentNode only; realParent plays no part here.
     */
    override fun getParentView(): ParentNode? = parentNode

    override fun setParentView(view: ParentNode?) {
        parentNode = view
    }
}

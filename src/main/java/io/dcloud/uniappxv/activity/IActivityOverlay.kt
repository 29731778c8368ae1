package io.dcloud.uniappxv.activity

import android.view.View

/** An activity that can lay one view (a splash, say) over its content. */
interface IActivityOverlay {
    /**
     * The view laid over the content, or null when there is none.
     */
    fun getOverlay(): View?
    fun setOverlay(overlay: View)
    fun removeOverlay()
}

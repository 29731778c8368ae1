package io.dcloud.uniappxv

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/**
 * A page's gesture: its target is the innermost view of the body under the first finger, and
 * clicks are blocked while the page is closing.
 */
class TouchDispatcher(private val page: Page) {
    var touchTarget: Any? = null
        private set

    val isClickBlocked: Boolean
        get() = page.isClosed

    fun onTouchEvent(e: MotionEvent) {
        when (e.actionMasked) {
            // Raw coordinates, compared against each view's global visible rect.
            MotionEvent.ACTION_DOWN -> touchTarget = findTarget(page.contentView.bodyView, e.rawX.toInt(), e.rawY.toInt())
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchTarget = null
        }
    }

    private fun findTarget(view: View, x: Int, y: Int): View? {
        val rect = Rect()
        // A hidden, fully clipped or missed view gives null, and its children are not searched.
        if (view.visibility != View.VISIBLE || !view.getGlobalVisibleRect(rect) || !rect.contains(x, y)) return null
        if (view is ViewGroup) {
            // Last child first, since it is drawn on top.
            for (i in view.childCount - 1 downTo 0) {
                findTarget(view.getChildAt(i), x, y)?.let { return it }
            }
        }
        // No child is hit, so the view itself is the target.
        return view
    }
}

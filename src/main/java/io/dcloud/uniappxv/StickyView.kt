package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.view.View

/**
 * The layer over a scroll-view's content that draws its pinned headers, so that the content
 * scrolling under them stays below them. It takes no touches; the headers themselves sit at the
 * same place in the content.
 */
class StickyView(context: Context) : View(context) {
    private val headers = ArrayList<View>()
    private val headerLocation = IntArray(2)
    private val ownLocation = IntArray(2)

    fun addHeader(header: View) {
        // Adding a header twice keeps one entry but still redraws.
        if (header !in headers) {
            headers.add(header)
            // Sorted again on each add, so the drawing order follows ZIndexComparator: later
            // entries draw over earlier ones.
            headers.sortWith(ZIndexComparator())
        }
        invalidate()
    }

    fun removeHeader(header: View) {
        if (headers.remove(header)) invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        getLocationInWindow(ownLocation)
        for (header in headers) {
            header.getLocationInWindow(headerLocation)
            val save = canvas.save()
            // Each header draws where it sits in the window, relative to this layer. Its
            // translationY is already part of that location.
            canvas.translate((headerLocation[0] - ownLocation[0]).toFloat(), (headerLocation[1] - ownLocation[1]).toFloat())
            // The header draws a second time, here over the content.
            header.draw(canvas)
            canvas.restoreToCount(save)
        }
    }
}

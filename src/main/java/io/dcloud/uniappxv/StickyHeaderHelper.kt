package io.dcloud.uniappxv

import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.ui.scrollview.ScrollRefresherHost
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer

typealias StickyHelper = StickyHeaderHelper

/**
 * Pins the sticky headers of a scroll container's content as it scrolls: the last header at or
 * above the top edge stays at the top (moved down by the scrolled distance), pushed up by the
 * next header as that one arrives, or held inside the content child that holds it.
 */
class StickyHeaderHelper(val scrollView: UniScrollContainer, var refresher: ScrollRefresherHost) {
    /** The end of the range of content children bound last. */
    var boundEndPosition = 0
    private var pinned: StickyHeaderHost? = null

    /** The children of the scroll content. */
    val container: ViewGroup?
        get() = scrollView.getChildAt(0) as? ViewGroup

    /**
     * Binds the content child at index in the range that starts at position, the child at the
     * top edge: for that one, the header to pin is the last one at or before it; a header below
     * the top edge takes its own place.
     */
    fun bindHeader(index: Int, position: Int, scrolledPx: Int, scrollY: Int) {
        val container = container ?: return
        // index == position means this child is the one at the top edge.
        if (index == position) {
            var i = index
            // Walks back to the nearest header at or before the top child. If there is none,
            // nothing may stay pinned.
            while (i >= 0 && headerAt(container, i) == null) i--
            if (i >= 0) pin(container, i, scrollY) else pinned?.let { restoreHeader(it) }
            return
        }
        val header = headerAt(container, index) ?: return
        // A header below the top edge that is still marked stuck goes back to its place, unless it
        // is the pinned one.
        if (header !== pinned && header.isStuck) restoreHeader(header)
    }

    private fun headerAt(container: ViewGroup, index: Int): StickyHeaderHost? {
        val child = container.getChildAt(index) ?: return null
        // A content child is either the header itself or an ExtraMarker that carries one.
        return child as? StickyHeaderHost ?: (child as? ExtraMarker)?.stickyHeaderView as? StickyHeaderHost
    }

    /** Where the header sits in the content when not pinned. */
    private fun naturalTop(container: ViewGroup, index: Int, header: View): Int {
        val child = container.getChildAt(index)
        // A header inside a content child has a top relative to that child. A child at 400 with
        // the header at 20 gives 420.
        return if (child === header) header.top else child.top + header.top
    }

    private fun pin(container: ViewGroup, index: Int, scrollY: Int) {
        val header = headerAt(container, index)!!
        val view = header as View
        val top = naturalTop(container, index, view)
        // offset is how far the content has scrolled past the header's place. At 0 or below the
        // header is still visible where it sits.
        var offset = scrollY - top
        if (offset <= 0) {
            if (header.isStuck) restoreHeader(header)
            return
        }
        val child = container.getChildAt(index)
        // A header inside a content child stays inside it; one among the rows stops where the
        // next header comes up under it.
        var limit = if (child !== view) child.bottom - view.height - top else Int.MAX_VALUE
        var pusher: StickyHeaderView? = null
        // A null section pushes too. Only the first header after index is looked at.
        if (header.stickySection?.pushPinnedHeader != false) {
            for (j in index + 1 until container.childCount) {
                val next = headerAt(container, j) ?: continue
                // The header stops with its bottom at the next header's top. top 100, height 40,
                // next at 500 give 360. At scrollY 380 the offset is clamped to 360.
                val nextLimit = naturalTop(container, j, next as View) - view.height - top
                if (nextLimit < limit) {
                    limit = nextLimit
                    pusher = next
                }
                break
            }
        }
        // The next header counts as the pusher only while it actually touches the pinned one.
        if (offset >= limit) offset = limit else pusher = null
        if (pinned !== header) {
            // Only one header is pinned at a time. The former one goes back first.
            pinned?.let { restoreHeader(it) }
            pinned = header
        }
        view.translationY = offset.toFloat()
        header.isStuck = true
        header.pushUpStickyHeader = pusher
        refresher.refreshLayout.stickyView?.addHeader(view)
    }

    /** The header goes back to its place in the content. */
    fun restoreHeader(header: StickyHeaderView) {
        val host = header as StickyHeaderHost
        val view = header as View
        view.translationY = 0f
        host.isStuck = false
        host.pushUpStickyHeader = null
        // Clears pinned only when it is this header, so restoring another one leaves the pin in
        // place.
        if (pinned === host) pinned = null
        refresher.refreshLayout.stickyView?.removeHeader(view)
    }

    /** The header no longer pushes the pinned one; the layer over the content draws anew. */
    fun releasePushUpHeader(header: StickyHeaderView) {
        refresher.refreshLayout.stickyView?.invalidate()
    }
}

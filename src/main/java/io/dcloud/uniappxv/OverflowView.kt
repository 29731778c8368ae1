package io.dcloud.uniappxv

import android.graphics.Canvas
import android.view.ViewGroup
import java.lang.ref.WeakReference

/**
 * CSS overflow for a view group (UniNativeOverflowType: 0 visible, 1 hidden). A hidden one clips
 * its children itself while it draws. A visible one turns clipping off in its parent, and in the
 * ancestors up to the first overflow view or scroll container, so its overflow shows.
 */
interface OverflowView {
    /**
     * 0 is visible and any other value is treated as hidden: clipOverflow clips for every value
     * other than 0.
     */
    var overflow: Int
    var hasLocalOverflowClipRef: Boolean
    var registeredOverflowParent: WeakReference<ViewGroup>?
    var registeredOverflowAncestorTail: WeakReference<ViewGroup>?
    var pendingOverflowSync: Boolean
    var weakOverflowChildren: List<WeakReference<ViewGroup>>?
    val implView: ViewGroup

    fun getResolvedOverflow(): Int

    fun hasOverflow(): Boolean

    fun setFixedPlaceholder()

    fun updateImplView()

    fun isScrollContainer(view: ViewGroup): Boolean

    /** Drops the registration with parent; a visible overflow registers again when it draws. */
    fun updateOverflow(parent: ViewGroup)

    /** Registers with parent when the overflow is visible and not registered there yet. */
    fun syncOverflow(parent: ViewGroup)

    /**
     * Dropping the registration before syncing forces a visible overflow to walk the ancestors
     * again. The invalidate redraws so that a change to or from hidden clipping shows.
     */
    fun onOverflowChanged(overflow: Int) {
        val parent = implView.parent as? ViewGroup
        if (parent != null) {
            updateOverflow(parent)
            syncOverflow(parent)
        }
        implView.invalidate()
    }

    fun updateOverflowRegistration(parent: ViewGroup) {
        // Only a registration with this same parent is dropped. A registration with another
        // parent, or one whose parent was collected, is left alone.
        if (registeredOverflowParent?.get() === parent) {
            registeredOverflowParent = null
            registeredOverflowAncestorTail = null
        }
    }

    /**
     * True for a visible overflow that was never registered, or whose registered parent is no
     * longer its parent, for example after a move or after the weak reference was cleared.
     */
    fun needsOverflowRegistration(): Boolean =
        getResolvedOverflow() == 0 && registeredOverflowParent?.get() !== implView.parent

    fun needsImplViewUpdate(): Boolean = pendingOverflowSync

    fun registerOverflowParent(parent: ViewGroup) {
        var group = parent
        group.clipChildren = false
        // The walk turns off clipping on every group up to and including the first overflow view
        // or scroll container. If there is none, it goes up to the top ViewGroup.
        while (group !is OverflowView && !isScrollContainer(group)) {
            val next = group.parent as? ViewGroup ?: break
            next.clipChildren = false
            group = next
        }
        registeredOverflowParent = WeakReference(parent)
        registeredOverflowAncestorTail = WeakReference(group)
    }

    fun prepareOverflowDraw() {
        // The flag is cleared before the sync, so one pending request syncs once.
        if (!pendingOverflowSync) return
        pendingOverflowSync = false
        (implView.parent as? ViewGroup)?.let { syncOverflow(it) }
    }

    /** Clips the canvas to the view when the overflow is hidden: the save count, or -1. */
    fun clipOverflow(canvas: Canvas): Int {
        // -1 tells the caller there is no save to restore.
        if (getResolvedOverflow() == 0) return -1
        val view = implView
        val saved = canvas.save()
        // The rectangle is offset by the scroll, so it covers what is on screen. With scrollY 100
        // and height 400, rows 100 to 500 are kept.
        canvas.clipRect(view.scrollX, view.scrollY, view.scrollX + view.width, view.scrollY + view.height)
        return saved
    }

    fun setActiveOverflowTouchTarget(view: ViewGroup) {
    }

    fun onAddedToParent(parent: ViewGroup) {
        syncOverflow(parent)
    }

    fun onRemoveFromParent(parent: ViewGroup) {
        updateOverflow(parent)
    }
}

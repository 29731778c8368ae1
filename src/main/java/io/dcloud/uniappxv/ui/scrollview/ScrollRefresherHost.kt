package io.dcloud.uniappxv.ui.scrollview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniappxv.LayoutSize
import io.dcloud.uniappxv.NativeViewElement
import io.dcloud.uniappxv.RefreshBaseView
import io.dcloud.uniappxv.RefreshLayout
import io.dcloud.uniappxv.ScrollContainer

/**
 * A scroll container inside a refresh layout: the layout is its view in the page, it takes the
 * frame, and the container does the rest (scrolling and the children).
 */
class ScrollRefresherHost(context: Context, val scrollContainer: UniScrollContainer) : ScrollContainer by scrollContainer {
    /**
     * Declared before init, which calls setLayoutSize and needs this layout already made.
     */
    val refreshLayout = RefreshLayout(context, scrollContainer)
    /**
     * getLayoutSize reports this host's frame, not the container's. It is null until a size is
     * set.
     */
    private var frame: LayoutSize? = null

    /** How far a pull must go to refresh, in px. */
    var thresholdPx: Float
        get() = refreshLayout.thresholdPx
        set(value) {
            refreshLayout.thresholdPx = value
        }
    /** The refresher-max-drag-distance in px, -1 for none. */
    var maxDragDistancePx = -1f
    /** The refresher-background, null for none. */
    var refreshColor: Int? = null

    init {
        // It takes over the frame the container had.
        scrollContainer.layoutSize?.let { setLayoutSize(it) }
    }

    fun setHeader(header: RefreshBaseView) = refreshLayout.setHeader(header)

    /**
     * A null header is ignored.
     */
    fun removeHeader(header: RefreshBaseView?) {
        header?.let { refreshLayout.removeHeader(it) }
    }

    /**
     * The page adds this view, so visibility, alpha and frame belong to the layout, not the
     * container.
     */
    override fun getAndroidView(): ViewGroup = refreshLayout

    override fun setLayoutSize(size: LayoutSize) {
        frame = size
        refreshLayout.setFrame(size)
    }

    override fun getLayoutSize(): LayoutSize? = frame

    override fun setVisibility(v: Int) {
        refreshLayout.visibility = v
    }

    override fun getVisibility(): Int = refreshLayout.visibility

    override fun setAlpha(alpha: Float) {
        refreshLayout.alpha = alpha
    }

    override fun getAlpha(): Float = refreshLayout.alpha

    /**
     * Children go to the container, which sits inside the refresh layout.
     */
    override fun insertChild(child: NativeViewElement, ref: NativeViewElement?) = scrollContainer.insertChild(child, ref)

    override fun detachChild(child: NativeViewElement) = scrollContainer.detachChild(child)

    override fun addChildView(child: View, index: Int) = scrollContainer.addChildView(child, index)
}

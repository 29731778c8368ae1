package io.dcloud.uniappxv

import android.content.Context
import io.dcloud.uniappxv.ui.ChildViewContainer

/** The view of a `<sticky-header>`: a container of its children that pins in its scroll-view. */
class StickyHeaderLayout(context: Context) : ChildViewContainer(context), StickyHeaderHost {
    /**
     * Plain state that StickyHeaderHelper reads and writes. The view itself does nothing with it.
     */
    private var stuck = false
    private var pushUpHeader: StickyHeaderView? = null
    private var section: StickySection? = null

    override fun isStuck(): Boolean = stuck

    override fun setStuck(stuck: Boolean) {
        this.stuck = stuck
    }

    override fun getPushUpStickyHeader(): StickyHeaderView? = pushUpHeader

    override fun setPushUpStickyHeader(header: StickyHeaderView?) {
        pushUpHeader = header
    }

    override fun getStickySection(): StickySection? = section

    override fun setStickySection(section: StickySection?) {
        this.section = section
    }
}

/** The native side of a `<sticky-header>`: a StickyHeaderLayout holding its children. */
class UniNativeStickyHeaderImpl(id: Int, page: Page) : ChildContainerNode(id, page) {
    /**
     * Null until createNativeView runs, so getHostView and getChildContainer give null before
     * that.
     */
    var nativeView: StickyHeaderLayout? = null

    override fun createNativeView(context: Context) {
        nativeView = StickyHeaderLayout(context)
    }

    override fun getHostView(): NativeViewElement? = nativeView

    override fun getChildContainer(): ParentNode? = nativeView
}

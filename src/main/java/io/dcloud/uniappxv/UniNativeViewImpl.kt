package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.ui.ChildViewContainer

/**
 * The native side of a `<view>`: a ChildViewContainer, or when flattened (API 29 and later) a
 * NodeContainer drawn into its parent's view. Its children go into that container.
 */
class UniNativeViewImpl(id: Int, page: Page) : ChildContainerNode(id, page) {
    var nativeView: NativeViewElement? = null

    override fun createNativeView(context: Context) {
        // The flattened NodeContainer is used only from API 29; otherwise a ChildViewContainer is
        // always used.
        nativeView = if (shouldFlatten() && VersionUtils.isQOrLater()) NodeContainer() else ChildViewContainer(context)
    }

    override fun getHostView(): NativeViewElement? = nativeView

    override fun getAndroidView(): View? = nativeView?.androidView

    /**
     * Null before createNativeView, or when the native view is not a ParentNode.
     */
    override fun getChildContainer(): ParentNode? = nativeView as? ParentNode
}

package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * The native side of an element that shows an Android view made elsewhere (bindView): a
 * NativeViewWrapper that gives the view the element's frame. A view bound after the element went
 * into its parent is hung into the parent's view group then. Attributes go to the element.
 */
class NativeAndroidViewImpl(id: Int, page: Page) : NativeViewBase(id, page) {
    val wrapper = NativeViewWrapper()

    /**
     * There is nothing to create here: the view arrives later through bindView.
     */
    override fun createNativeView(context: Context) {
    }

    override fun getHostView(): NativeViewElement = wrapper

    override fun getAndroidView(): View? = wrapper.androidView

    fun bindView(view: View) {
        // An earlier view is taken out of its parent so it is not left showing beside the new one.
        wrapper.androidView?.let { old -> (old.parent as? ViewGroup)?.removeView(old) }
        wrapper.bindView(view)
        // Null while the wrapper has no parent view; attaching then happens when it goes in.
        wrapper.realParentView?.let { NodeContainer.attachNativeViews(wrapper, it, -1, 0, 0) }
    }

    /**
     * With no element set, every attribute is reported as unhandled.
     */
    override fun handleAttribute(key: String, value: Any?): Boolean = layoutListener?.setAttrProp(key, value) ?: false
}

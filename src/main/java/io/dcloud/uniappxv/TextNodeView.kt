/*
 * Native node for a text element. It creates the Android view and then passes attribute changes
 * and text layouts through to it as a SelectableTextNode. nativeView stays null until
 * createNativeView runs. Before that, each setter is a no-op and each getter returns null. After
 * that, the `as SelectableTextNode?` casts throw if the held view does not implement that type.
 * The "value" attribute does not touch the view. It goes through the page's text layout for this
 * node.
 */
package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ValueHelper

class TextNodeView(id: Int, holder: ActivityHolder) : NativeViewBase(id, holder),
    UniNativeTextView {
    override fun getHostView(): NativeViewElement? {
        return nativeView as NativeViewElement?
    }

    var nativeView: Any? = null

    override fun createNativeView(context: Context) {
        // The flattened ModernTextView is used only on Q or later; every other case gets
        // SelectableTextView.
        val container = if (shouldFlatten()) {
            // When shouldFlatten is true on a device before Q, null falls through, and that case
            // also ends up with SelectableTextView.
            if (VersionUtils.isQOrLater())
                ModernTextView()
            else null
        } else null
        nativeView = container ?: SelectableTextView(context)
    }

    override fun handleAttribute(k: String, v: Any?): Boolean {
        when (k) {
            "user-select", "selectable" -> {
                selectable(ValueHelper.toBoolean(v))
                return true
            }

            "value" -> {
                // The text goes to the page's text layout of this node, which this view shows.
                page.getTextLayoutById(nodeId)?.setText(ValueHelper.value2String(v), true)
                return true
            }

            "vertical-align" -> {
                // "top" is given to value2String as the default value.
                verticalAlign(ValueHelper.value2String(v, "top"))
                return true
            }
        }
        // Returns false for any other key, marking it as not handled here.
        return false
    }

    override fun getAndroidView(): View? {
        // Returns null when nothing has been created yet, or when the held object is not a View.
        return nativeView as? View
    }

    override fun content(layout: UniTextLayout): UniNativeTextView {
        // Passes the underlying native layout to the view, not the UniTextLayout wrapper.
        val layout = layout.nativeLayout
        (nativeView as SelectableTextNode?)?.setNativeLayout(layout)
        return this
    }

    override fun selectable(isSelectable: Boolean): UniNativeTextView {
        (nativeView as SelectableTextNode?)?.setUserSelect(isSelectable)
        return this
    }

    /**
     * Sets the same flag as selectable.
     */
    override fun userSelect(userSelect: Boolean): UniNativeTextView {
        (nativeView as SelectableTextNode?)?.setUserSelect(userSelect)
        return this
    }

    override fun verticalAlign(value: String): UniNativeTextView {
        (nativeView as SelectableTextNode?)?.setVerticalAlign(value)
        return this
    }

    /**
     * Returns null for any key other than these, or when the view has not been created.
     */
    override fun getAnyAttribute(k: String): Any? {
        return when (k) {
            "vertical-align" -> (nativeView as SelectableTextNode?)?.getVerticalAlignValue()
            "user-select", "selectable" -> (nativeView as SelectableTextNode?)?.getUserSelectEnabled()
            else -> null
        }
    }
}

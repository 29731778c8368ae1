package io.dcloud.uniappxv

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.collection.SparseArrayCompat
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniCSSVisibilityType
import io.dcloud.uniappxv.runtime.UniNativeBaseView
import io.dcloud.uniappxv.runtime.UniNativeBorderColors
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBorderStyles
import io.dcloud.uniappxv.runtime.UniNativeOverflowType
import io.dcloud.uniappxv.runtime.UniNativeSlotType
import io.dcloud.uniappxv.ui.ChildViewContainer
import io.dcloud.uniappxv.utils.ValueHelper

/**
 * The native side of an element (its node id), made by its page. createNativeView makes the
 * element that shows it (getHostView), a view or a node drawn into its parent's view. Styles come
 * in by property id through setStyleAny and are kept for getStyleAny; the background, border and
 * radii are drawn by a BorderDrawable set as the host's background. layout gives the host its
 * frame.
 */
abstract class NativeViewBase(@JvmField val nodeId: Int, @JvmField val page: Page) : UniNativeBaseView {
    /** The same page, under the name subclasses use. */
    val context: Page
        get() = page

    /** Whether the page asked for a node drawn into its parent instead of a view. */
    var flatten = false

    /** The radius styles set, by property id. */
    @JvmField var radiusValues: SparseArrayCompat<UniCSSUnitValue>? = null

    /**
     * Every value is kept, even for ids not applied below, so getStyleAny returns what was set.
     */
    private val styles = SparseArrayCompat<Any?>()
    private var border: BorderDrawable? = null
    /**
     * In pixels, indexed 0 top, 1 right, 2 bottom, 3 left.
     */
    protected val padding = IntArray(4)

    fun shouldFlatten(): Boolean = flatten

    private val ext = io.dcloud.uts.Map<String, Any?>() // template runtime

    override fun ext(): io.dcloud.uts.Map<String, Any?> = ext

    // scroll-view
    /** The element it shows, set when the element takes it as its native view. */
    @JvmField var element: StyledElement? = null

    fun getElement(): StyledElement? = element

    /** Its Android view while that is in a window. */
    val attachedView: View?
        get() = getAndroidView()?.takeIf { it.isAttachedToWindow }

    abstract fun createNativeView(context: Context)

    override fun getHostView(): NativeViewElement? = null

    override fun getAndroidView(): View? = getHostView()?.androidView

    open fun addChild(child: UniNativeBaseView) {
    }

    open fun insertBefore(child: UniNativeBaseView, ref: UniNativeBaseView?) {
    }

    open fun removeChild(child: UniNativeBaseView) {
    }

    open fun layout(size: LayoutSize) {
        getHostView()?.setLayoutSize(size)
    }

    override fun setAnyAttribute(key: String, value: Any?) {
        // scroll-view
        if (key == "slot") slotType = UniNativeSlotType.from(value)
        handleAttribute(key, value)
    }

    private var slotType: UniNativeSlotType? = null

    override fun getSlot(): UniNativeSlotType? = slotType

    /** True when the key is an attribute of this kind of view. */
    open fun handleAttribute(key: String, value: Any?): Boolean = false

    open fun getAnyAttribute(name: String): Any? = null

    // rich text
    /** The element this view shows; the view's own events (e.g. a rich text's itemclick) go to its listeners. */
    var layoutListener: StyledElement? = null

    /** The style as text; null when it is not set. */
    open fun getStyleString(key: Int): String? = getStyleAny(key)?.toString()

    override fun getStyleAny(key: Int): Any? = styles[key]

    override fun setStyleAny(key: Int, value: Any?) {
        styles.put(key, value)
        // Without a host the value is only stored, not applied.
        val host = getHostView() ?: return
        when (key) {
            19, 20, 21, 22 -> {
                // padding top, right, bottom, left
                padding[key - 19] = ValueHelper.value2px(unitValue(value)).toInt()
                // setPadding takes left, top, right, bottom.
                host.setPadding(padding[3], padding[0], padding[1], padding[2])
            }
            24, 27, 30, 33, 36 -> {
                // border-width, then the top, right, bottom and left widths
                val px = ValueHelper.value2px(ValueHelper.getFloat(value))
                // For example, key 33 gives (33 - 27) / 3 = 2, which maps to side 3, the bottom.
                borderSides(key, 24, 27, 3) { side -> border().widths[side] = px }
            }
            25, 28, 31, 34, 37 -> {
                if (value is UniNativeBorderStyles) {
                    // Per-side values arrive as one object; the border arrays use 0 left, 1 top, 2
                    // right, 3 bottom.
                    border().styles.apply { this[0] = value.left; this[1] = value.top; this[2] = value.right; this[3] = value.bottom }
                } else {
                    val style = UniNativeBorderStyle.from(value)
                    borderSides(key, 25, 28, 3) { side -> border().styles[side] = style }
                }
            }
            58, 56, 63, 62, 61 -> {
                if (value is UniNativeBorderColors) {
                    border().colors.apply { this[0] = value.left; this[1] = value.top; this[2] = value.right; this[3] = value.bottom }
                } else {
                    // An Int is taken as a colour already; anything else is parsed, with 0 as the
                    // fallback.
                    val color = value as? Int ?: ValueHelper.valueToColor(value, 0)
                    when (key) {
                        // 58 sets all four sides at once.
                        58 -> border().colors.fill(color)
                        56 -> border().colors[1] = color
                        63 -> border().colors[2] = color
                        62 -> border().colors[3] = color
                        else -> border().colors[0] = color
                    }
                }
            }
            57, 59, 60, 54, 55 -> {
                val radius = value as? UniCSSUnitValue
                val values = radiusValues ?: SparseArrayCompat<UniCSSUnitValue>().also { radiusValues = it }
                // A null or non-unit value removes the corner, so it no longer counts toward
                // clipping.
                if (radius == null) values.remove(key) else values.put(key, radius)
                border().setRadius(
                    when (key) {
                        57 -> Corner.ALL
                        59 -> Corner.TOP_LEFT
                        60 -> Corner.TOP_RIGHT
                        54 -> Corner.BOTTOM_LEFT
                        else -> Corner.BOTTOM_RIGHT
                    },
                    radius
                )
                // Clipping depends on whether any radius remains after this change.
                updateClip(host)
            }
            64, 65 -> border().backgroundColor = value as? Int ?: ValueHelper.valueToColor(value, 0)
            49 -> {
                val z = ValueHelper.getInt(value)
                host.zIndex = z
                // Only a real view is reordered in its parent; otherwise only the host's zIndex
                // changes.
                if (host.isRealNativeView) (host.realParentView as? ChildViewContainer)?.setViewZIndex(host.androidView, z)
            }
            // Hidden keeps the element's space (INVISIBLE, not GONE).
            52 -> host.visibility = if (UniCSSVisibilityType.from(value) == UniCSSVisibilityType.HIDDEN) View.INVISIBLE else View.VISIBLE
            53 -> {
                (host as? OverflowView)?.overflow = UniNativeOverflowType.from(value)
                updateClip(host)
            }
            // Falls back to 1, fully opaque, when the value cannot be read.
            93 -> host.alpha = ValueHelper.getFloat(value, 1f)
        }
        // Skipped while no style has created a border drawable.
        border?.invalidateSelf()
    }

    /** Runs set for each side (0 left, 1 top, 2 right, 3 bottom) that key names. */
    private inline fun borderSides(key: Int, allKey: Int, topKey: Int, step: Int, set: (Int) -> Unit) {
        if (key == allKey) {
            for (side in 0..3) set(side)
        } else {
            // top, right, bottom, left follow each other step ids apart
            set(intArrayOf(1, 2, 3, 0)[(key - topKey) / step])
        }
    }

    private fun unitValue(value: Any?): Float = if (value is UniCSSUnitValue) value.value else ValueHelper.getFloat(value)

    /**
     * Created on first use only. Until then the host keeps its own background and outline.
     */
    private fun border(): BorderDrawable {
        border?.let { return it }
        val drawable = BorderDrawable()
        border = drawable
        getHostView()?.let { host ->
            host.setBackground(drawable)
            // The outline follows the drawable's shape; updateClip clips to it.
            host.androidView?.outlineProvider = ShapeOutlineProvider(drawable)
        }
        return drawable
    }

    /** A view with hidden overflow and rounded corners clips its children to its outline. */
    private fun updateClip(host: NativeViewElement) {
        val view = host.androidView ?: return
        // Anything but visible overflow counts as hidden, including a host that is not an
        // OverflowView.
        val hidden = (host as? OverflowView)?.getResolvedOverflow() != UniNativeOverflowType.VISIBLE
        // Clipping also needs at least one radius to be set.
        view.clipToOutline = hidden && radiusValues?.isEmpty == false
        view.invalidateOutline()
    }

    override fun destroy() {
        // Without a host there is nothing to detach or destroy.
        val host = getHostView() ?: return
        (host.parentView)?.detachChild(host)
        host.destroy()
    }
}

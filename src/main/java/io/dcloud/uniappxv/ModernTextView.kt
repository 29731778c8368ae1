package io.dcloud.uniappxv

import android.text.Layout

/**
 * A flattened `<text>`: its layout is recorded into the node's content, drawn into its parent's
 * view, at the top, middle or bottom of the content box (vertical-align).
 */
class ModernTextView : BaseNodeView(), SelectableTextNode {
    private var layout: Layout? = null
    private var userSelect = false
    private var verticalAlign = "top"

    override fun setNativeLayout(layout: Layout?) {
        this.layout = layout
        // A new layout changes only the content; the position and background are kept.
        markDirty(InvalidateReason.CONTENT)
    }

    override fun setUserSelect(enabled: Boolean) {
        userSelect = enabled
    }

    override fun getUserSelectEnabled(): Boolean = userSelect

    override fun setVerticalAlign(verticalAlign: String) {
        this.verticalAlign = verticalAlign
        markDirty(InvalidateReason.CONTENT)
    }

    override fun getVerticalAlignValue(): String = verticalAlign

    /**
     * Without a layout or a frame, the old content is dropped rather than drawn stale.
     */
    override fun updateContent() {
        val layout = layout
        val size = layoutSize
        if (layout == null || size == null) {
            contentNode?.discard()
            return
        }
        // This is the free height inside the padding. For a frame 100 high, padding 10 and 10, and
        // text 50, it is 30, so "middle" draws at 15. It is negative when the text is taller,
        // which moves it up.
        val space = size.height - padding.top - padding.bottom - layout.height
        // Any other value, "top" included, draws at the top.
        val top = when (verticalAlign) {
            "middle" -> space / 2f
            "bottom" -> space.toFloat()
            else -> 0f
        }
        getContentNode().record { canvas ->
            canvas.translate(0f, top)
            layout.draw(canvas)
        }
    }
}

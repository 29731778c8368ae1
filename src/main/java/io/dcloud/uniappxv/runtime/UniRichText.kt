package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

/** The native view of a `<rich-text>`: it shows html; its text may be selected and copied. */
interface UniNativeRichTextNativeView : UniNativeBaseView {
    fun html(text: String)

    fun userSelect(enabled: Boolean)

    /**
     * Colours here and in selectionHandleColor are ARGB ints.
     */
    fun selectionBackgroundColor(argb: Int)

    fun selectionHandleColor(argb: Int)

    /** False when nothing could be selected. */
    fun selectAll(): Boolean

    fun clearSelection()

    /**
     * The current selection as plain text and html, with flags for whether it holds a table or an
     * image.
     */
    fun getSelectionCopyContent(): RichTextSelectionCopyContent

    /** The selected text's rects in the view, in px. */
    fun getSelectionRects(): UTSArray<RichTextSelectionRect>
}

/** The image (src) or link (href) of the rich text that was tapped; the other one is null. */
class UniNativeRichTextNativeViewOnClickEventDetail(val src: String?, val href: String?)

/** A tap on an image or a link of the rich text: "itemclick" on its element. */
class UniNativeRichTextNativeViewOnClickEvent(val detail: UniNativeRichTextNativeViewOnClickEventDetail) : UniEvent("itemclick")

/** The selected part of the rich text, as plain text and as html. */
data class RichTextSelectionCopyContent(
    val plainText: String = "",
    val htmlFragment: String = "",
    val hasTable: Boolean = false,
    val hasImage: Boolean = false,
)

/**
 * Edges in px, in the view's coordinates, as getSelectionRects returns them.
 */
data class RichTextSelectionRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

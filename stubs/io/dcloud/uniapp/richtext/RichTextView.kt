// Stand-in for the rich-text engine library's view (io.dcloud.uniapp.richtext.RichTextView, which
// renders html with a native engine): it needs no native library; it hands the html on to
// android.text.Html and shows the result as a TextView. Its members are those the runtime reaches
// by reflection (RichTextFactory, RichTextViewWrapper, RichTextView, RichTextNativeViewImpl).
package io.dcloud.uniapp.richtext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Html
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.roundToInt

class RichTextView(context: Context) : TextView(context) {
    private var styleConfig = RichTextStyleConfig()
    private var linkClickListener: RichTextViewLinkClickListener? = null
    private var imageClickListener: RichTextViewImageClickListener? = null
    private var heightChangedListener: RichTextViewHeightChangedListener? = null
    private var imageLoader: RichTextImageLoader? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var reportedHeight = -1

    init {
        applyStyle()
    }

    fun getRichTextStyleConfig(): RichTextStyleConfig = styleConfig

    fun setRichTextStyleConfig(config: RichTextStyleConfig) {
        styleConfig = config
        applyStyle()
    }

    fun setHtml(html: String) {
        setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, { source -> HtmlImage(source.orEmpty()) }, null), BufferType.SPANNABLE)
    }

    fun setOnLinkClickListener(listener: RichTextViewLinkClickListener?) {
        linkClickListener = listener
    }

    fun setOnImageClickListener(listener: RichTextViewImageClickListener?) {
        imageClickListener = listener
    }

    fun setOnHeightChangedListener(listener: RichTextViewHeightChangedListener?) {
        heightChangedListener = listener
    }

    /** Loads the images of html set from now on. */
    fun setImageLoader(loader: RichTextImageLoader?) {
        imageLoader = loader
    }

    /** The view shows nothing more and loads nothing more. */
    fun close() {
        imageLoader = null
        text = ""
    }

    /** The content's height in px at the view's width: its lines and vertical padding. */
    fun getContentHeightPx(): Int {
        val textLayout = layout ?: return 0
        return textLayout.height + compoundPaddingTop + compoundPaddingBottom
    }

    fun setSelectable(selectable: Boolean) {
        setTextIsSelectable(selectable)
    }

    fun setSelectionBackgroundColor(color: Long) {
        highlightColor = color.toInt()
    }

    fun setSelectionHandleColor(color: Long) {
        listOf(textSelectHandle, textSelectHandleLeft, textSelectHandleRight).forEach { it.setTint(color.toInt()) }
    }

    fun selectAll(): Boolean {
        val content = text as? Spannable ?: return false
        if (content.isEmpty()) return false
        Selection.selectAll(content)
        return true
    }

    fun clearSelection() {
        (text as? Spannable)?.let { Selection.removeSelection(it) }
    }

    fun getSelectionCopyContent(): SelectionCopyContent {
        val content = text as? Spanned ?: return SelectionCopyContent("", "", false, false)
        val selected = content.subSequence(minOf(selectionStart, selectionEnd).coerceAtLeast(0), maxOf(selectionStart, selectionEnd).coerceAtLeast(0)) as Spanned
        return SelectionCopyContent(
            selected.toString(),
            if (selected.isEmpty()) "" else Html.toHtml(selected, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE),
            false,
            selected.getSpans(0, selected.length, ImageSpan::class.java).isNotEmpty()
        )
    }

    /** One rect per selected line, in the view's px. */
    fun getSelectionRects(): List<SelectionRect> {
        val textLayout = layout ?: return emptyList()
        val start = minOf(selectionStart, selectionEnd)
        val end = maxOf(selectionStart, selectionEnd)
        if (start < 0 || start == end) return emptyList()
        return (textLayout.getLineForOffset(start)..textLayout.getLineForOffset(end)).mapNotNull { line ->
            val from = maxOf(start, textLayout.getLineStart(line))
            val to = minOf(end, textLayout.getLineEnd(line))
            if (from >= to) return@mapNotNull null
            val left = textLayout.getPrimaryHorizontal(from)
            val right = if (to == textLayout.getLineEnd(line)) textLayout.getLineRight(line) else textLayout.getPrimaryHorizontal(to)
            SelectionRect(
                left + totalPaddingLeft, (textLayout.getLineTop(line) + totalPaddingTop).toFloat(),
                right + totalPaddingLeft, (textLayout.getLineBottom(line) + totalPaddingTop).toFloat()
            )
        }
    }

    /** A tap (down and up without moving) on a link or an image goes to its listener. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                if (itemAt(event.x, event.y) != null) {
                    super.onTouchEvent(event)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> if (abs(event.x - downX) <= touchSlop && abs(event.y - downY) <= touchSlop) {
                when (val item = itemAt(event.x, event.y)) {
                    is ImageSpan -> imageClickListener?.onImageClick(item.source.orEmpty())
                    is URLSpan -> linkClickListener?.onLinkClick(item.url)
                }
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        reportHeight()
    }

    /** The image or else the link under (x, y) in the view. */
    private fun itemAt(x: Float, y: Float): Any? {
        val textLayout = layout ?: return null
        val content = text as? Spanned ?: return null
        val line = textLayout.getLineForVertical((y - totalPaddingTop + scrollY).toInt())
        val lineX = x - totalPaddingLeft + scrollX
        if (lineX < textLayout.getLineLeft(line) || lineX > textLayout.getLineRight(line)) return null
        val offset = textLayout.getOffsetForHorizontal(line, lineX)
        return content.getSpans(offset, offset, ImageSpan::class.java).firstOrNull()
            ?: content.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
    }

    private fun reportHeight() {
        if (layout == null) return
        val height = getContentHeightPx()
        if (height != reportedHeight) {
            reportedHeight = height
            heightChangedListener?.onHeightChanged(height)
        }
    }

    /** Font, size, line height (a ratio of the font size, or CSS px) and colours of the config. */
    private fun applyStyle() {
        val config = styleConfig
        val density = resources.displayMetrics.density
        typeface = Typeface.create(config.fontFamily.firstOrNull() ?: "sans-serif", Typeface.NORMAL)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.fontSize)
        val lineHeightPx = if (config.lineHeightIsRatio) config.lineHeight * config.fontSize * density else config.lineHeight * density
        if (lineHeightPx > 0f) lineHeight = lineHeightPx.roundToInt()
        setTextColor(config.defaultTextColor.toInt())
        setBackgroundColor(config.richTextBackgroundColor.toInt())
    }

    /** An image of the html: empty until its bitmap comes from the image loader, then its size in CSS px, at most the view's width. */
    private inner class HtmlImage(source: String) : Drawable(), RichTextImageTarget {
        private var bitmap: Bitmap? = null

        init {
            imageLoader?.load(source, this)
        }

        override fun onImageLoaded(bitmap: Bitmap) {
            this.bitmap = bitmap
            val density = resources.displayMetrics.density
            var imageWidth = bitmap.width * density
            var imageHeight = bitmap.height * density
            val maxWidth = (width - totalPaddingLeft - totalPaddingRight).toFloat()
            if (maxWidth > 0f && imageWidth > maxWidth) {
                imageHeight = imageHeight * maxWidth / imageWidth
                imageWidth = maxWidth
            }
            setBounds(0, 0, imageWidth.roundToInt(), imageHeight.roundToInt())
            // lays the text out again around the image's size
            setText(text, BufferType.SPANNABLE)
        }

        override fun onImageFailed() {
        }

        override fun draw(canvas: Canvas) {
            bitmap?.let { canvas.drawBitmap(it, null, bounds, null) }
        }

        override fun setAlpha(alpha: Int) {
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}

/** The selected part: its text, its html, whether it holds a table or an image. */
class SelectionCopyContent(val plainText: String, val htmlFragment: String, val hasTable: Boolean, val hasImage: Boolean)

class SelectionRect(val left: Float, val top: Float, val right: Float, val bottom: Float)

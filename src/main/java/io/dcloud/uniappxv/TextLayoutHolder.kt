package io.dcloud.uniappxv

import android.graphics.Color
import android.text.Layout
import android.text.SpannableStringBuilder
import androidx.collection.SparseArrayCompat
import io.dcloud.uniappxv.bridge.ElementEngine
import io.dcloud.uniappxv.bridge.UniNativeMeasureMode
import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSTextDecorationStyle
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniLayoutConstraintSize
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.runtime.UniNativeTextView
import io.dcloud.uniappxv.runtime.UniTextLayout
import io.dcloud.uniappxv.utils.ValueHelper
import kotlin.math.min

/**
 * The text of a `<text>` element with its text styles (TextLayouts reads the fields),
 * and the native layout made from them. Lengths are in device px; measure and setLayoutWidth take
 * and give css px, as the page's layout uses them. Codes: font-style 0 normal, 1 italic; text-align
 * 0 left, 1 center, 2 right; white-space 0 normal, 1 nowrap, 2 pre, 3 pre-wrap, 4 pre-line;
 * text-overflow 0 clip, 1 ellipsis; text-decoration-line 0 none, 1 underline, 2 overline,
 * 3 line-through; -1 is unset.
 */
class TextLayoutHolder(private val page: Page, @JvmField val nodeId: Int) : UniTextLayout {
    /** The text. */
    @JvmField var text: CharSequence? = ""
    /** font-size */
    @JvmField var fontSize: Float = ValueHelper.value2px(DEFAULT_FONT_SIZE)
    /** line-height, below 0 for normal. */
    @JvmField var lineHeight: Float = -1f
    /** letter-spacing */
    @JvmField var letterSpacing: Float = 0f
    /** background-color */
    @JvmField var backgroundColor: Int = Color.TRANSPARENT
    /** color */
    @JvmField var color: Int = Color.BLACK
    /** text-overflow */
    @JvmField var textOverflow: Int = 0
    /** white-space */
    @JvmField var whiteSpace: Int = 0
    @JvmField var alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    @JvmField var textShadow: UniCSSTextShadow? = null
    /** font-family */
    @JvmField var fontFamily: String? = null
    /** font-style */
    @JvmField var fontStyle: Int = -1
    /** font-weight */
    @JvmField var fontWeight: Int = -1
    /** text-decoration-line */
    @JvmField var textDecorationLine: Int = 0
    /** The text layouts appended to this one, shown after its text. */
    @JvmField var appended: MutableList<UniTextLayout>? = null
    /** max-lines, 0 for no limit. */
    @JvmField var maxLines: Int = 0

    /** The font-size (69), line-height (72) and letter-spacing (73) as set, for the px values that depend on them. */
    @JvmField var textStyles: SparseArrayCompat<UniCSSUnitValue>? = null

    /**
     * The width is unbounded and the mode Undefined until the first layout is made.
     */
    private var lastWidth = UNBOUNDED
    private var lastWidthMode = UniNativeMeasureMode.Undefined

    override val elementId: Int
        get() = nodeId

    override var nativeLayout: Layout? = null
        private set

    /**
     * Rebuilds at the last width after a change dropped the layout.
     */
    override fun createNativeLayoutIfNeeded(): Layout? = nativeLayout ?: createNativeLayout(lastWidth, lastWidthMode)

    /** The layout of the text at most (AtMost), exactly (Exactly) or regardless of (Undefined) width px. */
    override fun createNativeLayout(width: Float, widthMode: UniNativeMeasureMode?): Layout? {
        val mode = widthMode ?: UniNativeMeasureMode.Undefined
        // Undefined measures against Int.MAX_VALUE. Other widths are truncated: 120.9 px becomes
        // 120.
        val px = if (mode == UniNativeMeasureMode.Undefined) Int.MAX_VALUE else width.toInt()
        // The boring layout is tried only without appended layouts. A null from it falls back to a
        // static layout with spans.
        val boring = if (appended.isNullOrEmpty()) TextLayouts.createBoringLayout(this, px, mode, page) else null
        val layout = boring ?: TextLayouts.createStaticLayout(
            SpannableStringBuilder().also { TextLayouts.applySpans(it, this, page) }, this, px, mode
        )
        // Remembered for createNativeLayoutIfNeeded after a change.
        lastWidth = width
        lastWidthMode = mode
        nativeLayout = layout
        return layout
    }

    override fun setLayoutWidth(width: Float, border: EdgeInsets, padding: EdgeInsets) {
        // Content width in css px, then device px: 200 less 1+1 border and 10+10 padding gives 178
        // css px.
        val px = ValueHelper.value2px(width - border.left - border.right - padding.left - padding.right)
        // The same whole-px width keeps the current layout and skips showing it again.
        if (nativeLayout?.width == px.toInt()) return
        createNativeLayout(px, UniNativeMeasureMode.Exactly)
        showInView()
    }

    /** The size of the text's lines in the given css px constraints; its view then shows them. */
    override fun measure(parentSize: UniLayoutConstraintSize): UniLayoutSize {
        val layout = createNativeLayout(ValueHelper.value2px(parentSize.width), parentSize.widthMode)!!
        val height = ValueHelper.value2dip(layout.height)
        showInView()
        return UniLayoutSize(
            ValueHelper.value2dip(layout.width),
            when (parentSize.heightMode) {
                UniNativeMeasureMode.Exactly -> parentSize.height
                UniNativeMeasureMode.AtMost -> min(height, parentSize.height)
                else -> height
            }
        )
    }

    /** Its element's native view shows the layout, on the page's queue. */
    private fun showInView() {
        page.runOnPage {
            // The task runs later. A change in between may have dropped the layout, so it is
            // rebuilt first.
            createNativeLayoutIfNeeded()
            (page.findNativeView(nodeId) as? UniNativeTextView)?.content(this)
        }
    }

    /**
     * The layout is made again; with sync at once, at the width it last had, and shown, and the
     * page is laid out again, so the element's frame follows its lines.
     */
    private fun changed(sync: Boolean = false) {
        // Without sync the layout is only dropped. The next measure or createNativeLayoutIfNeeded
        // makes it again.
        nativeLayout = null
        if (sync) {
            showInView()
            // The page is laid out again so the element's frame follows the new lines.
            ElementEngine.update(page)
        }
    }

    override fun setMaxLines(maxLines: Int) = setMaxLines(maxLines, false)

    /** needSync: shown now at the last width, not only at the next measure. */
    override fun setMaxLines(maxLines: Int, needSync: Boolean) {
        this.maxLines = maxLines
        changed(needSync)
    }

    override fun setText(text: String) = setText(text, false)

    override fun setText(text: String, needSync: Boolean) {
        this.text = text
        changed(needSync)
    }

    private fun unitStyle(key: Int, value: UniCSSUnitValue?) {
        val styles = textStyles ?: SparseArrayCompat<UniCSSUnitValue>().also { textStyles = it }
        if (value == null) styles.remove(key) else styles.put(key, value)
        // font-size comes first: line-height and letter-spacing in em or % depend on it.
        val size = styles[69]
        fontSize = if (size != null) toPx(size, ValueHelper.value2px(DEFAULT_FONT_SIZE)) else ValueHelper.value2px(DEFAULT_FONT_SIZE)
        val lineHeight = styles[72]
        this.lineHeight = when {
            lineHeight == null -> -1f
            // Unit 0 is a unitless factor: 1.5 with a 20 px font gives 30 px.
            lineHeight.unit == 0 -> lineHeight.value * fontSize
            else -> toPx(lineHeight, fontSize)
        }
        letterSpacing = styles[73]?.let { toPx(it, fontSize) } ?: 0f
        // Unit styles drop the layout but do not show it at once.
        changed()
    }

    /** A length in device px; em and % of emPx. */
    private fun toPx(value: UniCSSUnitValue, emPx: Float): Float = when (value.unit) {
        // rpx against a 750-wide design.
        3 -> ValueHelper.rpx2px(value.value, 750f)
        4 -> value.value / 100f * emPx
        5 -> value.value * emPx
        // Unit 6 is relative to the default 16 css px, not to the current font-size: 2 gives 32
        // css px in device px.
        6 -> value.value * ValueHelper.value2px(DEFAULT_FONT_SIZE)
        else -> ValueHelper.value2px(value.value)
    }

    override fun setFontSize(fontSize: UniCSSUnitValue) = unitStyle(69, fontSize)

    override fun setFontSize(value: Number, unit: Int) = setFontSize(UniCSSUnitValue(value.toFloat(), unit))

    override fun setFontSize(fontSize: String) = setFontSize(ValueHelper.parseUniCSSUnitValue(fontSize, DEFAULT_FONT_SIZE))

    override fun setLineHeight(lineHeight: String) {
        // A plain number such as "1.5" is a unitless factor. "normal" clears the value.
        val number = lineHeight.trim().toFloatOrNull()
        when {
            lineHeight.trim() == "normal" -> setLineHeight(UniCSSLineHeightType.Normal)
            number != null -> setLineHeight(UniCSSUnitValue(number, 0))
            else -> setLineHeight(ValueHelper.parseUniCSSUnitValue(lineHeight, DEFAULT_FONT_SIZE))
        }
    }

    override fun setLineHeight(lineHeight: UniCSSUnitValue) = unitStyle(72, lineHeight)

    override fun setLineHeight(lineHeight: Number, unit: Int) = setLineHeight(UniCSSUnitValue(lineHeight.toFloat(), unit))

    /**
     * Normal removes the stored value, so lineHeight goes back to -1.
     */
    override fun setLineHeight(lineHeight: UniCSSLineHeightType) = unitStyle(72, null)

    override fun setColor(color: Int) {
        this.color = color
        changed()
    }

    override fun setColor(color: String) = setColor(ValueHelper.valueToColor(color, Color.BLACK))

    override fun setTextAlign(align: Int) {
        alignment = when (align) {
            1 -> Layout.Alignment.ALIGN_CENTER
            // right (and end, from the text setter) maps to ALIGN_OPPOSITE, which is the right
            // edge in left-to-right text.
            2 -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        changed()
    }

    override fun setTextAlign(align: String) = setTextAlign(
        when (align.trim()) {
            "center" -> 1
            "right", "end" -> 2
            else -> 0
        }
    )

    override fun setFontStyle(fontStyle: Int) {
        this.fontStyle = fontStyle
        changed()
    }

    /**
     * Any other value is normal (0).
     */
    override fun setFontStyle(fontStyle: String) = setFontStyle(if (fontStyle.trim() == "italic" || fontStyle.trim() == "oblique") 1 else 0)

    /**
     * bolder and lighter are fixed weights here. Unreadable text gives 400.
     */
    override fun setFontWeight(fontWeight: String) = setFontWeight(
        when (fontWeight.trim()) {
            "bold", "bolder" -> 700
            "lighter" -> 300
            else -> fontWeight.trim().toIntOrNull() ?: 400
        }
    )

    override fun setFontWeight(fontWeight: Number) {
        this.fontWeight = fontWeight.toInt()
        changed()
    }

    override fun setFontFamily(fontFamily: String) {
        this.fontFamily = fontFamily
        changed()
    }

    override fun setLetterSpacing(spacing: String) = setLetterSpacing(ValueHelper.parseUniCSSUnitValue(spacing, 0f))

    override fun setLetterSpacing(value: Number, unit: Int) = setLetterSpacing(UniCSSUnitValue(value.toFloat(), unit))

    override fun setLetterSpacing(spacing: UniCSSUnitValue) = unitStyle(73, spacing)

    override fun setBackgroundColor(color: Int) {
        backgroundColor = color
        changed()
    }

    override fun setWhiteSpace(whiteSpace: Int) {
        this.whiteSpace = whiteSpace
        changed()
    }

    override fun setWhiteSpace(whiteSpace: String) = setWhiteSpace(
        when (whiteSpace.trim()) {
            "nowrap" -> 1
            "pre" -> 2
            "pre-wrap" -> 3
            "pre-line" -> 4
            else -> 0
        }
    )

    override fun setTextDecorationLine(type: Int) {
        textDecorationLine = type
        changed()
    }

    override fun setTextShadow(shadow: UniCSSTextShadow) {
        textShadow = shadow
        changed()
    }

    /** "offset-x offset-y [blur] [color]" in px, the color before or after the lengths. */
    override fun setTextShadow(shadow: String) {
        // The color is the first hex, rgb/rgba or lowercase word. "2 2 3 #333333" gives lengths 2,
        // 2, 3 and #333333; missing lengths are 0.
        val color = Regex("#\\w+|rgba?\\([^)]*\\)|[a-z]+").find(shadow)
        val lengths = shadow.replace(color?.value ?: "", " ").trim().split(Regex("\\s+")).map { ValueHelper.getFloat(it) }
        setTextShadow(
            UniCSSTextShadow(
                lengths.getOrElse(0) { 0f }, lengths.getOrElse(1) { 0f }, lengths.getOrElse(2) { 0f },
                color?.let { ValueHelper.valueToColor(it.value, Color.BLACK) }
            )
        )
    }

    override fun setTextOverflow(overflow: Int) {
        textOverflow = overflow
        changed()
    }

    override fun setTextOverflow(overflow: String) = setTextOverflow(if (overflow.trim() == "ellipsis") 1 else 0)

    /** Android draws text decorations solid only. */
    override fun setTextDecoration(value: UniCSSTextDecorationStyle) {
    }

    override fun append(textLayout: UniTextLayout) {
        (appended ?: ArrayList<UniTextLayout>().also { appended = it }).add(textLayout)
        changed()
    }

    /** A text style by its style property id; false for one that is no text style. */
    override fun applyStyle(property: Int, value: Any?): Boolean {
        // Style property ids. Any other id returns false, and the holder stays unchanged.
        when (property) {
            65 -> setBackgroundColor(ValueHelper.valueToColor(value, Color.TRANSPARENT))
            68 -> setFontFamily(value.toString())
            69 -> if (value is UniCSSUnitValue) setFontSize(value) else setFontSize(value.toString())
            70 -> if (value is Number) setFontStyle(value.toInt()) else setFontStyle(value.toString())
            71 -> if (value is Number) setFontWeight(value) else setFontWeight(value.toString())
            72 -> when (value) {
                is UniCSSUnitValue -> setLineHeight(value)
                is UniCSSLineHeightType -> setLineHeight(value)
                else -> setLineHeight(value.toString())
            }
            73 -> if (value is UniCSSUnitValue) setLetterSpacing(value) else setLetterSpacing(value.toString())
            75 -> setColor(ValueHelper.valueToColor(value, Color.BLACK))
            76 -> if (value is Number) setTextAlign(value.toInt()) else setTextAlign(value.toString())
            79 -> setTextDecorationLine(ValueHelper.getInt(value))
            82 -> if (value is Number) setTextOverflow(value.toInt()) else setTextOverflow(value.toString())
            83 -> if (value is UniCSSTextShadow) setTextShadow(value) else setTextShadow(value.toString())
            84 -> if (value is Number) setWhiteSpace(value.toInt()) else setWhiteSpace(value.toString())
            else -> return false
        }
        return true
    }

    companion object {
        /** css px */
        const val DEFAULT_FONT_SIZE = 16f
        /**
         * Matches the Undefined mode, in which the width is not used.
         */
        private const val UNBOUNDED = Int.MAX_VALUE.toFloat()
    }
}

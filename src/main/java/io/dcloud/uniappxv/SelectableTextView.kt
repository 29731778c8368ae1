package io.dcloud.uniappxv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.text.Layout
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import java.text.BreakIterator

/**
 * The view of a `<text>` that is not flattened: it draws the text's layout inside its padding, at
 * the top, middle or bottom (vertical-align). With user-select a long press selects the word under
 * the finger and a tap clears the selection.
 */
class SelectableTextView(context: Context) : View(context), NativeViewElement, SelectableTextNode, TransformableView {
    private var layout: Layout? = null
    private var layoutSizeValue: LayoutSize? = null
    private var parentNode: ParentNode? = null
    private var realParent: ViewGroup? = null
    private var zIndexValue = 0
    private var fixedValue = false
    private var userSelect = false
    /**
     * Any value other than "middle" or "bottom" draws the text at the top.
     */
    private var verticalAlign = "top"

    /**
     * -1 means no selection. Start and end are always set together, or both reset to -1.
     */
    var selectionStart = -1
        private set
    var selectionEnd = -1
        private set
    /** The selected text, empty for none. */
    val selectedText: CharSequence
        get() = if (selectionStart < 0) "" else layout?.text?.subSequence(selectionStart, selectionEnd) ?: ""

    /**
     * Drawn under the text and translucent, so the selected text stays readable.
     */
    private val selectionPaint = Paint().apply { color = 0x6633B5E5 }
    private val selectionPath = Path()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event keeps the rest of the gesture coming to the detector, but only
        // with user-select on.
        override fun onDown(e: MotionEvent): Boolean = userSelect

        override fun onLongPress(e: MotionEvent) {
            val layout = layout ?: return
            val x = e.x - paddingLeft
            // Measured from the text's top, matching the translate in onDraw, so vertical-align is
            // allowed for.
            val y = e.y - paddingTop - textTop(layout)
            val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y.toInt()), x)
            val words = BreakIterator.getWordInstance().apply { setText(layout.text.toString()) }
            // The press is clamped to the last character, so a press past the end selects the last
            // word. In "hello world", offset 7 gives end 11 and start 6.
            val end = words.following(offset.coerceAtMost(layout.text.length - 1).coerceAtLeast(0))
            val start = words.previous()
            // DONE means there is no word boundary on that side, and nothing gets selected.
            if (end == BreakIterator.DONE || start == BreakIterator.DONE) return
            selectionStart = start
            selectionEnd = end
            performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
            invalidate()
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            clearSelection()
            return true
        }
    })

    fun clearSelection() {
        selectionStart = -1
        selectionEnd = -1
        invalidate()
    }

    /**
     * With user-select off, the view takes no touches, so they go to the views behind it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = userSelect && gestures.onTouchEvent(event)

    override fun setNativeLayout(layout: Layout?) {
        this.layout = layout
        // The new text may be shorter, so the old offsets are dropped rather than kept.
        clearSelection()
    }

    override fun setUserSelect(enabled: Boolean) {
        userSelect = enabled
        if (!enabled) clearSelection()
    }

    override fun getUserSelectEnabled(): Boolean = userSelect

    override fun setVerticalAlign(verticalAlign: String) {
        this.verticalAlign = verticalAlign
        invalidate()
    }

    override fun getVerticalAlignValue(): String = verticalAlign

    /** Where the text starts below the top padding. */
    private fun textTop(layout: Layout): Float {
        // Height 100, padding 10 and 10, and text 50 leave 30, so "middle" starts at 15. A
        // negative space shifts taller text upward.
        val space = height - paddingTop - paddingBottom - layout.height
        return when (verticalAlign) {
            "middle" -> space / 2f
            "bottom" -> space.toFloat()
            else -> 0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout ?: return
        val saved = canvas.save()
        // The skew is applied before the padding translate, so it acts about the view's own
        // origin.
        skewMatrix?.let { canvas.concat(it) }
        canvas.translate(paddingLeft.toFloat(), paddingTop + textTop(layout))
        if (selectionStart >= 0) {
            layout.getSelectionPath(selectionStart, selectionEnd, selectionPath)
            canvas.drawPath(selectionPath, selectionPaint)
        }
        layout.draw(canvas)
        canvas.restoreToCount(saved)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Until a layout size is given, View's normal measuring applies.
        val size = layoutSizeValue ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(size.width, size.height)
    }

    override fun getLayoutSize(): LayoutSize? = layoutSizeValue

    override fun setLayoutSize(size: LayoutSize?) {
        // A null size is ignored, and the previous frame stays.
        layoutSizeValue = size ?: return
        // Measures and lays out at once, because the frame comes from the page's layout, not the
        // parent's pass.
        measure(MeasureSpec.makeMeasureSpec(size.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size.height, MeasureSpec.EXACTLY))
        layout(size.x, size.y, size.x + size.width, size.y + size.height)
        invalidate()
    }

    override fun setParentView(view: ParentNode?) {
        parentNode = view
    }

    override fun getParentView(): ParentNode? = parentNode

    override fun setRealParentView(view: ViewGroup?) {
        realParent = view
    }

    override fun getRealParentView(): ViewGroup? = realParent

    override fun isRealNativeView(): Boolean = true

    override fun onAttach() {
    }

    override fun onDetach() {
    }

    override fun destroy() {
        setParentView(null)
        setRealParentView(null)
        layout = null
    }

    override fun setZIndex(zIndex: Int) {
        zIndexValue = zIndex
    }

    override fun getZIndex(): Int = zIndexValue

    override fun setFixed(fixed: Boolean) {
        fixedValue = fixed
    }

    override fun isFixed(): Boolean = fixedValue

    override fun getAndroidView(): View = this

    override fun addChildView(child: View, index: Int) {
    }

    /** The text's colour comes with its layout. */
    override fun setColor(color: Int) {
    }

    override var skewMatrix: Matrix? = null

    override var transformSpec: TransformSpec = TransformSpec()
}

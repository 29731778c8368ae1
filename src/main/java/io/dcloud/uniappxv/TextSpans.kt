package io.dcloud.uniappxv

import android.graphics.Paint
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.LineHeightSpan
import android.text.style.MetricAffectingSpan
import kotlin.math.ceil

/**
 * A CSS line height in px: a taller line gets the extra space half above and half below (the odd
 * pixel below), a shorter one is cut from above.
 */
class CssLineHeightSpan(private val lineHeight: Float) : LineHeightSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: Paint.FontMetricsInt) {
        // Rounds a fractional height up, so 20.2 px gives a 21 px line.
        val target = ceil(this.lineHeight).toInt()
        val textHeight = fm.descent - fm.ascent
        // A line shorter than the part below the baseline keeps nothing above it: ascent 0,
        // descent the target.
        if (target < fm.descent) {
            fm.ascent = 0
            fm.descent = target
        } else if (target < textHeight) {
            fm.ascent = fm.descent - target
        } else {
            // With a 17 px text height and a 22 px target, extra is 5: ascent moves up 2 and
            // descent down 3.
            val extra = target - textHeight
            fm.ascent -= extra / 2
            fm.descent += ceil(extra / 2f).toInt()
        }
        // Top and bottom are set to the same bounds, so no line reaches past the chosen height.
        fm.top = fm.ascent
        fm.bottom = fm.descent
    }
}

/** Letter spacing in px, turned into ems of the text size in effect. */
class LetterSpacingSpan(private val px: Float) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) = updateMeasureState(tp)

    override fun updateMeasureState(tp: TextPaint) {
        // letterSpacing is in ems: 2 px at a 16 px text size is 0.125. A size of 0 keeps the
        // paint's spacing.
        if (tp.textSize > 0) tp.letterSpacing = px / tp.textSize
    }
}

/** text-shadow: offsets and blur radius in px. */
class TextShadowSpan(private val dx: Float, private val dy: Float, private val radius: Float, private val color: Int) : CharacterStyle() {
    override fun updateDrawState(tp: TextPaint) {
        tp.setShadowLayer(radius, dx, dy, color)
    }
}

/** The key of a text's single-line metrics: the text, its size's float bits and its line height. */
data class TextMeasureKey(val text: CharSequence, val textSizeBits: Int, val lineHeight: Int)

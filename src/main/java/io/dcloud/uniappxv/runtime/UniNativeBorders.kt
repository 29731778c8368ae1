package io.dcloud.uniappxv.runtime

import android.graphics.Color
import io.dcloud.uniappxv.utils.ValueHelper

/** Per-side border colors. */
data class UniNativeBorderColors(val top: Int, val right: Int, val bottom: Int, val left: Int)

/** Per-side UniNativeBorderStyle codes. */
data class UniNativeBorderStyles(val top: Int, val right: Int, val bottom: Int, val left: Int)

/** The style and color of a border shorthand ("1px solid red"); its width is laid out elsewhere. */
data class UniNativeBorder(val style: Int, val color: Int) {
  companion object {
    /** A part left out gives style none and color black. */
    fun from(value: Any?): UniNativeBorder {
      if (value is UniNativeBorder) return value
      var style = UniNativeBorderStyle.NONE
      var color = Color.BLACK
      // A null, or any value that is neither a string nor a UniNativeBorder, gives style none and
      // color black.
      val text = (value as? String)?.trim() ?: return UniNativeBorder(style, color)
      // Splits on whitespace outside parentheses, so "rgb(0, 0, 0)" stays one token.
      for (token in text.split(Regex("\\s+(?![^(]*\\))"))) {
        when (token) {
          "solid", "dashed", "dotted", "none" -> style = UniNativeBorderStyle.from(token)
          else -> if (token.isNotEmpty() && !token[0].isDigit() && token[0] != '.') {
            color = ValueHelper.valueToColor(token, color)
          }
        }
      }
      return UniNativeBorder(style, color)
    }
  }
}

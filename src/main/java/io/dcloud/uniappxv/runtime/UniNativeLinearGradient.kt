package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

/** A color stop; offset 0..1, or -1 when not given. */
data class UniNativeLinearGradientColorStop(val color: Int, val offset: Float)

/** linear-gradient: direction is the CSS angle in degrees (0 to top, 90 to right). */
class UniNativeLinearGradient(val direction: Int, val colorStops: UTSArray<UniNativeLinearGradientColorStop>)

object UniNativeLinearGradientDirectionType {
  /** "to right" gives 90, "to bottom left" 225, "45deg" 45; anything else is "to bottom". */
  fun from(text: String): Int {
    val value = text.trim().lowercase()
    if (value.endsWith("deg")) {
      // A non-numeric angle falls back to 180, "to bottom". "45.9deg" truncates to 45.
      return value.removeSuffix("deg").trim().toFloatOrNull()?.toInt() ?: 180
    }
    // Sorting the words makes "to top right" and "to right top" both "right top", which gives 45.
    return when (value.removePrefix("to").trim().split(Regex("\\s+")).sorted().joinToString(" ")) {
      "top" -> 0
      "right top" -> 45
      "right" -> 90
      "bottom right" -> 135
      "bottom" -> 180
      "bottom left" -> 225
      "left" -> 270
      "left top" -> 315
      else -> 180
    }
  }
}

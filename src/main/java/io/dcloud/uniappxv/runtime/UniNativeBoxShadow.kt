package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.utils.ValueHelper

/**
 * box-shadow in px. A drawable that paints it is larger than the box by paddingLeft/paddingTop on
 * those sides, which is how far blur and spread reach past the box against the offset.
 */
class UniNativeBoxShadow(
  val hasValue: Boolean,
  val inset: Float,
  val offsetX: Float,
  val offsetY: Float,
  val blurRadius: Float,
  val color: Int,
  val spreadRadius: Float = 0f,
) {
  /**
   * Example: blur 4, spread 2 and offsetX 3 give 3. An offsetX of 10 gives 0, because the shadow
   * then reaches no further left than the box.
   */
  val paddingLeft: Float
    get() = (blurRadius + spreadRadius - offsetX).coerceAtLeast(0f)

  val paddingTop: Float
    get() = (blurRadius + spreadRadius - offsetY).coerceAtLeast(0f)

  companion object {
    /**
     * Takes a shadow as it is, or reads "[inset] x y [blur [spread]] [color]"; anything else, and
     * "none", is no shadow.
     */
    fun from(value: Any?): UniNativeBoxShadow {
      if (value is UniNativeBoxShadow) return value
      val text = (value as? String)?.trim()
      if (text.isNullOrEmpty() || text == "none") {
        return UniNativeBoxShadow(false, 0f, 0f, 0f, 0f, 0)
      }
      var inset = false
      // Opaque black when no color token is given.
      var color = 0xFF000000.toInt()
      val lengths = ArrayList<Float>()
      for (token in text.split(Regex("\\s+(?![^(]*\\))"))) {
        if (token == "inset") {
          inset = true
        } else if (token[0].isDigit() || token[0] == '-' || token[0] == '.') {
          lengths.add(ValueHelper.value2px(token, 0).toFloat())
        } else {
          color = ValueHelper.valueToColor(token, color)
        }
      }
      // With fewer than two lengths there is no offset, so this is no shadow even when inset or a
      // color was given.
      if (lengths.size < 2) {
        return UniNativeBoxShadow(false, 0f, 0f, 0f, 0f, 0)
      }
      return UniNativeBoxShadow(
        true,
        if (inset) 1f else 0f,
        lengths[0],
        lengths[1],
        lengths.getOrElse(2) { 0f },
        color,
        lengths.getOrElse(3) { 0f },
      )
    }
  }
}

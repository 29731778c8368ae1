package io.dcloud.uniappxv.runtime

/*
 * Codes of keyword styles as the native views take them. from() reads a keyword or takes a number
 * as the code itself; anything else gives the CSS initial value.
 */

object UniCSSDisplayType {
  const val FLEX = 0
  const val NONE = 1

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "none" -> NONE
    else -> FLEX
  }
}

object UniCSSVisibilityType {
  const val VISIBLE = 0
  const val HIDDEN = 1

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "hidden" -> HIDDEN
    else -> VISIBLE
  }
}

/** The views clip (HIDDEN) unless overflow is set to visible. */
object UniNativeOverflowType {
  const val VISIBLE = 0
  const val HIDDEN = 1

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "visible" -> VISIBLE
    else -> HIDDEN
  }
}

object UniNativePointerEventType {
  const val AUTO = 0
  const val NONE = 1

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "none" -> NONE
    else -> AUTO
  }
}

object UniNativeBorderStyle {
  const val SOLID = 0
  const val DASHED = 1
  const val DOTTED = 2
  const val NONE = 3

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "solid" -> SOLID
    "dashed" -> DASHED
    "dotted" -> DOTTED
    else -> NONE
  }
}

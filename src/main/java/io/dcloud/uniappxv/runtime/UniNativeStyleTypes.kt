package io.dcloud.uniappxv.runtime

/*
 * Codes of keyword styles as the native views take them. from() reads a keyword or takes a number
 * as the code itself; anything else gives the CSS initial value.
 */

object UniCSSDisplayType {
  const val FLEX = 0
  const val NONE = 1

  /**
   * A Number is not range-checked. from(5) returns 5.
   */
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

  /**
   * Unlike the other types, null or an unknown keyword gives HIDDEN (1), not code 0.
   */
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

  /**
   * Any other keyword, such as "double", falls to NONE, which is code 3 here.
   */
  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "solid" -> SOLID
    "dashed" -> DASHED
    "dotted" -> DOTTED
    else -> NONE
  }
}

/** The axes a scroll-view scrolls on. */
object UniNativeScrollViewDirectionType {
  const val NONE = 0
  const val VERTICAL = 1
  const val HORIZONTAL = 2
  const val ALL = 3

  /**
   * An unknown name gives VERTICAL (1), not NONE (0).
   */
  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "none" -> NONE
    "horizontal" -> HORIZONTAL
    "all" -> ALL
    else -> VERTICAL
  }

  /**
   * Codes outside 0..3 are named "vertical", so they come back from from() as 1.
   */
  fun toName(value: Int): String = when (value) {
    NONE -> "none"
    HORIZONTAL -> "horizontal"
    ALL -> "all"
    else -> "vertical"
  }
}

/** The pull-to-refresh header: a black or a white ring, or none (the refresher slot). */
object UniNativeScrollViewRefresherStyleType {
  const val BLACK = 0
  const val WHITE = 1
  const val NONE = 2

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "white" -> WHITE
    "none" -> NONE
    else -> BLACK
  }

  /**
   * Codes outside 0..2 are named "black" and come back from from() as 0.
   */
  fun toName(value: Int): String = when (value) {
    WHITE -> "white"
    NONE -> "none"
    else -> "black"
  }
}

/** NESTED_SCROLL_VIEW: a scroll-view whose scrolling hands over to and from an outer one. */
object UniNativeScrollViewAssociativeContainerType {
  const val NONE = 0
  const val NESTED_SCROLL_VIEW = 1

  fun from(value: Any?): Int = when (value) {
    is Number -> value.toInt()
    "nested-scroll-view" -> NESTED_SCROLL_VIEW
    else -> NONE
  }
}

/** The slot a native view fills in its parent. */
enum class UniNativeSlotType {
  refresher;

  companion object {
    /**
     * Matches the enum name exactly, case included. A non-string or an unknown name gives null.
     */
    fun from(value: Any?): UniNativeSlotType? = entries.firstOrNull { it.name == value }
  }
}

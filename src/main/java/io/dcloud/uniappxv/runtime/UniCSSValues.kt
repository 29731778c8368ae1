package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.bridge.UniNativeMeasureMode

/** A CSS length or number; unit 0 number, 2 px, 3 rpx, 4 %, 5 em, 6 rem. */
data class UniCSSUnitValue(val value: Float, val unit: Int)

/** The CSS text of a UniCSSUnitValue unit: "px" for 2; "" for a number or an unknown unit. */
object UniCSSUnitType {
  /**
   * Unit 0, unit 1 and any code above 6 give "". value followed by the name then prints a bare
   * number.
   */
  fun toName(unit: Int): String = when (unit) {
    2 -> "px"
    3 -> "rpx"
    4 -> "%"
    5 -> "em"
    6 -> "rem"
    else -> ""
  }
}

/** cubic-bezier(x1, y1, x2, y2) */
data class UniCSSCubicBezier(val x1: Float, val y1: Float, val x2: Float, val y2: Float)

/** type 0 ease, 1 linear, 2 ease-in, 3 ease-out, 4 ease-in-out, 5 cubic-bezier (with bezier). */
data class UniCSSTransitionTimingFunction(val type: Int, val bezier: UniCSSCubicBezier? = null)

/** One transition: duration and delay in ms, the native style property id it animates. */
data class UniCSSTransition(
  val duration: Float,
  val delay: Float,
  val property: Int,
  val timingFunction: UniCSSTransitionTimingFunction,
)

/** matrix(a, b, c, d, e, f) */
data class UniCSSTransformMatrix(val a: Float, val b: Float, val c: Float, val d: Float, val e: Float, val f: Float)

/** matrix3d: matrix[row][col], identity until set. */
class UniCSSTransformMatrix3D {
  /**
   * Starts as the 4x4 identity, so an unset matrix3d leaves the element untransformed.
   */
  val matrix: Array<DoubleArray> = Array(4) { row -> DoubleArray(4) { col -> if (row == col) 1.0 else 0.0 } }
}

/** perspective(distance) */
class UniCSSTransformPerspective {
  /**
   * Stays null until a distance is given.
   */
  var distance: UniCSSUnitValue? = null
}

/** type 3 rotate, 4 rotateX, 5 rotateY, 6 rotateZ; a is the angle. */
class UniCSSTransformRotate {
  /**
   * Defaults to 3 (rotate). Set 4 to 6 for rotateX, rotateY and rotateZ. A null angle is not
   * given.
   */
  var type: Int = 3
  var a: UniCSSUnitValue? = null
}

/** type 7: rotate3d(x, y, z, a) */
class UniCSSTransformRotate3D {
  /**
   * Always 7. rotate3d has no variants, unlike the other transform classes.
   */
  var type: Int = 7
  var x: Float? = null
  var y: Float? = null
  var z: Float? = null
  var a: UniCSSUnitValue? = null
}

/** type 8 scale, 9 scaleX, 10 scaleY, 11 scaleZ, 12 scale3d */
class UniCSSTransformScale {
  /**
   * Defaults to 8 (scale). scaleX, scaleY and scaleZ leave the other parts null.
   */
  var type: Int = 8
  var x: UniCSSUnitValue? = null
  var y: UniCSSUnitValue? = null
  var z: UniCSSUnitValue? = null
}

/** type 13 skew, 14 skewX, 15 skewY */
class UniCSSTransformSkew {
  /**
   * Defaults to 13 (skew). skewX and skewY use only the matching part.
   */
  var type: Int = 13
  var x: UniCSSUnitValue? = null
  var y: UniCSSUnitValue? = null
}

/** type 16 translate, 17 translateX, 18 translateY, 19 translateZ, 20 translate3d */
class UniCSSTransformTranslate {
  /**
   * Defaults to 16 (translate). The type decides which of x, y and z are read.
   */
  var type: Int = 16
  var x: UniCSSUnitValue? = null
  var y: UniCSSUnitValue? = null
  var z: UniCSSUnitValue? = null
}

/** transform-origin; a null part is not given. */
data class UniCSSTransformOrigin(val x: UniCSSUnitValue?, val y: UniCSSUnitValue?, val z: UniCSSUnitValue?)

/** text-shadow in px; color null when not given. */
data class UniCSSTextShadow(val offsetX: Float, val offsetY: Float, val blurRadius: Float, val color: Int?)

/** line-height keywords. */
enum class UniCSSLineHeightType {
  Normal
}

/** text-decoration-style */
enum class UniCSSTextDecorationStyle {
  Solid, Double, Dotted, Dashed, Wavy
}

/** The size a node is measured against, with how each side binds. */
data class UniLayoutConstraintSize(
  val width: Float,
  val height: Float,
  val widthMode: UniNativeMeasureMode,
  val heightMode: UniNativeMeasureMode,
)

/** A measured size. */
data class UniLayoutSize(val width: Float, val height: Float)

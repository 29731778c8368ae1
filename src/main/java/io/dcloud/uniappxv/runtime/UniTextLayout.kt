/*
 * Describes a text layout that is tied to an element id and builds an Android Layout, either on
 * demand or for a given width and measure mode. Text styling arrives through overloaded setters
 * that take strings, integer codes, a number with a unit code, or parsed CSS values. measure turns
 * a constraint size into a layout size, and applyStyle takes a style property number and a value
 * and reports a Boolean.
 */
package io.dcloud.uniappxv.runtime

import android.text.Layout
import io.dcloud.uniappxv.EdgeInsets
import io.dcloud.uniappxv.bridge.UniNativeMeasureMode

interface UniTextLayout {
  val elementId: Int
  /**
   * Nullable, so callers must handle a layout that has not been built.
   */
  val nativeLayout: Layout?
  fun createNativeLayoutIfNeeded(): Layout?
  fun createNativeLayout(width: Float, widthMode: UniNativeMeasureMode?): Layout?
  fun setLayoutWidth(width: Float, border: EdgeInsets, padding: EdgeInsets)
  fun measure(parentSize: UniLayoutConstraintSize): UniLayoutSize
  fun setMaxLines(maxLines: Int)
  /**
   * The needSync flag is also offered by setText, as an overload of the plain call.
   */
  fun setMaxLines(maxLines: Int, needSync: Boolean)
  fun setFontSize(fontSize: UniCSSUnitValue)
  fun setFontSize(value: Number, unit: Int)
  fun setFontSize(fontSize: String)
  fun setLineHeight(lineHeight: String)
  fun setLineHeight(lineHeight: UniCSSUnitValue)
  fun setLineHeight(lineHeight: Number, unit: Int)
  fun setLineHeight(lineHeight: UniCSSLineHeightType)
  fun setColor(color: Int)
  fun setColor(color: String)
  fun setTextAlign(align: Int)
  fun setTextAlign(align: String)
  fun setFontStyle(fontStyle: Int)
  fun setFontStyle(fontStyle: String)
  fun setFontWeight(fontWeight: String)
  fun setFontWeight(fontWeight: Number)
  fun setFontFamily(fontFamily: String)
  fun setText(text: String)
  fun setText(text: String, needSync: Boolean)
  fun setLetterSpacing(spacing: String)
  fun setLetterSpacing(value: Number, unit: Int)
  fun setLetterSpacing(spacing: UniCSSUnitValue)
  fun setBackgroundColor(color: Int)
  fun setWhiteSpace(whiteSpace: Int)
  fun setWhiteSpace(whiteSpace: String)
  fun setTextDecorationLine(type: Int)
  fun setTextShadow(shadow: UniCSSTextShadow)
  fun setTextShadow(shadow: String)
  fun setTextOverflow(overflow: Int)
  fun setTextOverflow(overflow: String)
  fun setTextDecoration(value: UniCSSTextDecorationStyle)
  /**
   * Takes another UniTextLayout as its argument.
   */
  fun append(textLayout: UniTextLayout)
  fun applyStyle(property: Int, value: Any?): Boolean
}

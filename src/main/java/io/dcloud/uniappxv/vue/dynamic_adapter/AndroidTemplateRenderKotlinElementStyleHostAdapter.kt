/*
 * Applies single style values to an element node for the dynamic renderer. Each setter passes the
 * node through requireElementNode, then either calls a dedicated method on the node (background,
 * display, visibility) or calls updateStyle with a fixed integer id and the value. Length values
 * arrive as a float plus a unit code, and unitValue combines them into a UniCSSUnitValue first.
 * The class holds no state.
 */
package io.dcloud.uniappxv.vue.dynamic_adapter

import io.dcloud.uniappxv.runtime.UniCSSLineHeightType
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.vue.dynamic.ITemplateRenderKotlinElementStyleHostAdapter

internal class AndroidTemplateRenderKotlinElementStyleHostAdapter :
  ITemplateRenderKotlinElementStyleHostAdapter {
  override fun backgroundClip(node: Any?, value: Int) {
    requireElementNode(node).backgroundClip(value)
  }

  override fun backgroundColor(node: Any?, value: Int) {
    requireElementNode(node).backgroundColor(value)
  }

  override fun backgroundImage(node: Any?, value: Any?) {
    // Any value that is not a UniNativeLinearGradient, including null, is passed on as null.
    requireElementNode(node).backgroundImage(value as? UniNativeLinearGradient)
  }

  override fun display(node: Any?, value: Int) {
    requireElementNode(node).display(value)
  }

  override fun setColor(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(75, value)
  }

  override fun setFontFamily(node: Any?, value: String) {
    requireElementNode(node).updateStyle(68, value)
  }

  override fun setFontSize(node: Any?, value: Float, unit: Int) {
    val cssValue: UniCSSUnitValue = unitValue(value, unit)
    requireElementNode(node).updateStyle(69, cssValue)
  }

  override fun setFontStyle(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(70, value)
  }

  /**
   * The Float and Int overloads both write id 71, so either form of weight lands on the same style
   * entry.
   */
  override fun setFontWeight(node: Any?, value: Float) {
    requireElementNode(node).updateStyle(71, value)
  }

  override fun setFontWeight(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(71, value)
  }

  override fun setLetterSpacing(node: Any?, value: Float, unit: Int) {
    val cssValue: UniCSSUnitValue = unitValue(value, unit)
    requireElementNode(node).updateStyle(73, cssValue)
  }

  override fun setLineHeight(node: Any?, value: Int) {
    // Only the Normal ordinal is accepted as an integer line height, and any other value throws.
    // The value stored is the enum constant itself, not the integer.
    if (value != UniCSSLineHeightType.Normal.ordinal) {
      throw IllegalStateException(
        "Dynamic render data adapter element line-height enum value $value is unsupported.",
      )
    }
    requireElementNode(node).updateStyle(72, UniCSSLineHeightType.Normal)
  }

  /**
   * This overload shares id 72 with the enum overload, so keyword and length line heights target
   * the same entry.
   */
  override fun setLineHeight(node: Any?, value: Float, unit: Int) {
    val cssValue: UniCSSUnitValue = unitValue(value, unit)
    requireElementNode(node).updateStyle(72, cssValue)
  }

  override fun setTextAlign(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(76, value)
  }

  override fun setTextDecorationLine(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(79, value)
  }

  override fun setTextOverflow(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(82, value)
  }

  override fun setTextShadow(node: Any?, value: Any?) {
    // The shadow value is passed through untyped, with no conversion here.
    requireElementNode(node).updateStyle(83, value)
  }

  override fun setWhiteSpace(node: Any?, value: Int) {
    requireElementNode(node).updateStyle(84, value)
  }

  override fun visibility(node: Any?, value: Int) {
    requireElementNode(node).visibility(value)
  }
}

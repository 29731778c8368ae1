/*
 * Exposes NativeInputView's operations under names ending in ByJs. Each method passes its
 * arguments unchanged to the inherited method with the same name minus the suffix and returns that
 * method's result. The class adds no logic, checks or state of its own, so whatever state or call
 * order the view relies on lives in NativeInputView. Every wrapper is open, so a subclass can
 * override a ByJs entry point while the plain-named method stays unchanged.
 */
package uts.sdk.modules.DCloudUniForm

import android.widget.EditText
import io.dcloud.uniappxv.runtime.UniNativeViewElement

/**
 * 原生输入框供 JS 调用的包装
 */
open class NativeInputViewByJs : NativeInputView {
  /**
   * Takes the element plus twenty-three initial values and passes them to NativeInputView in the
   * same order, without converting the Any-typed flags or the Number-typed positions. There is no
   * initial line height parameter, so on this wrapper line height is set through
   * updateLineHeightByJs.
   */
  constructor(
    element: UniNativeViewElement,
    initialFontSize: String?,
    initialColor: String?,
    initialLetterSpacing: String?,
    initialFontWeight: String?,
    initialFontStyle: String?,
    initialFontFamily: String?,
    initialTextAlign: String?,
    initialValue: String,
    initialType: String,
    initialDisabled: Any,
    initialSelectionStart: Number,
    initialSelectionEnd: Number,
    initialAutoFocus: Any,
    initialFocus: Any,
    initialCursor: Number,
    initialConfirmType: String,
    initialConfirmHold: Any,
    initialAdjustPosition: Any,
    initialHoldKeyboard: Any,
    initialPassword: Any,
    initialMaxLength: Number,
    initialCursorColor: String,
    initialCursorSpacing: Number
  ) : super(
    element,
    initialFontSize,
    initialColor,
    initialLetterSpacing,
    initialFontWeight,
    initialFontStyle,
    initialFontFamily,
    initialTextAlign,
    initialValue,
    initialType,
    initialDisabled,
    initialSelectionStart,
    initialSelectionEnd,
    initialAutoFocus,
    initialFocus,
    initialCursor,
    initialConfirmType,
    initialConfirmHold,
    initialAdjustPosition,
    initialHoldKeyboard,
    initialPassword,
    initialMaxLength,
    initialCursorColor,
    initialCursorSpacing
  ) {}
  /**
   * Returns the Number produced by getKeyboardLogicalWindowHeight with no rounding or unit
   * conversion.
   */
  open fun getKeyboardLogicalWindowHeightByJs(): Number {
    return this.getKeyboardLogicalWindowHeight()
  }
  open fun onKeyboardHeightChangedFromManagerByJs(height: Number, duration: Number) {
    return this.onKeyboardHeightChangedFromManager(height, duration)
  }
  open fun getValueByJs(): String {
    return this.getValue()
  }
  /**
   * Hands out the EditText returned by getEditText, so a caller can reach the Android widget
   * directly rather than through the update methods.
   */
  open fun getEditTextByJs(): EditText {
    return this.getEditText()
  }
  open fun updateValueByJs(value: String) {
    return this.updateValue(value)
  }
  /**
   * Any-typed flags such as this one, autoFocus, focus, confirmHold, adjustPosition, holdKeyboard
   * and password are forwarded as received. How a given value counts as true is decided by the
   * inherited method.
   */
  open fun updateDisabledByJs(value: Any) {
    return this.updateDisabled(value)
  }
  open fun updateTypeByJs(value: String) {
    return this.updateType(value)
  }
  open fun updatePasswordByJs(value: Any) {
    return this.updatePassword(value)
  }
  open fun updateMaxLengthByJs(value: Number) {
    return this.updateMaxLength(value)
  }
  open fun updateCursorSpacingByJs(value: Number) {
    return this.updateCursorSpacing(value)
  }
  open fun updateCursorColorByJs(value: String) {
    return this.updateCursorColor(value)
  }
  open fun updateAutoFocusByJs(value: Any) {
    return this.updateAutoFocus(value)
  }
  open fun updateFocusByJs(value: Any) {
    return this.updateFocus(value)
  }
  open fun updateConfirmTypeByJs(value: String) {
    return this.updateConfirmType(value)
  }
  open fun updateConfirmHoldByJs(value: Any) {
    return this.updateConfirmHold(value)
  }
  open fun updateCursorByJs(value: Number) {
    return this.updateCursor(value)
  }
  open fun updateSelectionStartByJs(value: Number) {
    return this.updateSelectionStart(value)
  }
  open fun updateSelectionEndByJs(value: Number) {
    return this.updateSelectionEnd(value)
  }
  /**
   * beginUpdateBatchByJs and endUpdateBatchByJs do no counting or nesting of their own; each call
   * reaches the inherited batch method exactly once.
   */
  open fun beginUpdateBatchByJs() {
    return this.beginUpdateBatch()
  }
  open fun endUpdateBatchByJs() {
    return this.endUpdateBatch()
  }
  open fun updateAdjustPositionByJs(value: Any) {
    return this.updateAdjustPosition(value)
  }
  open fun updateHoldKeyboardByJs(value: Any) {
    return this.updateHoldKeyboard(value)
  }
  /**
   * The style updates accept null and forward it as is, so what null does to a style depends on
   * the inherited method.
   */
  open fun updateFontSizeByJs(value: String?) {
    return this.updateFontSize(value)
  }
  open fun updateColorByJs(value: String?) {
    return this.updateColor(value)
  }
  open fun updateLineHeightByJs(value: String?) {
    return this.updateLineHeight(value)
  }
  open fun updateLetterSpacingByJs(value: String?) {
    return this.updateLetterSpacing(value)
  }
  open fun updateFontWeightByJs(value: String?) {
    return this.updateFontWeight(value)
  }
  open fun updateFontStyleByJs(value: String?) {
    return this.updateFontStyle(value)
  }
  open fun updateFontFamilyByJs(value: String?) {
    return this.updateFontFamily(value)
  }
  open fun updateTextAlignByJs(value: String?) {
    return this.updateTextAlign(value)
  }
  open fun cacheEditorTouchEndByJs(clientX: Number, clientY: Number) {
    return this.cacheEditorTouchEnd(clientX, clientY)
  }
  open fun handlePageTouchEndFocusByJs() {
    return this.handlePageTouchEndFocus()
  }
  open fun destroyByJs() {
    return this.destroy()
  }
}

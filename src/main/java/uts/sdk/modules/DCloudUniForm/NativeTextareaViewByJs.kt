/*
 * Exposes NativeTextareaView's operations under names ending in ByJs. Each method passes its
 * arguments unchanged to the inherited method with the same name minus the suffix and returns its
 * result, holding no state and adding no checks. Compared with the input wrapper, it adds
 * updateAutoHeightByJs and has no updateType or updatePassword entry points.
 */
package uts.sdk.modules.DCloudUniForm

import android.widget.EditText
import io.dcloud.uniappxv.runtime.UniNativeViewElement

/**
 * 原生文本域供 JS 调用的包装
 * 支持自动高度调整
 */
open class NativeTextareaViewByJs : NativeTextareaView {
  /**
   * Only the element is passed to NativeTextareaView, with no initial value or style arguments as
   * the input wrapper has. On this wrapper, value, style and behaviour settings are reached
   * through the update methods below.
   */
  constructor(element: UniNativeViewElement) : super(element) {}
  open fun getKeyboardLogicalWindowHeightByJs(): Number {
    return this.getKeyboardLogicalWindowHeight()
  }
  open fun onKeyboardHeightChangedFromManagerByJs(height: Number, duration: Number) {
    return this.onKeyboardHeightChangedFromManager(height, duration)
  }
  open fun getValueByJs(): String {
    return this.getValue()
  }
  open fun getEditTextByJs(): EditText {
    return this.getEditText()
  }
  open fun updateValueByJs(value: String) {
    return this.updateValue(value)
  }
  open fun updateDisabledByJs(value: Any) {
    return this.updateDisabled(value)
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
  /**
   * As in the input wrapper, beginUpdateBatchByJs and endUpdateBatchByJs each reach the inherited
   * batch method once, with no tracking here.
   */
  open fun beginUpdateBatchByJs() {
    return this.beginUpdateBatch()
  }
  open fun endUpdateBatchByJs() {
    return this.endUpdateBatch()
  }
  /**
   * The Any-typed auto-height flag is forwarded unconverted; updateAutoHeight decides whether it
   * counts as on or off.
   */
  open fun updateAutoHeightByJs(value: Any) {
    return this.updateAutoHeight(value)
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
  open fun updateAdjustPositionByJs(value: Any) {
    return this.updateAdjustPosition(value)
  }
  open fun updateHoldKeyboardByJs(value: Any) {
    return this.updateHoldKeyboard(value)
  }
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
  /**
   * Passes the touch-end coordinates straight through with no scaling; cacheEditorTouchEnd decides
   * what is done with them.
   */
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

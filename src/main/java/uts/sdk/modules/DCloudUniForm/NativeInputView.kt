/*
 * Builds the native editor of an input from every attribute and style it starts with, in one pass
 * through the update methods inherited from NativeEditorView. NativeTextareaView, whose text
 * wraps, passes true to that base where this class passes false.
 */
package uts.sdk.modules.DCloudUniForm

import io.dcloud.uniappxv.runtime.UniNativeViewElement

/** The native side of an `<input>`: one line of text, made with its initial values. */
open class NativeInputView(
    element: UniNativeViewElement,
    fontSize: String?,
    color: String?,
    letterSpacing: String?,
    fontWeight: String?,
    fontStyle: String?,
    fontFamily: String?,
    textAlign: String?,
    value: String,
    type: String,
    disabled: Any,
    selectionStart: Number,
    selectionEnd: Number,
    autoFocus: Any,
    focus: Any,
    cursor: Number,
    confirmType: String,
    confirmHold: Any,
    adjustPosition: Any,
    holdKeyboard: Any,
    password: Any,
    maxLength: Number,
    cursorColor: String,
    cursorSpacing: Number
) : NativeEditorView(element, false) {
    /**
     * Every update runs between beginUpdateBatch() and endUpdateBatch(), so the initial values
     * form one batch. A new constructor value needs its update call inside that pair, before
     * endUpdateBatch().
     */
    init {
        beginUpdateBatch()
        updateFontSize(fontSize)
        updateColor(color)
        updateLetterSpacing(letterSpacing)
        updateFontWeight(fontWeight)
        updateFontStyle(fontStyle)
        updateFontFamily(fontFamily)
        updateTextAlign(textAlign)
        updateValue(value)
        updateType(type)
        updateDisabled(disabled)
        updateSelectionStart(selectionStart)
        updateSelectionEnd(selectionEnd)
        updateAutoFocus(autoFocus)
        updateFocus(focus)
        updateCursor(cursor)
        updateConfirmType(confirmType)
        updateConfirmHold(confirmHold)
        updateAdjustPosition(adjustPosition)
        updateHoldKeyboard(holdKeyboard)
        updatePassword(password)
        updateMaxLength(maxLength)
        updateCursorColor(cursorColor)
        updateCursorSpacing(cursorSpacing)
        endUpdateBatch()
    }
}

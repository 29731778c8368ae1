package uts.sdk.modules.DCloudUniForm

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.AbsoluteSizeSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.VersionUtils
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uniappxv.utils.TypefaceManager
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.TreeMap
import kotlin.math.max

/**
 * The native side of an `<input>` or a `<textarea>`: an EditText shown as its element's native
 * view. Scripts set its value, type and behaviour through the update calls; between
 * beginUpdateBatch and endUpdateBatch the updates are kept and applied together at the end, the
 * value before the cursor and the selection. Its events go to the element: input, focus, blur,
 * confirm and keyboardheightchange.
 */
abstract class NativeEditorView(@JvmField val element: UniNativeViewElement, private val multiLine: Boolean) {
    /**
     * Uses the element's activity when it has one, else the application.
     */
    private val editText = EditText(element.androidActivity ?: HostEngine.application)
    protected val styled = element as StyledElement
    /**
     * The element must be a StyledElement whose uniPage is a Page, or construction throws.
     */
    private val page = styled.uniPage as Page

    protected var type = "text"
    protected var password = false
    private var disabled = false
    /** Negative for no limit. */
    private var maxLength = -1
    private var confirmType = if (multiLine) "return" else "done"
    private var confirmHold = false
    private var adjustPosition = true
    private var holdKeyboard = false
    /**
     * -1, like any negative cursor, means the end of the text.
     */
    private var cursor = -1
    /**
     * -1 leaves the selection unset. Both ends must be set for a selection.
     */
    private var selectionStart = -1
    private var selectionEnd = -1
    /** css px kept between the cursor's line and the keyboard when the page moves up. */
    private var cursorSpacing = 0f
    /** The keyboard's height in css px, as its manager last told. */
    private var keyboardHeight = 0f
    private var placeholder = ""
    private var placeholderStyle = ""
    private var letterSpacing: String? = null
    private var lineHeight: String? = null
    private var fontWeight = -1
    private var fontStyle = -1
    private var fontFamily: String? = null

    /** While the script changes the text, which reports no input. */
    private var settingValue = false
    private var batchDepth = 0
    /**
     * Keyed by the order constants, so a batch applies in ascending order, and a second update of
     * the same kind replaces the first.
     */
    private val pending = TreeMap<Int, () -> Unit>()
    /** A touch that ended on the editor, in css px of the page body. */
    private var editorTouchEnd: PointF? = null

    private val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            // The cursor reported is the selection end.
            if (!settingValue) dispatch(UniFormEvent("input", UniInputEventDetail(s.toString(), editText.selectionEnd)))
            // Runs for script changes too.
            onTextLaidOut()
        }
    }

    init {
        editText.background = null
        editText.setPadding(0, 0, 0, 0)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DEFAULT_FONT_SIZE)
        editText.setTextColor(Color.BLACK)
        applyTextAlign(null)
        // Runs before the watcher is added, so the setup sends no input event.
        applyInputType()
        editText.addTextChangedListener(watcher)
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The stored cursor or selection is applied now, since applySelection does nothing
                // until the editor is focused.
                applySelection()
                inputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                // Reports the last known keyboard height, which may still be 0 if the keyboard has
                // not shown yet.
                dispatch(UniFormEvent("focus", UniInputFocusEventDetail(getValue(), keyboardHeight)))
            } else {
                inputMethodManager().hideSoftInputFromWindow(editText.windowToken, 0)
                // Undoes any move made for the keyboard.
                page.contentView.translationY = 0f
                dispatch(UniFormEvent("blur", UniInputBlurEventDetail(getValue(), editText.selectionEnd)))
            }
        }
        // For a textarea with confirm-type return, false lets the EditText take the key as a new
        // line, and no confirm is sent.
        editText.setOnEditorActionListener { _, _, _ ->
            if (multiLine && confirmType == "return") return@setOnEditorActionListener false
            dispatch(UniFormEvent("confirm", UniInputConfirmEventDetail(getValue())))
            // With confirm-hold the editor keeps focus and the keyboard.
            if (!confirmHold) editText.clearFocus()
            true
        }
        (element as UniEditorElement).editorView = this
        // Attributes present at construction are read here. Later changes come through
        // updatePlaceholder.
        placeholder = ValueHelper.value2String(styled.getAttributes()["placeholder"])
        placeholderStyle = ValueHelper.value2String(styled.getAttributes()["placeholder-style"])
        applyPlaceholder()
        element.bindAndroidView(editText)
        editText.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> onTextLaidOut() }
    }

    fun getEditText(): EditText = editText

    fun getValue(): String = editText.text.toString()

    /** The height of the window above the keyboard, in css px. */
    fun getKeyboardLogicalWindowHeight(): Number = ValueHelper.value2dip(editText.rootView.height) - keyboardHeight

    /** The text of the editor or of its element after the text changed or was laid out again. */
    protected open fun onTextLaidOut() {
    }

    protected fun dispatch(event: UniEvent) {
        styled.dispatchEvent(event)
        // Goes both to the element's listeners and to CEventManager.
        CEventManager.notifyElementEvent(page, styled.nodeId, event)
    }

    /** Now, or at the end of the batch under way (in the order of `order`, a later update of the same kind wins). */
    protected fun update(order: Int, apply: () -> Unit) {
        if (batchDepth > 0) pending[order] = apply else apply()
    }

    fun beginUpdateBatch() {
        batchDepth++
    }

    fun endUpdateBatch() {
        // Only the outermost end applies. Resetting to 0 keeps an unmatched end from driving the
        // depth negative.
        if (--batchDepth > 0) return
        batchDepth = 0
        val updates = pending.values.toList()
        // Cleared before the updates run. With the depth at 0, any update made inside them applies
        // at once.
        pending.clear()
        updates.forEach { it() }
    }

    fun updateValue(value: String) = update(VALUE) {
        // An equal value is skipped, so the text and cursor are left alone.
        if (value != getValue()) {
            // the max-length filter cuts a longer value
            scriptChange { editText.setText(value) }
            // While focused, the cursor goes to the end of the new text.
            if (editText.hasFocus()) editText.setSelection(editText.length())
        }
    }

    fun updateType(value: String) = update(TYPE) {
        type = value
        applyInputType()
    }

    fun updatePassword(value: Any) = update(PASSWORD) {
        password = ValueHelper.toBoolean(value)
        applyInputType()
    }

    fun updateDisabled(value: Any) = update(DISABLED) {
        disabled = ValueHelper.toBoolean(value)
        editText.isEnabled = !disabled
        editText.isFocusable = !disabled
        editText.isFocusableInTouchMode = !disabled
        if (disabled) editText.clearFocus()
    }

    fun updateMaxLength(value: Number) = update(MAX_LENGTH) {
        maxLength = value.toInt()
        // A negative length removes all filters.
        editText.filters = if (maxLength >= 0) arrayOf(InputFilter.LengthFilter(maxLength)) else arrayOf()
        // Text already longer is cut too, with no input event: maxLength 3 turns "hello" into
        // "hel".
        if (maxLength >= 0 && editText.length() > maxLength) scriptChange { editText.text.delete(maxLength, editText.length()) }
    }

    fun updateCursorSpacing(value: Number) = update(CURSOR_SPACING) {
        cursorSpacing = value.toFloat()
    }

    /** An empty colour gives the default cursor back. */
    fun updateCursorColor(value: String) = update(CURSOR_COLOR) {
        if (VersionUtils.isQOrLater()) {
            // Only on Android Q and later. Before that the cursor colour is ignored.
            editText.textCursorDrawable = if (value.isEmpty()) null else GradientDrawable().apply {
                setColor(ValueHelper.valueToColor(value, Color.BLACK))
                setSize(ValueHelper.value2px(2).toInt(), 0)
            }
        }
    }

    fun updateAutoFocus(value: Any) = update(AUTO_FOCUS) {
        // Unlike updateFocus, a false autofocus leaves the focus as it is.
        if (ValueHelper.toBoolean(value)) focus()
    }

    fun updateFocus(value: Any) = update(FOCUS) {
        if (ValueHelper.toBoolean(value)) focus() else editText.clearFocus()
    }

    fun updateConfirmType(value: String) = update(CONFIRM_TYPE) {
        confirmType = value
        applyInputType()
    }

    fun updateConfirmHold(value: Any) = update(CONFIRM_HOLD) {
        confirmHold = ValueHelper.toBoolean(value)
    }

    /** A negative cursor puts it at the end when the editor gets focus. */
    fun updateCursor(value: Number) = update(CURSOR) {
        cursor = value.toInt()
        applySelection()
    }

    fun updateSelectionStart(value: Number) = update(SELECTION_START) {
        selectionStart = value.toInt()
        applySelection()
    }

    fun updateSelectionEnd(value: Number) = update(SELECTION_END) {
        selectionEnd = value.toInt()
        applySelection()
    }

    fun updateAdjustPosition(value: Any) = update(ADJUST_POSITION) {
        adjustPosition = ValueHelper.toBoolean(value)
    }

    fun updateHoldKeyboard(value: Any) = update(HOLD_KEYBOARD) {
        holdKeyboard = ValueHelper.toBoolean(value)
    }

    // A null style value gives the default back.
    fun updateFontSize(value: String?) = update(FONT_SIZE) {
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, if (value == null) DEFAULT_FONT_SIZE else ValueHelper.value2px(value, DEFAULT_FONT_SIZE.toInt()).toFloat())
        // Line height and letter spacing depend on the text size, so they are applied again.
        applyLineHeight()
        applyLetterSpacing()
    }

    fun updateColor(value: String?) = update(COLOR) {
        editText.setTextColor(ValueHelper.valueToColor(value, Color.BLACK))
    }

    fun updateLineHeight(value: String?) = update(LINE_HEIGHT) {
        lineHeight = value
        applyLineHeight()
    }

    fun updateLetterSpacing(value: String?) = update(LETTER_SPACING) {
        letterSpacing = value
        applyLetterSpacing()
    }

    fun updateFontWeight(value: String?) = update(FONT_WEIGHT) {
        val weight = value?.trim()
        // null gives -1 (default), "bold" and "bolder" give 700, "lighter" 300, a number is used
        // as is, and anything else gives 400. For example "600" gives 600 and "normal" gives 400.
        fontWeight = when (weight) {
            null -> -1
            "bold", "bolder" -> 700
            "lighter" -> 300
            else -> weight.toIntOrNull() ?: 400
        }
        applyTypeface()
    }

    fun updateFontStyle(value: String?) = update(FONT_STYLE) {
        // null gives -1 (default), italic or oblique 1, anything else 0.
        fontStyle = when (value?.trim()) {
            null -> -1
            "italic", "oblique" -> 1
            else -> 0
        }
        applyTypeface()
    }

    fun updateFontFamily(value: String?) = update(FONT_FAMILY) {
        fontFamily = value
        applyTypeface()
    }

    fun updateTextAlign(value: String?) = update(TEXT_ALIGN) {
        applyTextAlign(value)
    }

    /** The element's placeholder or placeholder-style attribute (CSS text: color, font-size). */
    fun updatePlaceholder(key: String, value: Any?) {
        // Any key other than placeholder is taken as placeholder-style.
        if (key == "placeholder") placeholder = ValueHelper.value2String(value) else placeholderStyle = ValueHelper.value2String(value)
        applyPlaceholder()
    }

    /** A touch ended on the editor, at client coordinates in css px. */
    fun cacheEditorTouchEnd(clientX: Number, clientY: Number) {
        editorTouchEnd = PointF(clientX.toFloat(), clientY.toFloat())
    }

    /**
     * A touch on the page ended: one that ended on the editor focuses it with the cursor where it
     * was; any other takes the focus away unless hold-keyboard keeps it.
     */
    fun handlePageTouchEndFocus() {
        val point = editorTouchEnd
        // Consumed, so each touch end is handled once.
        editorTouchEnd = null
        if (point == null) {
            if (editText.hasFocus() && !holdKeyboard) editText.clearFocus()
            return
        }
        // A disabled editor, or one that did not get focus, keeps its cursor.
        if (!focus()) return
        val body = IntArray(2).also { page.contentView.bodyView.getLocationInWindow(it) }
        val own = IntArray(2).also { editText.getLocationInWindow(it) }
        // Converts a point in body-relative css px to px relative to the editor, where
        // getOffsetForPosition expects it.
        val x = ValueHelper.value2px(point.x) + body[0] - own[0]
        val y = ValueHelper.value2px(point.y) + body[1] - own[1]
        // Clamped, since a touch past the text gives an offset outside it.
        editText.setSelection(editText.getOffsetForPosition(x, y).coerceIn(0, editText.length()))
    }

    /**
     * The keyboard's manager tells its new height (css px) and how long the change takes. The
     * focused editor reports it, and with adjust-position moves the page up so that its bottom and
     * the cursor spacing stay above the keyboard.
     */
    fun onKeyboardHeightChangedFromManager(height: Number, duration: Number) {
        // Stored even when not focused, so the next focus event reports it.
        keyboardHeight = height.toFloat()
        if (!editText.hasFocus()) return
        dispatch(UniFormEvent("keyboardheightchange", UniInputKeyboardHeightChangeEventDetail(height, duration)))
        if (!adjustPosition) return
        val content = page.contentView
        if (keyboardHeight <= 0f) {
            content.translationY = 0f
            return
        }
        val own = IntArray(2).also { editText.getLocationInWindow(it) }
        // Adds back the current shift so the editor's unshifted place is used, and repeated calls
        // do not compound. Example: editor top at 1500 px under a −200 shift is 1700, plus height
        // 100 and spacing 30 gives 1830. A 2400 px root with a 900 px keyboard leaves 1500
        // visible, so the shift is −330.
        val bottom = own[1] - content.translationY + editText.height + ValueHelper.value2px(cursorSpacing)
        val visible = content.rootView.height - ValueHelper.value2px(keyboardHeight)
        // The page only moves up, never down.
        content.translationY = -max(0f, bottom - visible)
    }

    fun destroy() {
        // Blur runs while its listener is still set, so the blur event is sent and the page shift
        // is reset.
        if (editText.hasFocus()) editText.clearFocus()
        editText.removeTextChangedListener(watcher)
        editText.onFocusChangeListener = null
        // The element's link to this editor, set at construction, is dropped.
        editText.setOnEditorActionListener(null)
        (element as UniEditorElement).editorView = null
    }

    private fun scriptChange(change: () -> Unit) {
        // Text changes made inside change send no input event.
        settingValue = true
        change()
        settingValue = false
    }

    /** False when the editor is disabled. */
    private fun focus(): Boolean {
        if (disabled) return false
        if (!editText.hasFocus()) editText.requestFocus()
        // requestFocus can be refused, so the actual focus state is returned.
        return editText.hasFocus()
    }

    /** The selection when both ends are set, else the cursor (the end when it is negative); only while focused. */
    private fun applySelection() {
        if (!editText.hasFocus()) return
        val length = editText.length()
        // Ends past the text are clamped. For example, with "abc", a cursor of 5 gives 3.
        if (selectionStart >= 0 && selectionEnd >= 0) {
            editText.setSelection(selectionStart.coerceAtMost(length), selectionEnd.coerceAtMost(length))
        } else {
            editText.setSelection(if (cursor < 0) length else cursor.coerceAtMost(length))
        }
    }

    /**
     * The keyboard for the type (text, number, digit, tel) and the confirm key; password (or type
     * password) hides the text. A textarea wraps its lines; with confirm-type return its confirm
     * key starts a new line.
     */
    private fun applyInputType() {
        // Either the password flag or type password hides the text.
        val hidden = password || type == "password"
        // a new transformation sets the text again
        scriptChange { editText.inputType = when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER or (if (hidden) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0)
            "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or (if (hidden) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0)
            "tel" -> InputType.TYPE_CLASS_PHONE
            else -> InputType.TYPE_CLASS_TEXT or
                (if (hidden) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0) or
                (if (multiLine && confirmType == "return") InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
        } }
        if (multiLine) {
            editText.setHorizontallyScrolling(false)
            // A textarea takes any number of lines.
            editText.maxLines = Int.MAX_VALUE
        }
        // With return, the IME shows an enter key rather than an action, which the listener above
        // leaves to the EditText.
        editText.imeOptions = when (confirmType) {
            "send" -> EditorInfo.IME_ACTION_SEND
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            "return" -> EditorInfo.IME_FLAG_NO_ENTER_ACTION
            else -> EditorInfo.IME_ACTION_DONE
        }
        // a password type sets a monospace face
        applyTypeface()
    }

    private fun applyTypeface() {
        // Reset to the default first, so a face set earlier does not carry over into
        // TypefaceManager.
        editText.paint.typeface = Typeface.DEFAULT
        TypefaceManager.apply(editText.paint, fontStyle, fontWeight, fontFamily, page.app.runtimeId, page.pageId)
        // The face TypefaceManager set on the paint is given to the view.
        editText.typeface = editText.paint.typeface
    }

    private fun applyTextAlign(value: String?) {
        val horizontal = when (value?.trim()) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right", "end" -> Gravity.END
            else -> Gravity.START
        }
        // A textarea starts its text at the top, while an input centres it vertically.
        editText.gravity = horizontal or (if (multiLine) Gravity.TOP else Gravity.CENTER_VERTICAL)
    }

    /** A length ("24px") or a multiple of the font size ("1.5"); null for normal. */
    private fun applyLineHeight() {
        val value = lineHeight?.trim()
        // A px value applies only on Android P and later. A plain number is a multiplier, and one
        // that cannot be parsed gives 1.
        when {
            value == null || value == "normal" -> editText.setLineSpacing(0f, 1f)
            value.endsWith("px") -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) editText.lineHeight = ValueHelper.value2px(value, 0).toInt()
            else -> editText.setLineSpacing(0f, value.toFloatOrNull() ?: 1f)
        }
    }

    private fun applyLetterSpacing() {
        val px = letterSpacing?.let { ValueHelper.value2px(it, 0).toFloat() } ?: 0f
        // Android wants letter spacing in ems: 2 px at a 48 px text size gives 2/48, about 0.042.
        editText.letterSpacing = px / editText.textSize
    }

    private fun applyPlaceholder() {
        val hint = SpannableString(placeholder)
        // Declarations are split on ';', as in "color: gray; font-size: 12px". Unknown names are
        // ignored.
        for (declaration in placeholderStyle.split(';')) {
            val name = declaration.substringBefore(':').trim()
            val value = declaration.substringAfter(':', "").trim()
            // The colour applies to the whole hint, and the font size becomes a span over all of
            // it.
            when (name) {
                "color" -> editText.setHintTextColor(ValueHelper.valueToColor(value, Color.GRAY))
                "font-size" -> hint.setSpan(AbsoluteSizeSpan(ValueHelper.value2px(value, DEFAULT_FONT_SIZE.toInt()).toInt()), 0, hint.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
        editText.hint = hint
    }

    private fun inputMethodManager() = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    /**
     * DEFAULT_FONT_SIZE is read from the system density on each use: at density 3 it is 48 px.
     */
    companion object {
        /** 16 css px. */
        private val DEFAULT_FONT_SIZE: Float get() = 16 * Resources.getSystem().displayMetrics.density

        // The order in which the updates of a batch are applied.
        const val TYPE = 0
        const val PASSWORD = 1
        const val MAX_LENGTH = 2
        /**
         * After TYPE, PASSWORD and MAX_LENGTH, so the value meets the final filter and input type.
         */
        const val VALUE = 3
        const val DISABLED = 4
        const val FONT_SIZE = 5
        const val COLOR = 6
        const val LINE_HEIGHT = 7
        const val LETTER_SPACING = 8
        const val FONT_WEIGHT = 9
        const val FONT_STYLE = 10
        const val FONT_FAMILY = 11
        const val TEXT_ALIGN = 12
        const val CONFIRM_TYPE = 13
        const val CONFIRM_HOLD = 14
        const val ADJUST_POSITION = 15
        const val HOLD_KEYBOARD = 16
        const val CURSOR_COLOR = 17
        const val CURSOR_SPACING = 18
        const val AUTO_HEIGHT = 19
        const val AUTO_FOCUS = 20
        const val FOCUS = 21
        /**
         * CURSOR and the selection come after FOCUS, since applySelection does nothing until the
         * editor is focused.
         */
        const val CURSOR = 22
        const val SELECTION_START = 23
        const val SELECTION_END = 24
    }
}

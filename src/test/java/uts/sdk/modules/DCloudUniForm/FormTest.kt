/*
 * Drives the example app's input and textarea native views the way scripts do, and checks the
 * EditText they build and the events they raise. Each test launches the example activity with an
 * empty first page. place registers the element, records every form event as a (type, detail)
 * pair, sizes it and appends it to the body. The native view is then built over it. Text is
 * committed through the input connection as a keyboard would, and the main looper is idled so
 * posted work has run before each assertion.
 */
package uts.sdk.modules.DCloudUniForm

import android.app.Activity
import android.content.Context
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import io.dcloud.uniappxv.emptyFirstPage
import io.dcloud.uniappxv.end
import io.dcloud.uniappxv.launchExample
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.utils.ValueHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import kotlin.math.roundToInt

/** `<input>` and `<textarea>` on the example app's page, driven as scripts drive them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FormTest {
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var page: Page
    /**
     * Events in dispatch order; JUnit makes a new instance per test, so the list starts empty each
     * time.
     */
    private val events = ArrayList<Pair<String, Any>>()

    @Before
    fun launch() {
        controller = launchExample()
        page = emptyFirstPage()
    }

    @After
    fun end() {
        controller.end()
    }

    /**
     * CSS px to device px, rounded as the view's integer width and height are.
     */
    private fun px(dp: Float) = ValueHelper.value2px(dp).roundToInt()

    /** The element joins the page with its size and its listeners, in the body. */
    private fun <T : UniEditorElement> place(element: T, tag: String, width: Int, height: Int): T {
        page.addNativeViewElement(element, tag)
        // All six types are recorded, so types() also catches an event that should not have fired.
        for (type in listOf("input", "focus", "blur", "confirm", "keyboardheightchange", "linechange")) {
            element.addEventListener(type) { e: UniEvent -> events.add(type to (e as UniFormEvent).detail) }
        }
        element.setStyle("width", "${width}px")
        element.setStyle("height", "${height}px")
        // Node 0 is the body: the first test finds the EditText directly in
        // page.contentView.bodyView.
        page.getNodeById(0)!!.appendChild(element)
        ShadowLooper.idleMainLooper()
        return element
    }

    /**
     * Only value, type, disabled, password and maxLength vary between tests; the other positional
     * arguments stay as given here.
     */
    private fun input(
        element: UniInputElementByJs, value: String = "", type: String = "text", disabled: Boolean = false,
        password: Boolean = false, maxLength: Int = 140
    ) = NativeInputViewByJs(
        element, null, null, null, null, null, null, null, value, type, disabled, -1, -1, false, false, -1,
        "done", false, true, false, password, maxLength, "", 0
    ).also { ShadowLooper.idleMainLooper() }

    /** Text as the keyboard commits it. */
    private fun typeText(edit: EditText, text: String) {
        // Committing through the input connection reaches the EditText as a keyboard does, unlike
        // updateValueByJs; cursor position 1 leaves the cursor after the new text.
        edit.onCreateInputConnection(EditorInfo())!!.commitText(text, 1)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Robolectric's InputMethodManager shadow tracks whether the soft keyboard was shown or
     * hidden.
     */
    private fun keyboardShown() =
        shadowOf(controller.get().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).isSoftInputVisible

    private fun types() = events.map { it.first }

    @Test
    fun anInputTakesTypedTextAndReportsInputAndConfirmWithItsValue() {
        val element = place(UniInputElementByJs(), "input", 200, 40)
        val view = input(element)
        val edit = view.getEditTextByJs()
        assertSame(page.contentView.bodyView, edit.parent)
        assertEquals(px(200f), edit.width)
        assertEquals(px(40f), edit.height)

        // The placeholder attribute becomes the EditText's hint and reads back from the element.
        element.setAttributeByJs("placeholder", "Your name")
        ShadowLooper.idleMainLooper()
        assertEquals("Your name", edit.hint.toString())
        assertEquals("Your name", element.getAttributeByJs("placeholder"))

        element.focusByJs()
        assertTrue(edit.hasFocus())
        assertTrue(keyboardShown())
        typeText(edit, "Ada")
        typeText(edit, " L")
        assertEquals(listOf("focus", "input", "input"), types())
        assertEquals("Ada", (events[1].second as UniInputEventDetail).value)
        val last = events[2].second as UniInputEventDetail
        assertEquals("Ada L", last.value)
        // The cursor follows the whole value: 5 is the length of "Ada L".
        assertEquals(5, last.cursor)
        assertEquals("Ada L", view.getValueByJs())
        assertEquals("Ada L", element.getAttributeByJs("value"))

        // Done raises confirm then blur, both carrying the value, and drops the focus and the
        // keyboard.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(listOf("focus", "input", "input", "confirm", "blur"), types())
        assertEquals("Ada L", (events[3].second as UniInputConfirmEventDetail).value)
        assertEquals("Ada L", (events[4].second as UniInputBlurEventDetail).value)
        assertFalse(edit.hasFocus())
        assertFalse(keyboardShown())

        // with confirm-hold the input keeps the focus
        view.updateConfirmHoldByJs(true)
        element.focusByJs()
        // With confirm-hold the same action ends on confirm; no blur follows it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(edit.hasFocus())
        assertEquals("confirm", types().last())
    }

    @Test
    fun aTextareaGrowsWithAutoHeightAndReportsLinechange() {
        val element = place(UniTextareaElementByJs(), "textarea", 200, 30)
        val view = NativeTextareaViewByJs(element)
        // With auto-height the EditText's height is set to its text layout's height, checked at
        // one line here.
        view.updateAutoHeightByJs(true)
        ShadowLooper.idleMainLooper()
        val edit = view.getEditTextByJs()
        val oneLine = edit.height
        assertEquals(edit.layout.height, oneLine)

        element.focusByJs()
        typeText(edit, "one\ntwo\nthree")
        ShadowLooper.idleMainLooper()
        // single fails unless exactly one linechange fired for this text; its height is the layout
        // height in CSS px.
        val change = events.single { it.first == "linechange" }.second as UniTextareaLineChangeEventDetail
        assertEquals(3, change.lineCount)
        assertEquals(ValueHelper.value2dip(edit.layout.height), change.height.toFloat(), 0.01f)
        assertEquals(3, edit.lineCount)
        assertEquals(edit.layout.height, edit.height)
        assertTrue(edit.height > 2 * oneLine)
        // The grown height is written back to the element's style as CSS px.
        assertEquals("${ValueHelper.value2dip(edit.height)}px", element.style["height"])
        assertEquals("one\ntwo\nthree", element.getAttributeByJs("value"))
    }

    @Test
    fun maxLengthCutsALongerValue() {
        val element = place(UniInputElementByJs(), "input", 200, 40)
        val view = input(element, maxLength = 5)
        val edit = view.getEditTextByJs()
        // A script value longer than the limit is cut to its first 5 characters, and typing at the
        // limit adds nothing.
        view.updateValueByJs("abcdefgh")
        assertEquals("abcde", view.getValueByJs())
        element.focusByJs()
        typeText(edit, "xyz")
        assertEquals("abcde", view.getValueByJs())
        // Lowering the limit cuts the current value; -1 lifts it, so the typed text is kept whole.
        view.updateMaxLengthByJs(3)
        assertEquals("abc", view.getValueByJs())
        view.updateMaxLengthByJs(-1)
        typeText(edit, "defgh")
        assertEquals("abcdefgh", view.getValueByJs())
        // the value set by the script reports no input
        assertEquals(listOf("focus", "input"), types())
    }

    @Test
    fun typeAndPasswordSwitch() {
        val element = place(UniInputElementByJs(), "input", 200, 40)
        val view = input(element, value = "1234")
        val edit = view.getEditTextByJs()
        // Type text without password gives the plain text class, and the layout shows the value
        // itself.
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.inputType)
        assertEquals("1234", edit.layout.text.toString())

        view.updatePasswordByJs(true)
        ShadowLooper.idleMainLooper()
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.inputType)
        // The transformation shows one bullet per character while the value keeps the digits.
        assertEquals("\u2022\u2022\u2022\u2022", edit.layout.text.toString())
        assertEquals("1234", view.getValueByJs())

        view.updateTypeByJs("number")
        // Changing the type keeps password on, moving it to the number class's password variation.
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD, edit.inputType)
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
        view.updatePasswordByJs(false)
        ShadowLooper.idleMainLooper()
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.inputType)
        assertFalse(edit.transformationMethod is PasswordTransformationMethod)
        assertEquals("1234", edit.layout.text.toString())

        view.updateTypeByJs("digit")
        // digit adds the decimal flag to the number class, and tel takes the phone class. Type
        // password turns the transformation on too.
        assertEquals(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.inputType)
        view.updateTypeByJs("tel")
        assertEquals(InputType.TYPE_CLASS_PHONE, edit.inputType)
        view.updateTypeByJs("password")
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
    }

    @Test
    fun aDisabledInputRefusesFocus() {
        val element = place(UniInputElementByJs(), "input", 200, 40)
        val view = input(element, value = "fixed", disabled = true)
        val edit = view.getEditTextByJs()
        // Focus is tried through the element, the focus attribute and a cached touch end handled
        // by the page. While disabled, none of them takes effect and no event fires.
        element.focusByJs()
        view.updateFocusByJs(true)
        view.cacheEditorTouchEndByJs(10, 10)
        view.handlePageTouchEndFocusByJs()
        assertFalse(edit.hasFocus())
        assertFalse(edit.isEnabled)
        assertFalse(keyboardShown())
        assertTrue(events.isEmpty())

        view.updateDisabledByJs(false)
        element.focusByJs()
        assertTrue(edit.hasFocus())
        assertTrue(keyboardShown())
        // Disabling a focused input drops its focus and keyboard and raises blur.
        view.updateDisabledByJs(true)
        assertFalse(edit.hasFocus())
        assertFalse(keyboardShown())
        assertEquals(listOf("focus", "blur"), types())
    }

    @Test
    fun aBatchKeepsItsUpdatesUntilItsEnd() {
        val element = place(UniInputElementByJs(), "input", 200, 40)
        val view = input(element)
        val edit = view.getEditTextByJs()
        // Inside a batch every update is held: value, focus, password and colour stay as they were
        // until endUpdateBatchByJs.
        view.beginUpdateBatchByJs()
        view.updateFocusByJs(true)
        view.updateCursorByJs(2)
        view.updateValueByJs("batched")
        view.updateMaxLengthByJs(4)
        view.updatePasswordByJs(true)
        view.updateColorByJs("#ff0000")
        assertEquals("", view.getValueByJs())
        assertFalse(edit.hasFocus())
        assertFalse(edit.transformationMethod is PasswordTransformationMethod)
        assertNotEquals(0xffff0000.toInt(), edit.currentTextColor)

        view.endUpdateBatchByJs()
        // max-length before the value, the focus before the cursor
        assertEquals("batc", view.getValueByJs())
        assertTrue(edit.hasFocus())
        assertEquals(2, edit.selectionStart)
        assertEquals(2, edit.selectionEnd)
        assertTrue(edit.transformationMethod is PasswordTransformationMethod)
        assertEquals(0xffff0000.toInt(), edit.currentTextColor)
        // The batched value change raises no input event; only focus is reported.
        assertEquals(listOf("focus"), types())
    }
}

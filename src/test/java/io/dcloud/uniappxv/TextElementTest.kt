/*
 * Builds text elements on an emptied first page of the example app and checks how they measure,
 * lay out and draw. It uses Robolectric's native graphics so text layouts have real font metrics
 * and views can be drawn to bitmaps. Some tests call a text layout's measure directly and then
 * give the view its frame through layOut, as the engine's layout would. Others let the page lay
 * itself out by idling the main looper or through onDom. Measured sizes are in the unit value2px
 * converts from, while view frames are in Android pixels, so comparisons go through px or
 * value2dip.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.text.Layout
import android.os.SystemClock
import android.view.MotionEvent
import io.dcloud.uniappxv.bridge.ElementAttributeManager
import io.dcloud.uniappxv.bridge.UniNativeMeasureMode
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniLayoutConstraintSize
import io.dcloud.uniappxv.runtime.UniLayoutSize
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uniappxv.vue.vapor.setElementText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration
import kotlin.math.roundToInt

/** `<text>` on the example app's page: its styles, value and max-lines, its measure and its view. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextElementTest {
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var page: Page

    /**
     * Wraps to two lines at a width of 200, which the tests assert before relying on it.
     */
    private val twoLines = "This text needs two lines at this width"

    @Before
    fun launch() {
        controller = launchExample()
        page = emptyFirstPage()
    }

    @After
    fun end() {
        controller.end()
    }

    private fun px(dp: Float) = ValueHelper.value2px(dp).roundToInt()

    /** What the engine's layout does for a text node: measure it, then give its view the frame. */
    private fun layOut(element: StyledElement, width: Float, mode: UniNativeMeasureMode, y: Int = 0): UniLayoutSize {
        // The width is bound by the given mode; the height is left free (NaN, Undefined).
        val size = page.getTextLayoutById(element.nodeId)!!.measure(UniLayoutConstraintSize(width, Float.NaN, mode, UniNativeMeasureMode.Undefined))
        (element.nativeView as NativeViewBase).layout(LayoutSize(0, y, px(size.width), px(size.height)))
        // Idled so the frame change has taken effect before the caller reads the view.
        ShadowLooper.idleMainLooper()
        return size
    }

    private fun holder(element: StyledElement) = page.getTextLayoutById(element.nodeId) as TextLayoutHolder

    /** The text as the layout draws it, with the ellipsis a line ends in. */
    private fun shown(layout: Layout): String = (0 until layout.lineCount).joinToString("") { line ->
        val start = layout.getLineStart(line)
        // getEllipsisStart counts from the line start, so the visible part is cut there and one
        // ellipsis sign is added in place of the hidden text.
        if (layout.getEllipsisCount(line) > 0) layout.text.substring(start, start + layout.getEllipsisStart(line)) + "…"
        else layout.text.substring(start, layout.getLineEnd(line))
    }

    private fun drawn(element: StyledElement): Bitmap {
        val view = element.nativeView!!.androidView!!
        // createBitmap rejects a zero width or height, so the view must already have a non-empty
        // frame.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun textsShowTheirValueWithTheirStylesAndLines() {
        val box = page.createViewElement(false) as StyledElement
        (page.getNodeById(0) as StyledElement).appendChild(box)
        // Sent by the engine before the first text's layout exists: kept, then applied when it is made.
        val firstId = box.nodeId + 1
        page.textStyleStore.putPendingStyles(firstId, intArrayOf(69, 82), arrayOf(UniCSSUnitValue(16f, 2), 1), 2)
        ElementAttributeManager.updateElementStringAttribute(page.app.runtimeId, page.pageId, firstId, "value", twoLines)
        ElementAttributeManager.updateElementIntAttribute(page.app.runtimeId, page.pageId, firstId, "max-lines", 1)

        val first = page.createTextElement(false) as StyledElement
        val second = page.createTextElement(false) as StyledElement
        assertEquals(firstId, first.nodeId)
        // Creating the text registered its id as a text element and used up the pending styles
        // stored for it.
        assertTrue(page.textStyleStore.isTextElement(firstId))
        assertTrue(page.textStyleStore.pendingStyles.get(firstId) == null)
        second.applyStyleProperty(69, UniCSSUnitValue(24f, 2))
        second.applyStyleProperty(75, Color.RED)
        (second as io.dcloud.uniappxv.runtime.UniTextElement).setText("Second")
        box.appendChild(first)
        box.appendChild(second)
        ShadowLooper.idleMainLooper()

        // The max-lines of 1 set above applies, so this is one line ending in an ellipsis, 200
        // wide.
        val one = layOut(first, 200f, UniNativeMeasureMode.Exactly)
        val firstLayout = holder(first).nativeLayout!!
        assertEquals(1, firstLayout.lineCount)
        assertTrue(shown(firstLayout).endsWith("…"))
        assertTrue(twoLines.startsWith(shown(firstLayout).removeSuffix("…")))
        assertEquals(200f, one.width, 0.5f)
        // The measured height is the native layout's height converted back with value2dip.
        assertEquals(ValueHelper.value2dip(firstLayout.height), one.height, 0.01f)
        // Without the cap the same text takes two lines, and its height follows them.
        ElementAttributeManager.updateElementIntAttribute(page.app.runtimeId, page.pageId, firstId, "max-lines", 0)
        val two = page.getTextLayoutById(firstId)!!.measure(UniLayoutConstraintSize(200f, Float.NaN, UniNativeMeasureMode.Exactly, UniNativeMeasureMode.Undefined))
        assertEquals(2, holder(first).nativeLayout!!.lineCount)
        // Must be more than 1.5 times the one-line height, so the second line really adds height.
        assertTrue(two.height > one.height * 1.5f)
        ElementAttributeManager.updateElementIntAttribute(page.app.runtimeId, page.pageId, firstId, "max-lines", 1)
        // The cap is restored and the view re-framed, so the first text is drawn as one line
        // below.
        layOut(first, 200f, UniNativeMeasureMode.Exactly)

        // Placed just below the first text. AtMost lets the short word take less than the 200 on
        // offer, yet it must still come out taller than the first text.
        val big = layOut(second, 200f, UniNativeMeasureMode.AtMost, px(one.height))
        val secondLayout = holder(second).nativeLayout!!
        assertEquals("Second", shown(secondLayout))
        assertTrue(big.width < 200f)
        assertTrue(big.height > one.height)
        assertEquals(px(big.height), second.nativeView!!.androidView!!.height)

        // The views draw them: black text in one line, red text in the second.
        val firstPixels = drawn(first)
        // Looks for at least one pixel of exactly black anywhere in the bitmap.
        assertTrue((0 until firstPixels.width).any { x -> (0 until firstPixels.height).any { y -> firstPixels.getPixel(x, y) == Color.BLACK } })
        val secondPixels = drawn(second)
        assertTrue((0 until secondPixels.width).any { x -> (0 until secondPixels.height).any { y -> secondPixels.getPixel(x, y) == Color.RED } })
        // Appending to box placed the text's Android view inside box's view.
        assertSame(first.nativeView!!.androidView!!.parent, box.nativeView!!.androidView)
    }

    @Test
    fun measureFollowsMaxLinesAndWhiteSpace() {
        val text = page.createTextElement(false) as StyledElement
        // Only the layout object is used here; no view is framed.
        val layout = page.getTextLayoutById(text.nodeId)!!
        layout.setText("$twoLines, and with a third one as well")
        fun measure(width: Float, mode: UniNativeMeasureMode = UniNativeMeasureMode.Exactly) =
            layout.measure(UniLayoutConstraintSize(width, Float.NaN, mode, UniNativeMeasureMode.Undefined))
        fun lines() = holder(text).nativeLayout!!.lineCount

        val all = measure(150f)
        val allLines = lines()
        assertTrue(allLines > 2)
        layout.setMaxLines(2)
        val capped = measure(150f)
        assertEquals(2, lines())
        assertEquals(all.height * 2 / allLines, capped.height, all.height / allLines / 2)
        // 0 lifts the cap for the steps below.
        layout.setMaxLines(0)

        // nowrap: one line, cut at its end, or with an ellipsis when text-overflow says so.
        layout.applyStyle(84, "nowrap")
        val single = measure(150f)
        assertEquals(1, lines())
        // One line's height, within half a line.
        assertEquals(all.height / allLines, single.height, all.height / allLines / 2)
        assertFalse(shown(holder(text).nativeLayout!!).endsWith("…"))
        layout.applyStyle(82, "ellipsis")
        measure(150f)
        assertEquals(1, lines())
        assertTrue(shown(holder(text).nativeLayout!!).endsWith("…"))

        // Unbound width: one line as wide as the text; at most a width: no wider than the text.
        val natural = measure(Float.NaN, UniNativeMeasureMode.Undefined)
        // Still nowrap, so an unbound width gives one line wider than 150.
        assertTrue(natural.width > 150f)
        layout.applyStyle(84, "normal")
        layout.setText("Short")
        val short = measure(150f, UniNativeMeasureMode.AtMost)
        assertTrue(short.width < 150f)
        // AtMost gives the text's own width, the same as with no bound at all.
        assertEquals(short.width, measure(Float.NaN, UniNativeMeasureMode.Undefined).width, 0.5f)
    }

    @Test
    fun letterSpacingWithAZeroFontSizeAddsItsLengthBetweenLetters() {
        val text = page.createTextElement(false) as StyledElement
        val layout = page.getTextLayoutById(text.nodeId)!!
        layout.setText("Short")
        layout.setFontSize("0px")
        fun width() = layout.measure(UniLayoutConstraintSize(Float.NaN, Float.NaN, UniNativeMeasureMode.Undefined, UniNativeMeasureMode.Undefined)).width
        val plain = width()
        layout.setLetterSpacing("2px")
        // Five letters have four gaps: 4 × 2 = 8 added, within 1.
        assertEquals(plain + 4 * 2f, width(), 1f)
    }

    @Test
    fun thePageLayoutGivesATextTheHeightOfItsLines() {
        val text = page.createTextElement(false) as StyledElement
        // Set through the element API; the page's own layout runs when the main looper is idled.
        text.setAttribute("value", twoLines)
        text.setStyle("width", "200px")
        text.setStyle("text-overflow", "ellipsis")
        (page.getNodeById(0) as StyledElement).appendChild(text)
        ShadowLooper.idleMainLooper()
        val view = text.nativeView!!.androidView!!
        fun lines() = holder(text).nativeLayout!!.lineCount
        assertEquals(2, lines())
        assertEquals(px(200f), view.width)
        // The view is as tall as its native layout, within a pixel.
        assertEquals(holder(text).nativeLayout!!.height.toFloat(), view.height.toFloat(), 1f)
        val twoHigh = view.height

        text.setAttribute("max-lines", 1)
        ShadowLooper.idleMainLooper()
        assertEquals(1, lines())
        assertTrue(shown(holder(text).nativeLayout!!).endsWith("…"))
        // About half the two-line height, with an eighth of it as slack.
        assertEquals(twoHigh / 2f, view.height.toFloat(), twoHigh / 8f)

        text.setAttribute("max-lines", 0)
        // The cap is lifted but nowrap keeps one line, and the ellipsis overflow set earlier still
        // ends it.
        text.setStyle("white-space", "nowrap")
        ShadowLooper.idleMainLooper()
        assertEquals(1, lines())
        assertTrue(shown(holder(text).nativeLayout!!).endsWith("…"))
        assertEquals(holder(text).nativeLayout!!.height.toFloat(), view.height.toFloat(), 1f)
    }

    @Test
    fun aReRenderedTextTakesTheHeightOfItsLinesAndMovesItsSiblings() {
        // onDom hands back the block's result: here, the text and the 10-high view below it.
        val (text, below) = onDom {
            listOf(page.createTextElement(false), page.createViewElement()).map { it as StyledElement }.onEach { page.getNodeById(0)!!.appendChild(it) }
                .also { (text, below) -> text.setStyle("width", "200px"); setElementText(text, "Short"); below.setStyle("height", "10px") }
        }
        val view = text.nativeView!!.androidView!!
        val oneLine = view.height
        onDom { setElementText(text, twoLines) }
        assertEquals(2, holder(text).nativeLayout!!.lineCount)
        assertEquals(holder(text).nativeLayout!!.height.toFloat(), view.height.toFloat(), 1f)
        // The view below has moved down to start where the grown text ends.
        assertEquals(view.bottom, below.nativeView!!.androidView!!.top)
        onDom { text.setAnyAttribute("max-lines", 1) }
        // Capped at one line, the text returns to exactly its first height, and the sibling
        // follows.
        assertEquals(oneLine, view.height)
        assertEquals(view.bottom, below.nativeView!!.androidView!!.top)
    }

    @Test
    fun selectableTextSelectsTheWordLongPressed() {
        val text = page.createTextElement(false) as StyledElement
        (page.getNodeById(0) as StyledElement).appendChild(text)
        (text as io.dcloud.uniappxv.runtime.UniTextElement).setText("Hello selectable world")
        text.setAnyAttribute("user-select", true)
        // Framed by hand at 300 wide before the touch.
        layOut(text, 300f, UniNativeMeasureMode.Exactly)
        val view = text.nativeView!!.androidView as SelectableTextView

        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // The pointer is held for a second of looper time, longer than Android's default
        // long-press timeout, before the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Pressing at (5, 5), at the start of the first line, selects the word there.
        assertEquals("Hello", view.selectedText.toString())
    }
}

/*
 * Builds a small tree of view elements on the example app's emptied first page and checks the
 * native Android views they produce. It covers frames after layout, backgrounds and borders, touch
 * and click events, hover classes, fullscreen, snapshots, encoded attributes, and the decoding of
 * style values written into the shared buffer. Setup puts outer in the page body: a flex box 300
 * px wide with a 2 px border and 10 px padding. Inside it sit a, at 50% width, and b, 60 px wide;
 * most frame asserts follow from those numbers. Tests call idle() after style or tree changes
 * before reading views. Touches go through the activity's dispatchTouchEvent at an element's
 * middle, as a real tap would.
 */
package io.dcloud.uniappxv

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.bridge.ElementAttributeManager
import io.dcloud.uniappxv.bridge.ElementEngine
import io.dcloud.uniappxv.bridge.StyleBufferWriter
import io.dcloud.uniappxv.bridge.StyleTransferManager
import io.dcloud.uniappxv.runtime.UniCSSCubicBezier
import io.dcloud.uniappxv.runtime.UniCSSTextShadow
import io.dcloud.uniappxv.runtime.UniCSSTransformMatrix
import io.dcloud.uniappxv.runtime.UniCSSTransformOrigin
import io.dcloud.uniappxv.runtime.UniCSSTransformTranslate
import io.dcloud.uniappxv.runtime.UniCSSTransition
import io.dcloud.uniappxv.runtime.UniCSSTransitionTimingFunction
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniNativeBorderStyle
import io.dcloud.uniappxv.runtime.UniNativeBoxShadow
import io.dcloud.uniappxv.runtime.UniNativeLinearGradient
import io.dcloud.uniappxv.runtime.UniNativeLinearGradientColorStop
import io.dcloud.uniappxv.runtime.ExitFullscreenOptions
import io.dcloud.uniappxv.runtime.RequestFullscreenOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotOptions
import io.dcloud.uniappxv.runtime.TakeSnapshotSuccess
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSArray
import io.dcloud.uniappxv.ui.ChildViewContainer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.math.roundToInt

/** A page's elements as native views: layout, styles through the shared buffer, touches, hover. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageElementsTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var page: Page
    private lateinit var outer: UniViewElementImpl
    private lateinit var a: UniViewElementImpl
    private lateinit var b: UniViewElementImpl
    /**
     * Time of the last ACTION_DOWN; the later events of the same gesture reuse it as their down
     * time.
     */
    private var downTime = 0L

    @Before
    fun launch() {
        controller = launchExample()
        page = emptyFirstPage()
        outer = view("display" to "flex", "width" to "300px", "padding" to "10px", "border" to "2px solid #ff0000",
            "border-radius" to "8px", "background-color" to "#eeeeee")
        a = view("width" to "50%", "height" to "40px", "background-color" to "#00ff00")
        b = view("width" to "60px", "height" to "30px", "margin-left" to "4px", "background-color" to "#0000ff")
        page.getNodeById(0)!!.appendChild(outer)
        outer.appendChild(a)
        outer.appendChild(b)
        idle()
    }

    @After
    fun end() {
        controller.end()
    }

    /**
     * A new element, not yet in the tree, with its styles set one by one in the given order.
     */
    private fun view(vararg styles: Pair<String, String>) =
        (page.createViewElement() as UniViewElementImpl).also { e -> styles.forEach { (name, value) -> e.setStyle(name, value) } }

    private fun idle(ms: Long = 0) {
        // idleFor advances the looper clock by ms and runs what falls due; the idle() after it
        // runs anything those tasks posted for now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val StyledElement.androidView: View get() = nativeView!!.androidView!!
    private fun StyledElement.background() = (androidView.background as BorderDrawable)
    /**
     * Converts css px to device px and rounds, so expected frames match the int bounds of the
     * views.
     */
    private fun px(dp: Int) = ValueHelper.value2px(dp).roundToInt()
    private fun frame(v: View) = Rect(v.left, v.top, v.right, v.bottom)
    /**
     * Takes css px and gives device px bounds, so frame(12, 12, 138, 40) is a box 12 px from left
     * and top, 138 wide and 40 high.
     */
    private fun frame(l: Int, t: Int, w: Int, h: Int) = Rect(px(l), px(t), px(l + w), px(t + h))

    /** A touch at the middle of the element (moved by dx px), as the activity gets it. */
    private fun touch(action: Int, target: StyledElement, dx: Float = 0f) {
        // Position in the window, since the activity receives touches in window coordinates.
        val at = IntArray(2).also { target.androidView.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        // Only a DOWN starts a gesture; MOVE, UP and CANCEL keep its time, so they read as the
        // same gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val x = at[0] + target.androidView.width / 2f + dx
        val y = at[1] + target.androidView.height / 2f
        controller.get().dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0))
    }

    /**
     * Registers one listener per type on the element; each records its event type, in arrival
     * order, into the returned list.
     */
    private fun heard(element: StyledElement, vararg types: String) = ArrayList<String>().also { heard ->
        types.forEach { type -> element.addEventListener(type) { heard.add(it.type) } }
    }

    @Test
    fun aDestroyedViewStillTakesTheChildrenAddedToItAfterwards() {
        // The element still holds its destroyed native view, and a child appended afterwards still
        // has its host view put into that container.
        outer.destroy()
        idle()
        val c = view("width" to "20px", "height" to "20px")
        outer.appendChild(c)
        idle()
        assertEquals(listOf(c.nativeView!!.getHostView()), (outer.androidView as ChildViewContainer).getChildren())
    }

    @Test
    fun elementsSitInThePageBodyWithTheirFramesAndStyles() {
        assertSame(page.contentView.bodyView, outer.androidView.parent)
        assertSame(outer.androidView, a.androidView.parent)
        assertSame(outer.androidView, b.androidView.parent)
        // 300 wide; 2 border + 10 padding around a row of 40 px high children
        assertEquals(frame(0, 0, 300, 64), frame(outer.androidView))
        // a's 50% is of outer's content width, 300 - 2 * 12 = 276, so 138 wide; it starts at 12 =
        // 2 border + 10 padding.
        assertEquals(frame(12, 12, 138, 40), frame(a.androidView))
        // b follows a at 12 + 138 + 4 margin = 154.
        assertEquals(frame(154, 12, 60, 30), frame(b.androidView))

        val border = outer.background()
        assertEquals(Color.rgb(0xee, 0xee, 0xee), border.backgroundColor)
        // Widths are rounded before comparing, since the drawable holds them as float device px.
        assertEquals(List(4) { px(2).toFloat() }, border.widths.map { it.roundToInt().toFloat() })
        assertEquals(List(4) { Color.RED }, border.colors.toList())
        assertEquals(List(4) { UniNativeBorderStyle.SOLID }, border.styles.toList())
        // The border radius is also kept as a style value on the native view and is read back
        // under its key.
        assertEquals(UniCSSUnitValue(8f, 2), outer.nativeView!!.getStyleAny(57))
        assertEquals(Color.GREEN, a.background().backgroundColor)
        assertEquals(Color.BLUE, b.background().backgroundColor)
    }

    @Test
    fun absoluteAndFixedElementsSitAtTheirTopAndLeft() {
        // left 10% is of a's 138 px width, 13.8, so the view is expected at 14.
        val abs = view("position" to "absolute", "top" to "5px", "left" to "10%", "width" to "20px", "height" to "20px")
        val fixed = view("position" to "fixed", "top" to "100px", "left" to "30px", "width" to "10px", "height" to "10px")
        a.appendChild(abs)
        a.appendChild(fixed)
        b.setStyle("display", "none")
        idle()
        assertEquals(frame(14, 5, 20, 20), frame(abs.androidView))
        // The fixed element is placed from the body origin while its view sits in a, which is at
        // 12, 12, so its frame relative to a is 30 - 12, 100 - 12.
        assertEquals(frame(30 - 12, 100 - 12, 10, 10), frame(fixed.androidView))
        // display none leaves b's view in place with zero width.
        assertEquals(0, b.androidView.width)
    }

    @Test
    fun aRowWithoutDisplayLaysItsChildrenSideBySide() {
        // Built inside onDom; the row has no display style, and its children still sit side by
        // side.
        val (_, first, second) = onDom {
            listOf(view("flex-direction" to "row"), view("width" to "40px", "height" to "20px"), view("width" to "60px", "height" to "30px"))
                .also { (row, first, second) -> page.getNodeById(0)!!.appendChild(row); row.appendChild(first); row.appendChild(second) }
        }
        assertEquals(frame(0, 0, 40, 20), frame(first.androidView))
        // second starts where first ends, at 40, since neither has margins.
        assertEquals(frame(40, 0, 60, 30), frame(second.androidView))
    }

    @Test
    fun aTapOnTheInnerViewReachesItsClickListenerAndBubbles() {
        val heard = ArrayList<String>()
        a.addEventListener("click") { heard.add("a click") }
        outer.addEventListener("click") { heard.add("outer click") }
        // A script-side listener on outer, keyed by runtime, page and node id; the asserted order
        // is its touchstart on DOWN, then on UP a's click and the click bubbling to outer.
        CEventManager.addElementEventListener(page.app.runtimeId, page.pageId, outer.nodeId, "touchstart") { heard.add("script outer touchstart") }
        touch(MotionEvent.ACTION_DOWN, a)
        touch(MotionEvent.ACTION_UP, a)
        assertEquals(listOf("script outer touchstart", "a click", "outer click"), heard)
    }

    @Test
    fun aQuickLiftIsAClickAHoldALongpressAndAMoveNeither() {
        val heard = heard(a, "touchstart", "touchmove", "touchend", "touchcancel", "click", "longpress")
        touch(MotionEvent.ACTION_DOWN, a)
        // 50 ms is under the long press timeout, so lifting now is a click.
        idle(50)
        touch(MotionEvent.ACTION_UP, a)
        assertEquals(listOf("touchstart", "touchend", "click"), heard)

        heard.clear()
        touch(MotionEvent.ACTION_DOWN, a)
        // Past the long press timeout, longpress fires while still down, and the lift after it
        // gives touchend but no click.
        idle(ViewConfiguration.getLongPressTimeout() + 10L)
        touch(MotionEvent.ACTION_UP, a)
        assertEquals(listOf("touchstart", "longpress", "touchend"), heard)

        heard.clear()
        touch(MotionEvent.ACTION_DOWN, a)
        // A 30 px move gives touchmove and no click, and the idle after UP shows no longpress
        // fires later.
        touch(MotionEvent.ACTION_MOVE, a, dx = px(30).toFloat())
        touch(MotionEvent.ACTION_UP, a, dx = px(30).toFloat())
        idle(ViewConfiguration.getLongPressTimeout() + 10L)
        assertEquals(listOf("touchstart", "touchmove", "touchend"), heard)

        heard.clear()
        touch(MotionEvent.ACTION_DOWN, a)
        // A cancel ends the gesture with touchcancel only: no touchend, click or later longpress.
        touch(MotionEvent.ACTION_CANCEL, a)
        idle(ViewConfiguration.getLongPressTimeout() + 10L)
        assertEquals(listOf("touchstart", "touchcancel"), heard)
    }

    @Test
    fun hoverClassChangesTheBackgroundAfterTheStartTimeAndRestoresItAfterTheStayTime() {
        // The hover class must exist in the page's class styles; the magenta background is what
        // shows it applied.
        ElementEngine.page(page.app.runtimeId, page.pageId).classStyles["pressed"] = mapOf("background-color" to "#ff00ff")
        a.setAttribute("hover-class", "pressed")
        a.setAttribute("hover-start-time", 100)
        a.setAttribute("hover-stay-time", 100)
        idle()
        touch(MotionEvent.ACTION_DOWN, a)
        // At 60 ms the 100 ms start time has not passed, so a keeps its green background; at 120
        // ms it has passed.
        idle(60)
        assertEquals(Color.GREEN, a.background().backgroundColor)
        idle(60)
        assertEquals(Color.MAGENTA, a.background().backgroundColor)
        touch(MotionEvent.ACTION_UP, a)
        // After the lift, the hover style stays for the 100 ms stay time: it is still set at 50 ms
        // and gone at 110 ms.
        idle(50)
        assertEquals(Color.MAGENTA, a.background().backgroundColor)
        idle(60)
        assertEquals(Color.GREEN, a.background().backgroundColor)
    }

    @Test
    fun styleTransferManagerDecodesEachValueTypeAsTheEngineWritesIt() {
        val bezier = UniCSSTransitionTimingFunction(5, UniCSSCubicBezier(0.1f, 0.2f, 0.3f, 0.4f))
        val transitions = listOf(UniCSSTransition(300f, 0f, 65, bezier), UniCSSTransition(100f, 50f, 93, UniCSSTransitionTimingFunction(1)))
        val translate = UniCSSTransformTranslate().apply { type = 17; x = UniCSSUnitValue(10f, 2) }
        val gradient = UniNativeLinearGradient(2, UTSArray.fromNative(listOf(UniNativeLinearGradientColorStop(Color.RED, 0f), UniNativeLinearGradientColorStop(Color.BLUE, -1f))))
        val origin = UniCSSTransformOrigin(UniCSSUnitValue(50f, 4), null, UniCSSUnitValue(0f, 2))
        // Writes one value of each kind into the shared buffer under keys 100 to 118, in order;
        // flushBuffer then hands the batch to a's style decoding, as the engine does.
        val w = StyleBufferWriter(ElementEngine.sharedBuffer())
        w.putFloat(100, 1.5f)
        w.putString(101, "héllo")
        w.putInt(102, -7)
        w.putUnitValue(103, 12f, 4)
        w.putBorderStyle(104, UniNativeBorderStyle.DASHED)
        w.putTransitions(105, transitions)
        w.putPropertyId(106, 200)
        w.putPropertyIds(107, intArrayOf(65, 93))
        w.putInts(108, intArrayOf(1, -2))
        w.putFloats(109, floatArrayOf(0.5f))
        w.putDoubles(110, doubleArrayOf(2.25))
        w.putTransforms(111, listOf(translate, UniCSSTransformMatrix(1f, 0f, 0f, 1f, 5f, 6f)))
        w.putLinearGradient(112, gradient)
        w.putTextShadow(113, UniCSSTextShadow(1f, 2f, 3f, null))
        w.putTextDecoration(114, 2)
        w.putTimingFunction(115, bezier)
        w.putTransformOrigin(116, origin)
        w.putBoxShadow(117, UniNativeBoxShadow(true, 0f, 1f, 2f, 3f, Color.BLACK))
        w.putString(118, "end")
        // w.count, taken after all writes, bounds the batch that is read back.
        StyleTransferManager.flushBuffer(page.app.runtimeId, page.pageId, a.nodeId, 0, 0, w.count)
        idle()
        // Reads the decoded value stored on a's native view under a key.
        val got = { key: Int -> a.nativeView!!.getStyleAny(key) }
        assertEquals(1.5f, got(100))
        assertEquals("héllo", got(101))
        assertEquals(-7, got(102))
        assertEquals(UniCSSUnitValue(12f, 4), got(103))
        assertEquals(UniNativeBorderStyle.DASHED, got(104))
        // Lists come back as UTSArray and are compared as plain lists.
        assertEquals(transitions, (got(105) as UTSArray<*>).toList())
        assertEquals(200, got(106))
        assertEquals(listOf(65, 93), (got(107) as UTSArray<*>).toList())
        assertEquals(listOf(1, -2), (got(108) as UTSArray<*>).toList())
        assertEquals(listOf(0.5f), (got(109) as UTSArray<*>).toList())
        assertEquals(listOf(2.25), (got(110) as UTSArray<*>).toList())
        val (t, m) = (got(111) as UTSArray<*>).toList()
        // The axes of the translate that were never set come back null.
        assertEquals(listOf(17, UniCSSUnitValue(10f, 2), null, null), (t as UniCSSTransformTranslate).let { listOf(it.type, it.x, it.y, it.z) })
        assertEquals(UniCSSTransformMatrix(1f, 0f, 0f, 1f, 5f, 6f), m)
        val g = got(112) as UniNativeLinearGradient
        assertEquals(2, g.direction)
        assertEquals(gradient.colorStops.toList(), g.colorStops.toList())
        assertEquals(UniCSSTextShadow(1f, 2f, 3f, null), got(113))
        assertEquals(2, got(114))
        assertEquals(bezier, got(115))
        assertEquals(origin, got(116))
        val s = got(117) as UniNativeBoxShadow
        assertEquals(listOf(true, 1f, 2f, 3f, Color.BLACK), listOf(s.hasValue, s.offsetX, s.offsetY, s.blurRadius, s.color))
        assertEquals("end", got(118))
        // Key 119 was never written, so nothing is stored under it.
        assertNull(got(119))
    }

    @Test
    fun requestFullscreenFillsTheScreenAndASecondRequestFails() {
        val heard = ArrayList<String>()
        // Each callback records its caller's name, so the order of success, fail and complete
        // across both calls can be asserted.
        fun options(name: String) = RequestFullscreenOptions(success = { heard.add("$name success") },
            fail = { heard.add("$name fail ${it.errCode}") }, complete = { heard.add("$name complete") })
        a.requestFullscreen(options("a"))
        idle()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        // In fullscreen, a's view fills the whole content area of the activity.
        assertEquals(Rect(0, 0, content.width, content.height), frame(a.androidView))
        b.requestFullscreen(options("b"))
        // b's request while a is fullscreen fails with an error code, and complete still runs
        // after fail, as it does after success.
        assertEquals(listOf("a success", "a complete", "b fail 106600", "b complete"), heard)
    }

    @Test
    fun exitFullscreenPutsTheElementBackAndASecondExitFails() {
        val heard = ArrayList<String>()
        fun options(name: String) = ExitFullscreenOptions(success = { heard.add("$name success") },
            fail = { heard.add("$name fail ${it.errCode}") }, complete = { heard.add("$name complete") })
        a.requestFullscreen(RequestFullscreenOptions())
        idle()
        page.exitFullscreen(options("a"))
        idle()
        // Exit puts a's view back under outer, ahead of b and at its earlier frame.
        assertSame(outer.androidView, a.androidView.parent)
        assertEquals(listOf(a.androidView, b.androidView), (outer.androidView as ViewGroup).let { o -> List(o.childCount) { o.getChildAt(it) } })
        assertEquals(frame(12, 12, 138, 40), frame(a.androidView))
        page.exitFullscreen(options("b"))
        // With nothing fullscreen, the second exit fails and still calls complete.
        assertEquals(listOf("a success", "a complete", "b fail 106602", "b complete"), heard)
    }

    @Test
    fun aSecondFullscreenExitRestoresTheSizeSetSinceTheFirst() {
        a.requestFullscreen(RequestFullscreenOptions())
        idle()
        page.exitFullscreen(ExitFullscreenOptions())
        idle()
        // The width changes between the two fullscreen rounds; the exit must restore this 80 px
        // width, not the 138 px from the first round.
        a.setStyle("width", "80px")
        idle()
        a.requestFullscreen(RequestFullscreenOptions())
        idle()
        page.exitFullscreen(ExitFullscreenOptions())
        idle()
        // 80 wide, still at 12, 12 and 40 high.
        assertEquals(frame(12, 12, 80, 40), frame(a.androidView))
    }

    @Test
    fun aNodeMovedIntoAnotherFlatViewTakesItsViewsToTheirNewPlace() {
        // Views made with false have their own Android views; the three made with true act as flat
        // views, whose children's views go into the nearest ancestor that has its own view.
        val (first, second, inner, other) = List(4) { page.createNativeView(false) as NativeViewBase }
        val (from, to, moved) = List(3) { page.createNativeView(true) as NativeViewBase }
        first.addChild(from); second.addChild(to); moved.addChild(inner); from.addChild(moved)
        // inner is in moved, moved is in from and from is in first, so inner's view lands in
        // first's Android view.
        assertSame(first.androidView, inner.androidView!!.parent)
        // a flat view holding a view, from a flat view in first to one in second
        to.addChild(moved)
        assertSame(second.androidView, inner.androidView!!.parent)
        // a view, from moved, before other, to the end of to, after other
        to.addChild(other)
        // Adding inner to to, after other, moves its view out of moved to the end of second's
        // view.
        to.addChild(inner)
        val views = second.androidView as ViewGroup
        assertEquals(listOf(other.androidView, inner.androidView), List(views.childCount) { views.getChildAt(it) })
    }

    @Test
    fun attributesAreReadByTheirCamelCaseNamesAsTypeTaggedStrings() {
        // Reads an attribute by runtime, page and node id in its encoded form: a one-letter type
        // tag before the value, or N when unset.
        val get = { key: String -> ElementAttributeManager.getEncodedAttribute(page.app.runtimeId, page.pageId, a.nodeId, key) }
        ElementEngine.page(page.app.runtimeId, page.pageId).classStyles["pressed"] = mapOf("background-color" to "#ff00ff")
        a.setAttribute("hover-class", "pressed")
        a.setAttribute("hover-stay-time", 100)
        a.setAttribute("hover-stop-propagation", true)
        a.setAttribute("upper-threshold", 1.5f)
        idle()
        // Kebab-case names set above are read back in camel case; lazyLoad was never set and reads
        // N.
        assertEquals(listOf("Spressed", "I100", "B1", "F1.5", "N"),
            listOf(get("hoverClass"), get("hoverStayTime"), get("hoverStopPropagation"), get("upperThreshold"), get("lazyLoad")))
        // Setting null clears each attribute; hover-stop-propagation is left as it was.
        a.setAttribute("hover-class", null)
        a.setAttribute("hover-stay-time", null)
        a.setAttribute("upper-threshold", null)
        idle()
        // with no hover class, hover is off and reads as "none"
        assertEquals(listOf("Snone", "N", "N", "B1"), listOf(get("hoverClass"), get("hoverStayTime"), get("upperThreshold"), get("hoverStopPropagation")))
    }

    @Test
    fun aSnapshotOfAnElementIsAPngOfIt() {
        var saved: TakeSnapshotSuccess? = null
        var completed: Any? = null
        a.takeSnapshot(TakeSnapshotOptions(success = { saved = it }, complete = { completed = it }))
        // The snapshot completes outside the looper's fake clock, so the loop sleeps and idles
        // until complete runs, for at most 5 s of wall time.
        val until = System.currentTimeMillis() + 5000
        while (completed == null && System.currentTimeMillis() < until) {
            Thread.sleep(10)
            idle()
        }
        // complete gets the same result object that success got.
        assertSame(saved, completed)
        val bytes = File(saved!!.tempFilePath).readBytes()
        // Bytes 1 to 3 of the PNG file signature are the letters PNG.
        assertEquals("PNG", String(bytes.copyOfRange(1, 4)))
        val png = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The image has a's size, 138 by 40 css px in device px, and its middle shows a's green
        // background.
        assertEquals(listOf(px(138), px(40)), listOf(png.width, png.height))
        assertEquals(Color.GREEN, png.getPixel(png.width / 2, png.height / 2))
    }
}

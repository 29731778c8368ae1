/*
 * Builds scroll-view elements into an emptied first page of the example app and drives them the
 * way the engine and a user would: through attribute and style setters, scrollTo, and touch
 * gestures fed through the activity. idle advances the Robolectric main-looper clock so that
 * posted layout, animation and event work runs before each assertion. Sizes follow one rule
 * throughout: rows are 50 high and the viewport is 300, so thirty rows give 1500 of content and a
 * bottom at 1200. Element values such as scrollTop are read in the unit the styles use, while
 * gestures move in Android pixels from px.
 */
package io.dcloud.uniappxv

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollToLowerEvent
import io.dcloud.uniappxv.runtime.UniScrollToUpperEvent
import io.dcloud.uniappxv.runtime.UniScrollViewElementImpl
import io.dcloud.uniappxv.runtime.UniStickyHeaderElementImpl
import io.dcloud.uniappxv.runtime.UniStickySectionElementImpl
import io.dcloud.uniappxv.runtime.UniViewElementImpl
import io.dcloud.uniappxv.ui.scrollview.UniScrollContainer
import io.dcloud.uniappxv.utils.ValueHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import kotlin.math.roundToInt

/** `<scroll-view>`: scrolling, its events, scroll-into-view, pull to refresh, sticky headers, nested scroll. */
@RunWith(RobolectricTestRunner::class)
class ScrollViewTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var page: Page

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
     * Moves the looper clock on by ms, running tasks that fall due on the way, then runs anything
     * still queued; with 0 it only drains what is ready.
     */
    private fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Converts through value2px and rounds, so a drag of px(200) pixels is expected to move
     * scrollTop by 200.
     */
    private fun px(dp: Number) = ValueHelper.value2px(dp).roundToInt()

    private fun view(vararg styles: Pair<String, String>) =
        (page.createViewElement() as UniViewElementImpl).also { e -> styles.forEach { (name, value) -> e.setStyle(name, value) } }

    /** A scroll-view of `rows` rows 50 px high (ids row0...), 300 px high, in the page body. */
    private fun scrollView(rows: Int, parent: StyledElement = page.getNodeById(0) as StyledElement, vararg styles: Pair<String, String>): UniScrollViewElementImpl {
        val sv = page.createScrollViewElement() as UniScrollViewElementImpl
        sv.setStyle("width", "200px")
        sv.setStyle("height", "300px")
        styles.forEach { (name, value) -> sv.setStyle(name, value) }
        // Row i spans i*50 to i*50+50, so row20 starts at 1000.
        repeat(rows) { i -> sv.appendChild(view("height" to "50px", "width" to "100px").also { it.setId("row$i") }) }
        parent.appendChild(sv)
        // Idled so the new tree is laid out before callers read sizes or offsets.
        idle()
        return sv
    }

    /**
     * The scroll view's Android view is either the container itself or a ScrollRefresherHost that
     * holds it; any other type ends in a ClassCastException.
     */
    private val UniScrollViewElementImpl.container: UniScrollContainer
        get() = scrollView!!.scrollView.let { it as? UniScrollContainer ?: (it as io.dcloud.uniappxv.ui.scrollview.ScrollRefresherHost).scrollContainer }

    /**
     * One list collects every given type in arrival order. The listeners stay attached, which is
     * why tests clear the list between steps.
     */
    private fun heard(element: StyledElement, vararg types: String) = ArrayList<UniEvent>().also { heard ->
        types.forEach { type -> element.addEventListener(type) { heard.add(it) } }
    }

    /** A slow drag on view from its middle by dx, dy px, in steps, as the activity gets it. */
    private fun drag(view: View, dx: Int, dy: Int, steps: Int = 10) {
        // Uses window coordinates, because the events enter through the activity and are routed by
        // window position.
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        val activity = controller.get()
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..steps) {
            idle(100)
            // dx * i / steps is integer division, so the middle moves are truncated, but the last
            // move lands exactly on dx, dy.
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, 0))
        }
        // The clock runs 300 ms before the release and 500 ms after it, so work the gesture posted
        // has run by the time the caller asserts.
        idle(300)
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle(500)
    }

    @Test
    fun verticalScrollViewScrollsReportsAndScrollsIntoView() {
        val sv = scrollView(30)
        val events = heard(sv, "scroll", "scrollend", "scrolltolower")
        val engine = ArrayList<UniEvent>()
        // The same events are also registered on the engine side, by runtime, page and node id, to
        // check that they reach both.
        listOf("scroll", "scrollend", "scrolltolower").forEach { type ->
            CEventManager.addElementEventListener(page.app.runtimeId, page.pageId, sv.getNodeId(), type) { engine.add(it) }
        }
        // 30 rows × 50 = 1500 high; the width is the 200 from the style.
        assertEquals(1500f, sv.scrollHeight.toFloat(), 1f)
        assertEquals(200f, sv.scrollWidth.toFloat(), 1f)

        sv.scrollTo(0, 600)
        idle(500)
        assertEquals(600f, sv.scrollTop.toFloat(), 1f)
        val scroll = events.filterIsInstance<UniScrollEvent>()
        assertEquals(600f, scroll.last { it.type == "scroll" }.detail.scrollTop, 1f)
        assertEquals(600f, scroll.last { it.type == "scrollend" }.detail.scrollTop, 1f)
        assertEquals(1500f, scroll.last().detail.scrollHeight, 1f)
        assertEquals(600f, (engine.last { it.type == "scrollend" } as UniScrollEvent).detail.scrollTop, 1f)

        // a drag up by 200 px moves the content on by 200
        drag(sv.container, 0, -px(200))
        // 600 + 200 = 800, with 2 of slack for rounding in px.
        assertEquals(800f, sv.scrollTop.toFloat(), 2f)

        // the end: scrolltolower once, with its direction
        sv.scrollTo(0, 1200)
        idle(500)
        assertEquals(1200f, sv.scrollTop.toFloat(), 1f)
        val lower = events.filterIsInstance<UniScrollToLowerEvent>()
        assertEquals(listOf("bottom"), lower.map { it.detail.direction })
        assertTrue(engine.any { it is UniScrollToLowerEvent })

        // row 20 comes to the top
        sv.setAnyAttribute("scroll-into-view", "row20")
        idle(500)
        // Row 20 starts at 20 × 50 = 1000, below the 1200 limit, so it can reach the top.
        assertEquals(1000f, sv.scrollTop.toFloat(), 1f)
        // The attribute keeps its value after the scroll.
        assertEquals("row20", sv.scrollView!!.getAnyAttribute("scroll-into-view"))

        // scroll-top set with scroll-with-animation glides there, by way of the offsets between
        events.clear()
        sv.setAnyAttribute("scroll-with-animation", true)
        sv.setAnyAttribute("scroll-top", 100)
        idle(1000)
        assertEquals(100f, sv.scrollTop.toFloat(), 1f)
        val glide = events.filterIsInstance<UniScrollEvent>().filter { it.type == "scroll" }.map { it.detail.scrollTop }
        // At least one scroll event strictly between the start near 1000 and the target of 100
        // shows that the move was animated, not a jump.
        assertTrue(glide.any { it > 100f && it < 1000f })
        assertEquals(100f, events.filterIsInstance<UniScrollEvent>().last { it.type == "scrollend" }.detail.scrollTop, 1f)
    }

    @Test
    fun horizontalScrollViewScrollsSideways() {
        // Flex row puts the ten 100-wide rows side by side: 10 × 100 = 1000 wide in a 200
        // viewport.
        val sv = scrollView(10, styles = arrayOf("display" to "flex", "flex-direction" to "row"))
        sv.setAnyAttribute("direction", "horizontal")
        idle()
        assertEquals(1000f, sv.scrollWidth.toFloat(), 1f)
        drag(sv.container, -px(150), 0)
        assertEquals(150f, sv.scrollLeft.toFloat(), 2f)
        // Zero slack: a sideways drag must not move the vertical offset at all.
        assertEquals(0f, sv.scrollTop.toFloat(), 0f)
        // Setting the property scrolls just as scrollTo does.
        sv.scrollLeft = 500
        idle(500)
        assertEquals(500f, sv.scrollLeft.toFloat(), 1f)
    }

    @Test
    fun edgeEventsFireAtTheirThresholds() {
        val sv = scrollView(30)
        sv.setAnyAttribute("upper-threshold", 100)
        sv.setAnyAttribute("lower-threshold", 100)
        idle()
        // The listeners are attached after the thresholds are set and while at offset 0, so
        // nothing is recorded from the setup.
        val events = heard(sv, "scrolltoupper", "scrolltolower")
        // 1500 content, 300 view: the end is at 1200; 1100 is within 100 of it, 1099 is not
        sv.scrollTo(0, 1099)
        idle(500)
        // Moving from 0 to 1099 fires neither edge event.
        assertTrue(events.isEmpty())
        sv.scrollTo(0, 1100)
        idle(500)
        assertEquals(listOf("bottom"), events.filterIsInstance<UniScrollToLowerEvent>().map { it.detail.direction })
        // The list is not cleared, so the checks below filter by event type. 101 is just outside
        // the upper threshold of 100; 100 is inside it.
        sv.scrollTo(0, 101)
        idle(500)
        assertTrue(events.none { it is UniScrollToUpperEvent })
        sv.scrollTo(0, 100)
        idle(500)
        assertEquals(listOf("top"), events.filterIsInstance<UniScrollToUpperEvent>().map { it.detail.direction })
    }

    @Test
    fun scrollIntoViewOfAMissingIdLeavesThePosition() {
        val sv = scrollView(30)
        sv.scrollTo(0, 300)
        idle(500)
        sv.setAnyAttribute("scroll-into-view", "row99")
        idle(500)
        // An id that matches no row leaves the offset where scrollTo put it.
        assertEquals(300f, sv.scrollTop.toFloat(), 1f)
    }

    @Test
    fun pullToRefreshRefreshesAndEndsWhenTriggeredGoesFalse() {
        val sv = scrollView(30)
        sv.setAnyAttribute("refresher-enabled", true)
        sv.setAnyAttribute("refresher-threshold", 45)
        idle()
        val events = heard(sv, "refresherpulling", "refresherrefresh", "refresherrestore", "refresherabort")
        val container = sv.container

        // short of the threshold: aborted, closed again
        drag(container, 0, px(30))
        assertTrue(events.any { it.type == "refresherpulling" })
        // Pulling events may come any number of times, so they are filtered out and only the
        // outcome is compared.
        assertEquals(listOf("refresherabort"), events.map { it.type }.filter { it != "refresherpulling" })
        // An aborted pull leaves refresher-triggered false.
        assertEquals(false, sv.scrollView!!.getAnyAttribute("refresher-triggered"))
        events.clear()

        // past it: refreshes until refresher-triggered goes false
        drag(container, 0, px(80))
        assertEquals(listOf("refresherrefresh"), events.map { it.type }.filter { it != "refresherpulling" })
        // A refresh sets refresher-triggered to true on the element, and it stays true until the
        // page sets it to false.
        assertEquals(true, sv.scrollView!!.getAnyAttribute("refresher-triggered"))
        sv.setAnyAttribute("refresher-triggered", false)
        idle(1000)
        assertEquals(listOf("refresherrefresh", "refresherrestore"), events.map { it.type }.filter { it != "refresherpulling" })
        // Once restored, the container is back at no vertical offset.
        assertEquals(0f, container.translationY, 0f)

        // refresher-triggered true starts one
        sv.setAnyAttribute("refresher-triggered", true)
        idle(1000)
        assertEquals("refresherrefresh", events.last().type)
    }

    @Test
    fun aRefresherScrollViewBuiltTenTimesHasItsFrameAndPulls() {
        val body = page.getNodeById(0) as StyledElement
        repeat(10) {
            // The body is emptied each round, so only one scroll view is ever in it.
            body.getChildren().toList().forEach { body.removeChild(it) }
            // as a compiled page may build it: laid out before it is in the tree, then the refresher, then appended
            val sv = page.createScrollViewElement() as UniScrollViewElementImpl
            sv.setStyle("width", "200px")
            sv.setStyle("height", "300px")
            idle()
            sv.setAnyAttribute("refresher-enabled", true)
            idle()
            body.appendChild(sv)
            idle(100)
            val view = sv.scrollView!!.getAndroidView()!!
            // The frame must match the 200 × 300 style in pixels even though the styles were set
            // before the view was in the tree.
            assertEquals(listOf(px(200), px(300)), listOf(view.width, view.height))
            val events = heard(sv, "refresherrefresh")
            // Uses four coarser moves; each build must give exactly one refresh.
            drag(sv.container, 0, px(80), steps = 4)
            assertEquals(1, events.size)
        }
    }

    @Test
    fun stickyHeaderPinsAndIsPushedUpByTheNext() {
        val sv = page.createScrollViewElement() as UniScrollViewElementImpl
        sv.setStyle("width", "200px")
        sv.setStyle("height", "300px")
        // Each section is a 40-high header plus ten 50-high views: 40 + 500 = 540.
        val headers = (0..1).map { s ->
            val section = page.createStickySectionElement() as UniStickySectionElementImpl
            val header = page.createStickyHeaderElement() as UniStickyHeaderElementImpl
            header.setStyle("height", "40px")
            section.appendChild(header)
            repeat(10) { section.appendChild(view("height" to "50px")) }
            sv.appendChild(section)
            header
        }
        (page.getNodeById(0) as StyledElement).appendChild(sv)
        idle()
        val first = headers[0].nativeView!!.androidView!!
        val second = headers[1].nativeView!!.androidView!!
        // sections of 40 + 500: the second header starts at 540
        assertEquals(px(540), second.top)

        sv.scrollTo(0, 200)
        idle(500)
        // At 200 the first header is shifted down by 200, so it stays at the top of the viewport.
        assertEquals(px(200).toFloat(), first.translationY, 1f)
        assertTrue((first as StickyHeaderHost).isStuck)

        // 520: the second header (at 540) is 20 below the top, so the first sits 20 px higher
        sv.scrollTo(0, 520)
        idle(500)
        assertEquals(px(540 - 40).toFloat(), first.translationY, 1f)
        assertTrue(second.translationY == 0f)

        // past it, the second is pinned and the first back in place
        sv.scrollTo(0, 700)
        idle(500)
        // At 700 the second header, which sits at 540, is shifted by 700 − 540 = 160.
        assertEquals(px(160).toFloat(), second.translationY, 1f)
        assertEquals(0f, first.translationY, 0f)
    }

    @Test
    fun aSectionsFirstAndLastHeadersFollowItsChildren() {
        val sv = page.createScrollViewElement() as UniScrollViewElementImpl
        val section = page.createStickySectionElement() as UniStickySectionElementImpl
        val headers = List(3) { page.createStickyHeaderElement() as UniStickyHeaderElementImpl }
        section.appendChild(headers[0])
        section.appendChild(view("height" to "50px"))
        section.appendChild(headers[1])
        sv.appendChild(section)
        (page.getNodeById(0) as StyledElement).appendChild(sv)
        idle()
        fun view(i: Int) = headers[i].nativeView!!.androidView!!
        // inserted before the first header, the third one comes first
        section.insertBefore(headers[2], headers[0])
        assertSame(view(2), section.firstStickyHeader)
        assertSame(view(1), section.lastStickyHeader)
        // moved to the end, the first one comes last; taken out, it is no longer a header of the section
        section.appendChild(headers[0])
        assertSame(view(0), section.lastStickyHeader)
        section.removeChild(headers[0])
        assertSame(view(1), section.lastStickyHeader)
        // With only view and h1 left, h1 is both first and last.
        section.removeChild(headers[2])
        assertSame(view(1), section.firstStickyHeader)
    }

    @Test
    fun nestedScrollHandsOverAtTheEdge() {
        val outer = page.createScrollViewElement() as UniScrollViewElementImpl
        outer.setStyle("width", "200px")
        outer.setStyle("height", "300px")
        outer.appendChild(view("height" to "100px"))
        (page.getNodeById(0) as StyledElement).appendChild(outer)
        val inner = scrollView(30, outer)
        inner.setAnyAttribute("associative-container", "nested-scroll-view")
        idle()
        // outer: 100 + 300 content in 300, so it scrolls 100; then the inner one goes on
        drag(inner.container, 0, -px(150))
        // 100 + 50 = 150: the outer stops at its limit and the inner takes the rest.
        assertEquals(100f, outer.scrollTop.toFloat(), 2f)
        assertEquals(50f, inner.scrollTop.toFloat(), 2f)
    }
}

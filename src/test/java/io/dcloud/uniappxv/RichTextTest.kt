/*
 * Shows a rich-text element on the example app's emptied first page and checks the engine text
 * view that renders its html. The checks cover the spans, the text style, the height sent back to
 * layout, padding kept across width changes, and itemclick events from taps on links and images.
 * Setup creates the element, records the detail of each itemclick into clicks, appends it to the
 * body and gives it a frame as wide as the body. The engine view is reached through the native
 * view's holder. tap() turns text offsets into touch points on the host view, so taps take the
 * same touch path as real ones.
 */
package io.dcloud.uniappxv

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import io.dcloud.uniapp.extapi.UniRichTextComponentSharedData
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.bridge.Bridge
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.shareddata.UniSharedDataComponentOptions
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.vue.vapor.VueElementDynamicFragment
import io.dcloud.uniappxv.vue.vapor.createElementComponent
import io.dcloud.uniappxv.vue.vapor.setElementInsertionState
import io.dcloud.uniappxv.runtime.UniCSSUnitValue
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEvent
import io.dcloud.uniappxv.runtime.UniNativeRichTextNativeViewOnClickEventDetail
import io.dcloud.uniappxv.utils.ThreadManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import io.dcloud.uniapp.richtext.RichTextImageTarget
import io.dcloud.uniapp.richtext.RichTextView as EngineView
import java.util.concurrent.CountDownLatch

/** A `<rich-text>` of the example app's first page: its html shown with its styles, and taps on its links and images. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RichTextTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var page: Page
    private lateinit var element: StyledElement
    private lateinit var view: RichTextNativeViewImpl
    /**
     * The detail of each itemclick, in arrival order; a tap that hits no link or image adds
     * nothing.
     */
    private val clicks = ArrayList<UniNativeRichTextNativeViewOnClickEventDetail>()

    @Before
    fun showRichText() {
        controller = launchExample()
        page = emptyFirstPage()
        element = page.createRichTextNativeElement() as StyledElement
        view = element.nativeView as RichTextNativeViewImpl
        element.addEventListener("itemclick") { e: UniEvent -> clicks.add((e as UniNativeRichTextNativeViewOnClickEvent).detail) }
        page.getNodeById(0)!!.appendChild(element)
        ShadowLooper.idleMainLooper()
        // the frame the page's layout gives the element
        view.layout(LayoutSize(0, 0, page.contentView.bodyView.width, 10))
    }

    @After
    fun end() {
        controller.end()
    }

    /**
     * The holder's view is the engine view; the cast fails if it holds anything else.
     */
    private fun engineView(): EngineView = view.richTextView!!.webViewHolder!!.view as EngineView

    /** Down and up at the middle of text[start, end) of the engine view. */
    private fun tap(start: Int, end: Int) {
        val engine = engineView()
        val layout = engine.layout
        val line = layout.getLineForOffset(start)
        // x is the middle of the span's horizontal extent on start's line, plus the padding left
        // of the text, which holds for a span on one line.
        val x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(end)) / 2 + engine.totalPaddingLeft
        val y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + engine.totalPaddingTop
        val time = SystemClock.uptimeMillis()
        val host = view.richTextView!!
        host.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // Both events go to the host, not the engine view, so the host's touch handling is on the
        // path; the up comes 50 ms after the down.
        host.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun spanRange(span: Any): Pair<Int, Int> = (engineView().text as Spanned).let { it.getSpanStart(span) to it.getSpanEnd(span) }

    @Test
    fun aRichTextNodeShowsItsParagraphBoldTextAndLinkWithItsStyles() {
        // Styles are set directly on the native view before the html arrives.
        view.setStyleAny(69, UniCSSUnitValue(20f, 2))
        view.setStyleAny(75, Color.BLUE)
        view.setStyleAny(72, "2")
        view.html("""<p>Rich <b>bold</b> and <a href="https://example.com/more">a link</a></p>""")
        ShadowLooper.idleMainLooper()

        val host = view.richTextView!!
        assertSame(page.contentView.bodyView, host.parent)
        assertTrue(host.isAttachedToWindow)
        val engine = engineView()
        assertSame(host, engine.parent)
        val text = engine.text as Spanned
        assertEquals("Rich bold and a link", text.toString().trim())
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("bold", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())
        val link = text.getSpans(0, text.length, URLSpan::class.java).single()
        assertEquals("https://example.com/more", link.url)
        assertEquals("a link", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())

        val density = engine.resources.displayMetrics.density
        // Sizes are css px times the display density.
        assertEquals(20f * density, engine.textSize, 0.01f)
        assertEquals(Color.BLUE, engine.currentTextColor)
        assertEquals(Math.round(40f * density), engine.lineHeight)
        // the view grows to its content: one line of 40 css px
        assertEquals(View.VISIBLE, host.visibility)
        // The host's height is the engine layout's height plus its top and bottom compound
        // padding.
        assertEquals(engine.layout.height + engine.compoundPaddingTop + engine.compoundPaddingBottom, host.height)
        assertTrue(host.width > 0 && host.height >= Math.round(40f * density))
        // the page's layout follows the content height that the view sends
        CountDownLatch(1).also { done -> ThreadManager.runOnDom { done.countDown() } }.await()
        ShadowLooper.idleMainLooper()
        assertEquals(host.height, host.requestedLayoutSize!!.height)

        val (start, end) = spanRange(link)
        tap(start, end)
        // A link tap reports an href and no src.
        assertEquals("https://example.com/more", clicks.single().href)
        assertNull(clicks.single().src)
    }

    @Test
    fun theRichTextComponentOnTheElementPathShowsAndFollowsItsHtmlSelectionAndColors() {
        // Component data bound to this page's shared data.
        val data = UniRichTextComponentSharedData(Bridge.pageData[page.pageId]!! as UniSharedDataPage, UniSharedDataComponentOptions())
        // The assertion below reads these keys back as content, selectable, selection handle color
        // and selection background color.
        mapOf("e" to "<b>Rich</b>", "g" to true, "h" to Color.RED, "i" to Color.GREEN).forEach { (key, value) -> data._setData(key, value) }
        // The component is created on the DOM thread with the body as its insertion state.
        val host = onDom {
            setElementInsertionState(page.getNodeById(0)!!)
            ((createElementComponent(data).block as VueElementDynamicFragment).nodes as UniElement).nativeView as RichTextNativeViewImpl
        }.richTextView!!
        // Colors are held as unsigned 32-bit values, so Color.RED, -65536 as an Int, is compared
        // as 0xFFFF0000, 4294901760.
        assertEquals(listOf("<b>Rich</b>", true, Color.RED.toLong() and 0xffffffffL, Color.GREEN.toLong() and 0xffffffffL),
            listOf(host.content, host.selectable, host.selectionHandleColor, host.selectionBackgroundColor))
        // A change to the shared data reaches the host through an effect that runs on the DOM
        // thread.
        onDom { data._setData("g", false); data._setData("i", Color.BLUE) }
        onDom {} // after the effect's run, queued behind the change on the DOM thread
        assertEquals(listOf(false, Color.BLUE.toLong() and 0xffffffffL), listOf(host.selectable, host.selectionBackgroundColor))
    }

    @Test
    fun theEngineViewRebuiltForANewWidthKeepsThePadding() {
        view.html("<p>Rich text</p>")
        element.setStyle("padding-left", "8px")
        ShadowLooper.idleMainLooper()
        // The device px padding that the 8 px padding-left gives.
        val padding = engineView().paddingLeft
        assertTrue(padding > 0)
        // Half the body width rebuilds the engine view, and the padding must carry over to the new
        // one.
        view.layout(LayoutSize(0, 0, page.contentView.bodyView.width / 2, 10))
        ShadowLooper.idleMainLooper()
        assertEquals(padding, engineView().paddingLeft)
    }

    @Test
    fun aTapOnALinkOrAnImageFiresItemclickWithItsHrefOrSrc() {
        val src = "/static/logo.png"
        view.html("""<p>Go <a href="/pages/detail/detail">there</a> or see <img src="$src"></p>""")
        // The image span exists before its image has loaded.
        val image = (engineView().text as Spanned).let { it.getSpans(0, it.length, ImageSpan::class.java).single() }
        // the image's bitmap as the image loader hands it on
        ImageLoadTarget(image.drawable, RichTextImageTarget::class.java).onLoaded(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))
        // The 40 px wide bitmap gives a drawable 40 times density wide, so it is sized as 40 css
        // px.
        val density = engineView().resources.displayMetrics.density
        assertEquals(Math.round(40 * density), image.drawable.bounds.width())
        ShadowLooper.idleMainLooper()

        // The span is looked up again after idling, since the text may have been rebuilt with the
        // loaded image.
        val loaded = (engineView().text as Spanned).let { it.getSpans(0, it.length, ImageSpan::class.java).single() }
        val (imageStart, imageEnd) = spanRange(loaded)
        tap(imageStart, imageEnd)
        // An image tap reports its src as written in the html, and no href.
        assertEquals(src, clicks.single().src)
        assertNull(clicks.single().href)

        val link = (engineView().text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single() }
        val (start, end) = spanRange(link)
        tap(start, end)
        assertEquals(2, clicks.size)
        assertEquals("/pages/detail/detail", clicks[1].href)
        assertNull(clicks[1].src)

        // a tap on plain text is no item click
        tap(0, 2)
        // Still two, since the first two characters, "Go", are plain text.
        assertEquals(2, clicks.size)
        // The host view is still there after the three taps.
        assertNotNull(view.richTextView)
    }
}

/*
 * Each test starts a local HTTP server, launches the example app and empties its first page. It
 * then builds images with image(), waits through waitFor() for their events, and checks pixels by
 * drawing the view into a bitmap with drawn(). Flattened images are checked through ImageNode's
 * private imageMatrix, bitmap and animator fields, read by reflection.
 */
package io.dcloud.uniappxv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Looper
import android.graphics.Rect
import com.facebook.common.references.CloseableReference
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo
import com.facebook.imagepipeline.animated.base.AnimatedImage
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame
import com.facebook.imagepipeline.animated.base.AnimatedImageResult
import com.facebook.imagepipeline.image.CloseableAnimatedImage
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniImageErrorEvent
import io.dcloud.uniappxv.runtime.UniImageLoadEvent
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/**
 * `<image>` elements of a page of the example app, shown through the app's image pipeline: an
 * image of the app's files, an SVG, one from a server this test starts; modes, events, lazy-load.
 * The page's layout gives each image its frame: by its styles, at its top and left unless inFlow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageElementTest {
    private lateinit var controller: ActivityController<out Activity>
    private lateinit var server: HttpServer
    /**
     * Counts every request the server receives, whatever the path; the lazy-load test reads it to
     * show that no fetch has happened yet.
     */
    private val requests = AtomicInteger()
    private lateinit var page: Page

    /** 40x20: blue where x < 10, red elsewhere. */
    private val twoColour: ByteArray = png(40, 20) { x, _ -> if (x < 10) Color.BLUE else Color.RED }

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which url() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /tall.png is a green 30x60 png and /two.png is twoColour. Any other path gets 404 with
        // length -1, which sends no body.
        server.createContext("/") { ex ->
            requests.incrementAndGet()
            val body = when (ex.requestURI.path) {
                "/tall.png" -> png(30, 60) { _, _ -> Color.GREEN }
                "/two.png" -> twoColour
                else -> null
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1)
            } else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        server.start()
        // The server is running before the app launches, and the page is emptied so the body holds
        // only the images each test adds.
        controller = launchExample()
        page = emptyFirstPage()
    }

    @After
    fun tearDown() {
        controller.end()
        server.stop(0)
    }

    private fun png(width: Int, height: Int, colour: (Int, Int) -> Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Pixels are set one by one from colour(x, y). PNG is lossless, so the quality 100 is
        // ignored and decoded colours match exactly.
        for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, colour(x, y))
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 10 s. Each round runs the main looper and sleeps 20 ms so loads on
     * background threads can post their results; the assertion fails the test once the deadline
     * passes.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    /**
     * Its getters read the element afresh on each call. load and error are the latest such events,
     * or null while none has arrived.
     */
    private class Image(val element: UniElement, val events: MutableList<UniEvent>) {
        val node get() = element.getNativeView() as NativeImageNode
        val view get() = node.nativeView as ImageElement
        val load get() = events.filterIsInstance<UniImageLoadEvent>().lastOrNull()
        val error get() = events.filterIsInstance<UniImageErrorEvent>().lastOrNull()
    }

    /** An `<image>` in the page's body with the attributes, laid out in frame. */
    private fun image(frame: LayoutSize, flatten: Boolean = false, vararg attributes: Pair<String, Any>, inFlow: Boolean = false): Image {
        // With flatten true the image is an ImageNode drawn into the body's view, with no view of
        // its own.
        val element = page.createImageElement(flatten) as StyledElement
        val events = ArrayList<UniEvent>()
        // Listeners are added before the element is attached and before src is set, so no event is
        // missed.
        element.addEventListener("load") { events.add(it) }
        element.addEventListener("error") { events.add(it) }
        (page.getNodeById(0) as StyledElement).appendChild(element)
        // Absolute positioning puts the image at frame's left and top. An in-flow image takes its
        // place in the body instead and pushes later siblings down.
        if (!inFlow) element.setStyle("position", "absolute")
        mapOf("left" to frame.x, "top" to frame.y, "width" to frame.width, "height" to frame.height).forEach { (name, px) -> element.setStyle(name, "${px}px") }
        attributes.forEach { (key, value) -> element.setAnyAttribute(key, value) }
        idle()
        return Image(element, events)
    }

    private fun drawn(image: Image): Bitmap {
        val view = image.node.getAndroidView()!!
        // The bitmap has the size of the Android view, and the view is drawn at its own origin, so
        // pixel coordinates are those of the image's box.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun imagesOfTheAppFilesAnSvgAndALocalServerShowSizedByTheirMode() {
        // Width 200 and height 0 leave widthFix to derive the height; the element appended after
        // it shows whether the flow moved.
        val logo = image(LayoutSize(0, 0, 200, 0), false, "src" to "/static/logo.png", "mode" to "widthFix", inFlow = true)
        val below = (page.createViewElement() as StyledElement).also { (page.getNodeById(0) as StyledElement).appendChild(it) }
        val shape = image(LayoutSize(0, 120, 0, 50), false, "src" to "/static/shape.svg", "mode" to "heightFix")
        val remote = image(LayoutSize(0, 200, 100, 100), false, "src" to url("/tall.png"), "mode" to "aspectFit")
        val flat = image(LayoutSize(0, 320, 100, 100), true, "src" to url("/two.png"), "mode" to "aspectFill")
        waitFor("the four loads") { listOf(logo, shape, remote, flat).all { it.load != null } }

        // The app's own 40x20 png: widthFix gives the 200 px wide box a height of 100.
        assertEquals(40, logo.load!!.detail.width)
        assertEquals(20, logo.load!!.detail.height)
        assertEquals(LayoutSize(0, 0, 200, 100), logo.view.layoutSize)
        // At 200x100 the png is scaled by 5, so x 100 maps to source x 20, which is at least 10
        // and therefore red.
        assertEquals(Color.RED, drawn(logo).getPixel(100, 50))
        // The in-flow logo's height of 100 pushes the next element down to top 100.
        waitFor("the view below the logo to move down") { below.getNativeView()!!.getAndroidView()!!.top == 100 }

        // The 30x10 svg: heightFix gives the 50 px high box a width of 150.
        assertEquals(30, shape.load!!.detail.width)
        assertEquals(10, shape.load!!.detail.height)
        assertEquals(LayoutSize(0, 120, 150, 50), shape.view.layoutSize)
        assertEquals(Color.BLUE, drawn(shape).getPixel(140, 25))

        // The server's 30x60 png fits the 100x100 box as 50x100, in the middle.
        assertEquals(30, remote.load!!.detail.width)
        assertEquals(60, remote.load!!.detail.height)
        val remoteDrawn = drawn(remote)
        // aspectFit scales 30x60 by 100/60 to 50x100, centred from x 25 to 75: x 50 is green and x
        // 10 is empty.
        assertEquals(Color.GREEN, remoteDrawn.getPixel(50, 50))
        assertEquals(Color.TRANSPARENT, remoteDrawn.getPixel(10, 50))

        // Flattened, the image is a node drawn into the body's view: 40x20 filling 100x100 is
        // scaled by 5 and moved left by 50 (rounded to whole pixels).
        val node = flat.view as ImageNode
        assertEquals(40, flat.load!!.detail.width)
        // A private field, read by reflection; it maps the 40x20 image onto the 100x100 node.
        val matrix = ImageNode::class.java.getDeclaredField("imageMatrix").apply { isAccessible = true }.get(node) as Matrix
        val values = FloatArray(9).also { matrix.getValues(it) }
        // aspectFill takes the larger scale, max(100/40, 100/20) = 5, giving 200x100; centring
        // moves it by (100 - 200) / 2 = -50 on x and by 0 on y.
        assertEquals(5f, values[Matrix.MSCALE_X], 0.001f)
        assertEquals(5f, values[Matrix.MSCALE_Y], 0.001f)
        assertEquals(-50f, values[Matrix.MTRANS_X], 1f)
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.001f)
    }

    @Test
    fun modesDrawTheImageIntoItsBox() {
        val box = LayoutSize(0, 0, 100, 100)
        val fill = image(box, false, "src" to url("/two.png"), "mode" to "scaleToFill")
        val fit = image(box, false, "src" to url("/two.png"), "mode" to "aspectFit")
        val cover = image(box, false, "src" to url("/two.png"), "mode" to "aspectFill")
        val topLeft = image(box, false, "src" to url("/two.png"), "mode" to "top left")
        waitFor("the loads") { listOf(fill, fit, cover, topLeft).all { it.load != null } }

        // stretched to 100x100: the blue quarter is 25 px wide
        drawn(fill).let {
            // scaleToFill scales x by 2.5 and y by 5, so source x 10 lands at 25: x 20 is blue and
            // x 30 is red.
            assertEquals(Color.BLUE, it.getPixel(20, 5))
            assertEquals(Color.RED, it.getPixel(30, 95))
        }
        // 100x50 in the middle
        drawn(fit).let {
            // aspectFit uses the smaller scale, 2.5, giving 100x50 at y 25 to 75. So y 10 is
            // empty, x 20 maps to source x 8 (blue) and x 50 to source x 20 (red).
            assertEquals(Color.TRANSPARENT, it.getPixel(50, 10))
            assertEquals(Color.BLUE, it.getPixel(20, 50))
            assertEquals(Color.RED, it.getPixel(50, 50))
        }
        // 200x100, 50 px cut off each side: the blue quarter is cut off
        drawn(cover).let {
            // aspectFill at scale 5 with offset -50 puts blue below x 10×5 - 50 = 0, so no blue is
            // left; x 10 maps to source x 12.
            assertEquals(Color.RED, it.getPixel(10, 5))
            assertEquals(Color.RED, it.getPixel(97, 95))
        }
        // unscaled (density 1) in the top left corner
        drawn(topLeft).let {
            // The image keeps its 40x20 pixels only because the scale is 1. (5,5) and (30,15) lie
            // inside it and (50,50) lies outside.
            assertEquals(1f, HostEngine.scale)
            assertEquals(Color.BLUE, it.getPixel(5, 5))
            assertEquals(Color.RED, it.getPixel(30, 15))
            assertEquals(Color.TRANSPARENT, it.getPixel(50, 50))
        }
        // The node reports the mode string exactly as it was set.
        assertEquals("top left", topLeft.node.getAnyAttribute("mode"))
    }

    @Test
    fun loadAndErrorEvents() {
        // One image loads from the app's files. Three fail: a missing app file, a server 404, and
        // a missing file in a flattened node.
        val present = image(LayoutSize(0, 0, 50, 50), false, "src" to "/static/logo.png")
        val missing = image(LayoutSize(0, 60, 50, 50), false, "src" to "/static/missing.png")
        val notFound = image(LayoutSize(0, 120, 50, 50), false, "src" to url("/none.png"))
        val missingFlat = image(LayoutSize(0, 180, 50, 50), true, "src" to "/static/missing.png")
        // Waits for any event from each image, so a wrong event is caught by the asserts below
        // rather than by a timeout.
        waitFor("the events") { listOf(present, missing, notFound, missingFlat).all { it.events.isNotEmpty() } }

        assertNull(present.error)
        assertEquals(40, present.load!!.detail.width)
        listOf(missing, notFound, missingFlat).forEach {
            assertNull(it.load)
            assertNotNull(it.error)
            // Each failure carries a non-empty message; its text is not checked.
            assertTrue(it.error!!.detail.errMsg.isNotEmpty())
        }
    }

    @Test
    fun lazyLoadWaitsUntilTheImageNearsTheScreen() {
        // Three screens down is outside the lazy-load range. The sleep and the second idle give a
        // wrongly started fetch time to reach the server.
        val screenHeight = page.pageActivity!!.resources.displayMetrics.heightPixels
        val lazy = image(LayoutSize(0, screenHeight * 3, 50, 50), false, "lazy-load" to true, "src" to url("/two.png"))
        idle()
        Thread.sleep(300)
        idle()
        assertEquals(0, requests.get())
        assertTrue(lazy.events.isEmpty())

        // scrolled to within half a screen below the screen
        lazy.node.layout(LayoutSize(0, screenHeight + screenHeight / 4, 50, 50))
        waitFor("the load") { lazy.load != null }
        assertEquals(1, requests.get())
    }

    /**
     * A decoded 20x20 animation, as the pipeline's GIF/WebP decoders hand it on, looping forever:
     * each frame fills its rectangle with its colour for 100 ms, drawn over the frames before.
     */
    private class Animation(val frames: List<Pair<Rect, Int>>) : AnimatedImage {
        /**
         * getLoopCount's 0 is the loop-forever value the class comment gives. The duration is 100
         * ms per frame.
         */
        override fun dispose() {}
        override fun getWidth() = 20
        override fun getHeight() = 20
        override fun getFrameCount() = frames.size
        override fun getDuration() = 100 * frames.size
        override fun getFrameDurations() = IntArray(frames.size) { 100 }
        override fun getLoopCount() = 0
        override fun doesRenderSupportScaling() = false
        override fun getSizeInBytes() = 0
        override fun getAnimatedBitmapConfig() = Bitmap.Config.ARGB_8888
        /**
         * Every frame blends over the previous one and is never disposed, so later frames paint
         * over earlier ones instead of clearing them.
         */
        override fun getFrameInfo(index: Int) = frames[index].first.let {
            AnimatedDrawableFrameInfo(index, it.left, it.top, it.width(), it.height(),
                AnimatedDrawableFrameInfo.BlendOperation.BLEND_WITH_PREVIOUS, AnimatedDrawableFrameInfo.DisposalMethod.DISPOSE_DO_NOT)
        }
        override fun getFrame(index: Int) = object : AnimatedImageFrame {
            override fun dispose() {}
            // Fills the whole bitmap that the renderer passes for the frame with the frame's
            // colour.
            override fun renderFrame(width: Int, height: Int, bitmap: Bitmap) = bitmap.eraseColor(frames[index].second)
            override fun getDurationMs() = 100
            override fun getWidth() = frames[index].first.width()
            override fun getHeight() = frames[index].first.height()
            override fun getXOffset() = frames[index].first.left
            override fun getYOffset() = frames[index].first.top
        }
    }

    @Test
    fun anAnimatedImagePlaysEachOfItsFramesForItsShareOfTheDuration() {
        val node = image(LayoutSize(0, 0, 20, 20), true).view as ImageNode
        // Frame 0 paints all 20x20 blue; frame 1 paints only the left half (x under 10) red.
        val animation = Animation(listOf(Rect(0, 0, 20, 20) to Color.BLUE, Rect(0, 0, 10, 20) to Color.RED))
        // Given straight to the node, without going through the pipeline's fetch and decoding.
        node.onAnimatedImageLoaded(CloseableReference.of(CloseableAnimatedImage(AnimatedImageResult.forAnimatedImage(animation))))
        val shown = { ImageNode::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.get(node) as Bitmap }
        assertEquals(Color.BLUE, shown().getPixel(5, 10))
        idle()
        // Robolectric's clock doesn't run the animator, so the test sets its time in each loop.
        val animator = ImageNode::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(node) as ValueAnimator
        // With 100 ms per frame and 200 ms per loop, 50 is frame 0 (blue), 150 is frame 1 (red),
        // 250 is frame 0 of the next loop, and 350 is frame 1 again. x 15 stays blue throughout
        // because frame 1 never covers it.
        listOf(50L to Color.BLUE, 150L to Color.RED, 250L to Color.BLUE, 350L to Color.RED).forEach { (time, left) ->
            animator.currentPlayTime = time
            assertEquals("at $time ms", left, shown().getPixel(5, 10))
            assertEquals("at $time ms", Color.BLUE, shown().getPixel(15, 10))
        }
    }

    @Test
    fun anAnimationClearedFromTheDomThreadIsCancelled() {
        val image = image(LayoutSize(0, 0, 20, 20), true)
        val node = image.view as ImageNode
        val animation = Animation(listOf(Rect(0, 0, 20, 20) to Color.BLUE, Rect(0, 0, 10, 20) to Color.RED))
        node.onAnimatedImageLoaded(CloseableReference.of(CloseableAnimatedImage(AnimatedImageResult.forAnimatedImage(animation))))
        val animator = ImageNode::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(node) as ValueAnimator
        var cancelled = false
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationCancel(animation: Animator) { cancelled = true }
        })
        // An empty source, applied at once on the thread a page changes its elements on.
        onDom { image.node.src("", false) }
        assertTrue(cancelled)
    }
}

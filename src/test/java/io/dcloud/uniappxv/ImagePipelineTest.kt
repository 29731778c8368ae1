/*
 * Configures Fresco inside Robolectric and points it at a loopback HttpServer on a free port.
 * Fresco gets Java buffers with native code off, an OkHttp fetcher with a cookie jar, SVG and AVIF
 * decoders and drawable factories, and a listener that records each producer's outcome. The
 * server's handler picks a reply by request path and records the Cookie header it sees, so tests
 * can check what the client sent. State shared between server threads and tests lives in
 * concurrent maps and latches. setUp must replace the app's own pipeline first, and tearDown
 * rebuilds it through HostEngine.initEngine.
 */
package io.dcloud.uniappxv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.DraweeConfig
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeView
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.core.MemoryChunkType
import com.facebook.imagepipeline.decoder.ImageDecoderConfig
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.image.CloseableStaticBitmap
import com.facebook.imagepipeline.listener.BaseRequestListener
import com.facebook.imagepipeline.request.ImageRequest
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniapp.common.cookie.CookieManager
import io.dcloud.uniappxv.adapter.ImageLoaderAdapter
import io.dcloud.uniappxv.runtime.BitmapListener
import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.InetSocketAddress
import java.time.Duration
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * The image pipeline as HostEngine.initEngine wires it (cookies, OkHttp fetcher, SVG/AVIF decoders,
 * drawable factories), against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePipelineTest {

  /**
   * A 20x10 image whose left half is red and right half is blue, which the Drawee test samples
   * after drawing it at twice that size.
   */
  private val svg = """<?xml version="1.0" encoding="UTF-8"?>
    <svg xmlns="http://www.w3.org/2000/svg" width="20" height="10">
    <rect x="0" y="0" width="10" height="10" fill="#ff0000"/><rect x="10" y="0" width="10" height="10" fill="#0000ff"/>
    </svg>""".toByteArray()
  /**
   * Built in setUp from a 4x3 all-green bitmap; its byte length is what the network producer must
   * report as image_size.
   */
  private lateinit var png: ByteArray
  private lateinit var server: HttpServer
  private lateinit var client: OkHttpClient
  /**
   * A cached pool, so a /slow.png handler blocked on its latch does not hold up other requests.
   */
  private val serverThreads = Executors.newCachedThreadPool()
  /**
   * Keyed by request path, holding the last Cookie header sent for it; written on server threads.
   */
  private val cookiesSeen = ConcurrentHashMap<String, String>()
  /**
   * Opened by the /slow.png handler once headers and the first bytes are out, so the test knows
   * the HTTP call is under way.
   */
  private val slowEntered = CountDownLatch(1)
  /**
   * Holds the /slow.png handler mid-body; tearDown opens it so that handler thread can finish
   * instead of waiting its full 20 seconds.
   */
  private val slowRelease = CountDownLatch(1)
  /** "producer:outcome" -> extra map, for every producer that finished. */
  private val finished = ConcurrentHashMap<String, Map<String, String>>()

  @Before
  fun setUp() {
    val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
    png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    // Port 0 lets the system choose a free port, which url() reads back from the server address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { ex -> serve(ex) }
    server.executor = serverThreads
    server.start()

    val application = RuntimeEnvironment.getApplication()
    // The Application's HostEngine.initEngine set Fresco up with native memory; it is set up again
    // below with Java buffers.
    shutDownFresco()
    CookieManager.initCookieConfig(application)
    // Each capability pairs a format checker with its decoder, so SVG and AVIF bytes are
    // recognised before Fresco's built-in decoders are tried.
    val decoderConfig = ImageDecoderConfig.newBuilder()
      .addDecodingCapability(CustomImageFormats.SVG, SvgFormatChecker(), SvgImageDecoder())
      .addDecodingCapability(AvifSizeDecoder.AVIF_FORMAT, AvifFormatChecker(), AvifImageDecoder())
      .build()
    // Limited to HTTP/1.1, the protocol the loopback server answers with.
    client = OkHttpClient.Builder()
      .connectTimeout(30000, TimeUnit.MILLISECONDS)
      .readTimeout(30000, TimeUnit.MILLISECONDS)
      .protocols(listOf(Protocol.HTTP_1_1))
      .cookieJar(CookieJarImpl())
      .build()
    // Records outcomes by "producer:outcome", so a later request through the same producer and
    // outcome overwrites the earlier map.
    val listener = object : BaseRequestListener() {
      // Returning true makes producers fill their extra maps, which is where image_size and the
      // fetch timings come from.
      override fun requiresExtraMap(requestId: String) = true
      override fun onProducerFinishWithSuccess(requestId: String, producerName: String, extraMap: Map<String, String>?) {
        finished["$producerName:success"] = extraMap.orEmpty()
      }
      override fun onProducerFinishWithCancellation(requestId: String, producerName: String, extraMap: Map<String, String>?) {
        finished["$producerName:cancel"] = extraMap.orEmpty()
      }
      override fun onProducerFinishWithFailure(requestId: String, producerName: String, t: Throwable, extraMap: Map<String, String>?) {
        finished["$producerName:failure"] = extraMap.orEmpty()
      }
    }
    val config = ImagePipelineConfig.newBuilder(application).setNetworkFetcher(OkHttpNetworkFetcher(client))
      .setMainDiskCacheConfig(DiskCacheConfig.newBuilder(application).setBaseDirectoryName("uni-net-cache/image").build())
      .setImageDecoderConfig(decoderConfig)
      .setRequestListeners(setOf(listener))
      // Fresco's native memory chunks are Android binaries; on the JVM the pipeline keeps bytes in Java buffers.
      .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
      .apply { experiment().setNativeCodeDisabled(true) }
      .build()
    // The custom drawable factories let a DraweeView turn the decoded SVG and AVIF images into
    // drawables.
    Fresco.initialize(
      application, config,
      DraweeConfig.newBuilder()
        .addCustomDrawableFactory(SvgDrawableFactory())
        .addCustomDrawableFactory(AvifDrawableFactory())
        .addCustomDrawableFactory(AnimatedFrameDrawableFactory())
        .build()
    )
  }

  @After
  fun tearDown() {
    // Released first so the blocked slow handler can write its rest and return before the server
    // stops.
    slowRelease.countDown()
    shutDownFresco()
    server.stop(0)
    serverThreads.shutdownNow()
    CookieHandler.setDefault(null)
    // the app's pipeline and cookies again, as the Application sets them up, for the tests after this one in the JVM
    HostEngine::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
    HostEngine.initEngine(RuntimeEnvironment.getApplication())
  }

  /**
   * Used both before this test's setup and after it, so each test starts from a pipeline it built
   * itself.
   */
  private fun shutDownFresco() {
    Fresco.shutDown()
    // shutDown leaves the static pipeline (with the old fetcher and listeners) behind.
    ImagePipelineFactory::class.java.getDeclaredField("sImagePipeline").apply { isAccessible = true }.set(null, null)
  }

  /**
   * The Cookie header is saved before the reply so that every path, including unknown ones, is
   * recorded; close is wrapped because the client may already have gone.
   */
  private fun serve(ex: HttpExchange) {
    val path = ex.requestURI.path
    ex.requestHeaders.getFirst("Cookie")?.let { cookiesSeen[path] = it }
    when (path) {
      "/img.svg" -> reply(ex, svg)
      "/img.png" -> {
        // Robolectric's clock only moves when told to: the answer takes 100 ms of it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        reply(ex, png)
      }
      "/login.png" -> {
        // The cookie set here must come back on the next request to any path, since it is scoped
        // to "/".
        ex.responseHeaders.add("Set-Cookie", "sid=abc123; Path=/")
        reply(ex, png)
      }
      "/slow.png" -> {
        // Declares the full length but sends only 8 bytes, leaving the client mid-body until the
        // latch is released.
        ex.sendResponseHeaders(200, png.size.toLong())
        ex.responseBody.write(png, 0, 8)
        ex.responseBody.flush()
        slowEntered.countDown()
        slowRelease.await(20, TimeUnit.SECONDS)
        // After a cancel the client has closed the connection, so the remaining write may throw;
        // runCatching drops that.
        runCatching { ex.responseBody.write(png, 8, png.size - 8) }
      }
      else -> reply(ex, png)
    }
    runCatching { ex.close() }
  }

  /**
   * A fixed-length reply; serve closes the exchange afterwards.
   */
  private fun reply(ex: HttpExchange, body: ByteArray) {
    ex.sendResponseHeaders(200, body.size.toLong())
    ex.responseBody.write(body)
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * Blocks up to 10 seconds for the decoded image; a null result fails through !!, and the caller
   * owns the returned reference and must close it.
   */
  private fun fetch(path: String): CloseableReference<CloseableImage> =
    DataSources.waitForFinalResult(
      Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url(path)), null), 10, TimeUnit.SECONDS
    )!!

  /**
   * Polls up to 10 seconds of wall time, every 20 ms, idling the main looper each round so work
   * posted there, such as controller callbacks, can run.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
      assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
  }

  @Test
  fun svgIsDrawnThroughDraweeAndPngIsDecodedWithFetchTimes() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = DraweeView<GenericDraweeHierarchy>(activity)
    // A fade of 0 makes the top-level drawable show the final image at once, with no blend with
    // the placeholder.
    view.hierarchy = GenericDraweeHierarchyBuilder(activity.resources).setFadeDuration(0).build()
    activity.setContentView(view)
    val reports = ConcurrentHashMap<String, HashMap<*, *>>()
    // Reports land under "name:success", so a successful load named "load" is found at
    // "load:true".
    val dispatcher = ImageLoadDispatcher { name, success, params -> reports["$name:$success"] = params }
    view.controller = Fresco.newDraweeControllerBuilder().setUri(url("/img.svg"))
      .setControllerListener(ImageLoadListener(view, dispatcher, "load")).build()
    waitFor("the SVG load report") { reports.isNotEmpty() }
    assertEquals(20, reports["load:true"]!!["width"])
    assertEquals(10, reports["load:true"]!!["height"])
    // Drawn at twice its size: left half red, right half blue.
    val target = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
    // Bounds of 40x20 scale the 20x10 SVG by two: x=8 falls in the red left half (below 20), x=32
    // in the blue right half.
    view.topLevelDrawable!!.apply { setBounds(0, 0, 40, 20) }.draw(Canvas(target))
    assertEquals(Color.RED, target.getPixel(8, 10))
    assertEquals(Color.BLUE, target.getPixel(32, 10))

    val ref = fetch("/img.png")
    val image = ref.get() as CloseableStaticBitmap
    assertEquals(4, image.width)
    assertEquals(3, image.height)
    assertEquals(Color.GREEN, image.underlyingBitmap.getPixel(1, 1))
    ref.close()
    val times = finished["NetworkFetchProducer:success"]!!
    assertEquals(png.size.toString(), times["image_size"])
    // The server waits 100 ms before answering.
    val response = times["response_time"]!!.toLong()
    val fetch = times["fetch_time"]!!.toLong()
    // The server advances Robolectric's clock by 100 ms before answering, so response_time must be
    // at least 100 even on a fast loopback.
    assertTrue("response_time $response", response >= 100)
    assertTrue("fetch_time $fetch", fetch >= 0)
    // total_time is the sum of the other two times.
    assertEquals(response + fetch, times["total_time"]!!.toLong())
  }

  @Test
  fun cookieSetByAResponseIsSentWithTheNextRequest() {
    fetch("/login.png").close()
    assertTrue(android.webkit.CookieManager.getInstance().getCookie(url("/")).contains("sid=abc123"))
    fetch("/next.png").close()
    // The cookie from /login.png's response is sent again with the next request.
    assertEquals("sid=abc123", cookiesSeen["/next.png"])
  }

  @Test
  fun aFinishedLoadLeavesTheImageToItsListenerAlone() {
    var loaded: CloseableImage? = null
    // Sizes of 0 are passed for both dimensions; only the success callback matters here.
    ImageLoaderAdapter().loadBitmap(url("/img.png"), 0, 0, object : BitmapListener {
      override fun onSuccess(reference: CloseableReference<CloseableImage>) {
        loaded = reference.get()
        reference.close()
      }
      override fun onFail(msg: String?) {}
      override fun onCancel() {}
    })
    waitFor("the load") { loaded != null }
    // The listener has closed its reference: nothing else holds the image, so the cache lets it go.
    Fresco.getImagePipeline().clearMemoryCaches()
    assertTrue(loaded!!.isClosed)
  }

  @Test
  fun closingTheRequestCancelsTheHttpCall() {
    // Not waited on: the request is left running so it can be cancelled mid-download.
    val dataSource = Fresco.getImagePipeline().fetchDecodedImage(ImageRequest.fromUri(url("/slow.png")), null)
    assertTrue(slowEntered.await(10, TimeUnit.SECONDS))
    // Exactly one OkHttp call must be live, which is the one the cancel has to end.
    assertEquals(1, client.dispatcher.runningCallsCount())
    // On the main thread, so the cancel goes through the fetcher's executor.
    dataSource.close()
    waitFor("the call to end") { client.dispatcher.runningCallsCount() == 0 }
    waitFor("the cancellation report") { finished.containsKey("NetworkFetchProducer:cancel") }
    // A cancel must be reported as cancellation, never as a failure.
    assertTrue(!finished.containsKey("NetworkFetchProducer:failure"))
  }
}

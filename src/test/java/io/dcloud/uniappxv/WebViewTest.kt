/*
 * Robolectric tests of the web-view component on an empty first page of the example app, against a
 * local HTTP server that answers every path with an HTML page echoing that path. The Robolectric
 * WebView loads nothing, so pageLoads plays the client callbacks by hand, and the tests read
 * loaded URLs, evaluated script and calls from the shadow. webView builds each element, appends it
 * under node 0 and lets layout run before making the native view. The tests drive loading, the
 * load, error and message events, the webview context, pausing, and destruction, after which calls
 * must be ignored.
 */
package io.dcloud.uniappxv

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import io.dcloud.uniappxv.activity.UniSimpleAppActivity
import io.dcloud.uniappxv.runtime.UTSAndroidImpl
import io.dcloud.uniappxv.utils.ValueHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import uts.sdk.modules.DCloudUniWebView.NativeWebViewByJs
import uts.sdk.modules.DCloudUniWebView.UniWebViewElementByJs
import uts.sdk.modules.DCloudUniWebView.UniWebViewErrorEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewLoadingEvent
import uts.sdk.modules.DCloudUniWebView.UniWebViewMessageEvent
import uts.sdk.modules.DCloudUniWebView.UniWebviewContextLoadDataOptions
import uts.sdk.modules.DCloudUniWebView.createWebviewContextByJs
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.math.roundToInt

/** A `<web-view>` on the example app's page, driven through its element, its native view and its context. */
@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private lateinit var controller: ActivityController<UniSimpleAppActivity>
    private lateinit var page: Page
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun launch() {
        // Port 0 lets the system pick a free port; base reads back the port actually bound.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "<html><body>${exchange.requestURI.path}</body></html>".toByteArray()
            // The exact body length is sent as the content length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        controller = launchExample()
        page = emptyFirstPage()
    }

    @After
    fun end() {
        controller.end()
        // The server stops with no delay, after the activity has ended.
        server.stop(0)
    }

    private fun idle(ms: Long = 0) {
        // Advances the main looper clock by ms and runs the tasks that fall due, then runs any
        // that remain at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Converts through ValueHelper.value2px and rounds, giving whole pixels to compare with view
     * sizes.
     */
    private fun px(dp: Int) = ValueHelper.value2px(dp).roundToInt()

    /** A 300 x 200 web-view with this id in the page body, and its native web view, as the component makes them. */
    private fun webView(id: String): Pair<UniWebViewElementByJs, NativeWebViewByJs> {
        val element = page.addNativeViewElement(UniWebViewElementByJs(), "web-view")
        element.setId(id)
        element.setStyle("width", "300px")
        element.setStyle("height", "200px")
        page.getNodeById(0)!!.appendChild(element)
        // Lets layout run on the main looper before the native view is created from the element.
        idle()
        val native = NativeWebViewByJs(element)
        idle()
        return element to native
    }

    /** What the WebView tells its clients while it loads url: started, progress, finished. */
    private fun pageLoads(webView: WebView, url: String) {
        // Client callbacks are called in the order of a real load, and the URL is pushed to
        // history so that back has an entry to go to.
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        shadowOf(webView).pushEntryToHistory(url)
    }

    /**
     * A bare GET request; only the URL and the main-frame flag differ between the error cases.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int, description: String) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription(): CharSequence = description
    }

    @Test
    fun loadsItsSrcGoesBackAndEvaluatesThroughItsContext() {
        val (element, native) = webView("web")
        val heard = ArrayList<String>()
        element.addEventListener("loading") { heard.add("loading " + (it as UniWebViewLoadingEvent).detail.src) }
        element.addEventListener("load") { heard.add("load " + (it as UniWebViewLoadEvent).detail.src) }
        element.addEventListener("error") { e -> (e as UniWebViewErrorEvent).detail.let { heard.add("error ${it.errCode} ${it.errMsg} ${it.url}") } }
        // The message detail's data is a list, and its single entry's text is recorded.
        element.addEventListener("message") { heard.add("message " + (it as UniWebViewMessageEvent).detail.data.single()["text"]) }
        val impl = native.webViewImpl!!
        val webView = impl.webView

        // the web view is the element's Android view, in the page body, in the element's frame
        val body = page.getNodeById(0)!!.androidView
        assertSame(body, impl.parent)
        assertSame(impl, element.androidView)
        // The WebView is the element's Android view, its parent is the page body, and the body is
        // its render container, at the element's styled size.
        assertSame(body, impl.mRenderContainer)
        assertEquals(px(300), impl.width)
        assertEquals(px(200), impl.height)

        native.setSrcByJs("$base/a.html")
        assertEquals("$base/a.html", shadowOf(webView).lastLoadedUrl)
        pageLoads(webView, "$base/a.html")
        native.setSrcByJs("$base/b.html")
        assertEquals("$base/b.html", shadowOf(webView).lastLoadedUrl)
        pageLoads(webView, "$base/b.html")
        // Each load gives a loading event, then a load event, in that order.
        assertEquals(listOf("loading $base/a.html", "load $base/a.html", "loading $base/b.html", "load $base/b.html"), heard)

        // The context is found by element id; an unknown id gives null.
        val context = createWebviewContextByJs("web", null)!!
        context.backByJs()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        context.evalJSByJs("document.body.textContent")
        assertEquals("document.body.textContent", shadowOf(webView).lastEvaluatedJavascript)
        context.reloadByJs()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        context.loadDataByJs(UniWebviewContextLoadDataOptions("<p>data</p>", baseURL = base))
        shadowOf(webView).lastLoadDataWithBaseURL.let {
            assertEquals(base, it.baseUrl)
            assertEquals("<p>data</p>", it.data)
            assertEquals("text/html", it.mimeType)
        }
        assertNull(createWebviewContextByJs("none", null))

        // a failed frame of the page is no error of the web-view; a failed page is
        heard.clear()
        webView.webViewClient.onReceivedError(webView, request("$base/frame.html", false), error(-2, "net::ERR_NAME_NOT_RESOLVED"))
        webView.webViewClient.onReceivedError(webView, request("$base/c.html", true), error(-6, "net::ERR_CONNECTION_REFUSED"))
        // Only the main-frame failure is reported, with its code, description and URL.
        assertEquals(listOf("error -6 net::ERR_CONNECTION_REFUSED $base/c.html"), heard)

        // the page posts a message through the interface it was given
        heard.clear()
        val bridge = shadowOf(webView).getJavascriptInterface("uniWebView")
        // The interface registered as uniWebView has its postMessage called by reflection with
        // JSON; the following idle lets the resulting event run on the main looper.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(bridge, """{"text":"hello"}""")
        idle()
        assertEquals(listOf("message hello"), heard)

        // its activity tells it when it pauses
        controller.pause()
        // Pausing the activity reaches the WebView's onPause.
        assertTrue(shadowOf(webView).wasOnPauseCalled())
        controller.resume()
        native.destroyByJs()
    }

    @Test
    fun aNullSrcKeepsThePageLoaded() {
        val (_, native) = webView("web")
        val webView = native.webViewImpl!!.webView
        native.setSrcByJs("$base/a.html")
        native.setSrcByJs(null)
        assertEquals("$base/a.html", shadowOf(webView).lastLoadedUrl)
        native.destroyByJs()
    }

    @Test
    fun aDestroyedWebViewDoesNothingAndHasNoContentHeight() {
        val (element, native) = webView("web")
        val impl = native.webViewImpl!!
        val webView = impl.webView
        native.setSrcByJs("$base/a.html")
        pageLoads(webView, "$base/a.html")
        shadowOf(webView).pushEntryToHistory("$base/b.html")
        val context = createWebviewContextByJs("web", null)!!

        // Destruction calls destroy on the WebView, clears webViewImpl, detaches the view and
        // removes the WebViewActivityCallback registration.
        native.destroyByJs()
        assertTrue(shadowOf(webView).wasDestroyCalled())
        assertNull(native.webViewImpl)
        assertEquals(null, impl.parent)
        assertFalse(UTSAndroidImpl.doActivityCallbackMap.keys.any { it.javaClass.simpleName == "WebViewActivityCallback" })

        // After destruction, every call here must leave the WebView untouched: the last loaded URL
        // stays a.html, nothing goes back, no script is evaluated, and a second destroy is
        // accepted.
        native.setSrcByJs("$base/b.html")
        native.backByJs()
        element.forwardByJs()
        context.backByJs()
        context.evalJSByJs("1")
        native.reloadByJs()
        native.stopByJs()
        native.destroyByJs()
        assertEquals("$base/a.html", shadowOf(webView).lastLoadedUrl)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        // The content height is 0 through the native view, the element and the context, and also
        // for an element that never had a native view.
        assertEquals(0, native.getContentHeightByJs())
        assertEquals(0, element.getContentHeightByJs())
        assertEquals(0, context.getContentHeightByJs())
        assertEquals(0, UniWebViewElementByJs().getContentHeightByJs())
    }
}

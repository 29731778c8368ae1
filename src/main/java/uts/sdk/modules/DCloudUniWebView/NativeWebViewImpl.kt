/*
 * Hosts a WebView and a progress bar in one FrameLayout and connects them to the element. The
 * WebViewClient and WebChromeClient subclasses turn page start, finish, main-frame errors and
 * posted messages into calls on the event callback; until setEventCallback is called, those
 * reports are dropped. Requests that need an answer from the activity (file choice, camera,
 * location) wait in fields, at most one of each, until WebViewActivityCallback forwards
 * handleActivityResult or onRequestPermissionsResult. destroy() answers or drops every waiting
 * request before the WebView is released.
 */
package uts.sdk.modules.DCloudUniWebView

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.Toast
import com.alibaba.fastjson.JSON
import io.dcloud.uniappxv.PositionLayoutParams
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.UTSJSONObject
import uts.sdk.modules.uniWebView.R

/**
 * The web-view's Android view: a WebView with a thin loading progress bar over its top edge. The
 * page it shows reaches the element through the event callback: loading, load, error, and the
 * messages it posts with `uniWebView.postMessage(json)`. Camera and location requests of the page
 * ask the activity's permission first; the file chooser answers through onActivityResult. A page
 * that goes fullscreen (a video) is shown over mRenderContainer.
 */
class NativeWebViewImpl(private val activity: Activity) : FrameLayout(activity) {
    /**
     * A PageWebView rather than a plain WebView, so that drags it cannot scroll itself can go to a
     * nested scrolling parent (see setNestedScroll).
     */
    val webView: WebView = PageWebView()
    /**
     * The horizontal style gives a determinate bar; init sets max to 100 to match the 0–100
     * progress the chrome client reports.
     */
    private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private var progressEnabled = true

    /** The view that shows the page's fullscreen content. */
    var mRenderContainer: View? = null
    /**
     * Null until setEventCallback and again after destroy(); every report goes through ?., so
     * events outside that span are dropped.
     */
    private var eventCallback: NativeWebViewEventCallback? = null

    private var nestedScrollAxes = View.SCROLL_AXIS_NONE
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Each of these three fields holds the single request waiting on the activity.
     * handleActivityResult and onRequestPermissionsResult clear a field once they answer it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraRequest: PermissionRequest? = null
    private var locationRequest: Pair<String, GeolocationPermissions.Callback>? = null

    init {
        // JavaScript must be on for the uniWebView bridge and for evaluateJavascript. DOM storage
        // and geolocation let pages use local storage and the location prompt that ChromeClient
        // handles.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webViewClient = Client()
        webView.webChromeClient = ChromeClient()
        // The bridge appears in the page as the global uniWebView, so pages call
        // uniWebView.postMessage(json).
        webView.addJavascriptInterface(MessageBridge(), "uniWebView")
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        progressBar.max = 100
        progressBar.visibility = GONE
        // The 2 px bar is added after the web view, so it is drawn on top of the web view's top
        // edge. It stays GONE until loading progress arrives.
        addView(progressBar, LayoutParams(LayoutParams.MATCH_PARENT, ValueHelper.value2px(2).toInt()))
        // Starts with the bar enabled, in its default green.
        setProgressStyle(true, null)
    }

    fun setEventCallback(callback: NativeWebViewEventCallback) {
        eventCallback = callback
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun loadData(options: UniWebViewElementLoadDataOptions) {
        // A null mimeType falls back to text/html and a null encoding to utf-8.
        webView.loadDataWithBaseURL(options.baseURL, options.data, options.mimeType ?: "text/html", options.encoding ?: "utf-8", null)
    }

    fun evalJS(js: String) {
        webView.evaluateJavascript(js, null)
    }

    fun back() {
        // With no history in that direction, back() and forward() do nothing.
        if (webView.canGoBack()) webView.goBack()
    }

    fun forward() {
        if (webView.canGoForward()) webView.goForward()
    }

    fun reload() {
        webView.reload()
    }

    fun stop() {
        webView.stopLoading()
    }

    /** The height of the loaded page, in CSS px. */
    fun getContentHeight(): Number = webView.contentHeight

    /** Shows or hides the progress bar while a page loads; color, a CSS color, defaults to green. */
    fun setProgressStyle(show: Boolean, color: String? = null) {
        // When show is false the bar is hidden at once, and onProgressChanged leaves it untouched
        // until it is shown again. The color is applied only while showing.
        progressEnabled = show
        if (show) {
            progressBar.progressTintList = ColorStateList.valueOf(ValueHelper.valueToColor(color ?: "#00FF00", 0xFF00FF00.toInt()))
        } else {
            progressBar.visibility = GONE
        }
    }

    fun setHorizontalScrollBarAccess(access: Boolean) {
        webView.isHorizontalScrollBarEnabled = access
    }

    fun setVerticalScrollBarAccess(access: Boolean) {
        webView.isVerticalScrollBarEnabled = access
    }

    /** Over-scrolling at the page's edges. */
    fun enableBounces(enable: Boolean) {
        webView.overScrollMode = if (enable) OVER_SCROLL_ALWAYS else OVER_SCROLL_NEVER
    }

    /** "vertical" or "horizontal": what the page cannot scroll along that axis goes to a nested scrolling parent; else none. */
    fun setNestedScroll(type: String) {
        // Any other string, including an empty one, turns nested scrolling off.
        nestedScrollAxes = when (type) {
            "vertical" -> View.SCROLL_AXIS_VERTICAL
            "horizontal" -> View.SCROLL_AXIS_HORIZONTAL
            else -> View.SCROLL_AXIS_NONE
        }
        // PageWebView checks isNestedScrollingEnabled on each touch, so this flag alone switches
        // its forwarding on or off.
        webView.isNestedScrollingEnabled = nestedScrollAxes != View.SCROLL_AXIS_NONE
    }

    /** Lets the page be darkened when the app shows a dark theme. */
    fun enableDarkMode(enable: Boolean) {
        // API 33 and later use algorithmic darkening and API 29 to 32 use forceDark; on older
        // versions the call changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webView.settings.isAlgorithmicDarkeningAllowed = enable
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            webView.settings.forceDark = if (enable) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
        }
    }

    /** A long press then selects no text and shows no selection menu. */
    fun disableUserSelectMenu(disable: Boolean) {
        // A listener that returns true consumes the long press, so the web view starts no
        // selection; null restores its default handling.
        webView.setOnLongClickListener(if (disable) OnLongClickListener { true } else null)
    }

    fun onActivityPause() {
        webView.onPause()
    }

    fun onActivityResume() {
        webView.onResume()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes belong to other users of the activity. The callback is answered at
        // most once and then cleared, so a later result cannot reach it; parseResult yields null
        // when the chooser was cancelled.
        if (requestCode != REQUEST_FILE_CHOOSER) return
        filePathCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        filePathCallback = null
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // A result counts as granted when any entry is granted, so for location either fine or
        // coarse is enough. An empty array, as when the prompt is interrupted, counts as denied.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            // The pending request is cleared before it is answered, so a second result with the
            // same code finds nothing.
            REQUEST_CAMERA -> cameraRequest?.let { request ->
                cameraRequest = null
                if (granted) request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else denyCamera(request)
            }
            REQUEST_LOCATION -> locationRequest?.let { (origin, callback) ->
                locationRequest = null
                // Retain is false, so the web view asks again next time instead of remembering
                // this answer.
                callback.invoke(origin, granted, false)
                if (!granted) toast(R.string.uniappx_webview_no_location_permission)
            }
        }
    }

    /** The page stops and its web view is released; the view leaves its parent. */
    fun destroy() {
        // The callback is cleared first, so nothing torn down below reports back to the element.
        // The waiting chooser, camera and location requests are then answered or dropped before
        // the web view stops, leaves this layout and is destroyed.
        eventCallback = null
        hideCustomView()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        cameraRequest?.deny()
        cameraRequest = null
        locationRequest = null
        (parent as? ViewGroup)?.removeView(this)
        webView.stopLoading()
        removeView(webView)
        webView.destroy()
    }

    /**
     * Checked against the activity, whose permissions are the app's.
     */
    private fun hasPermission(permission: String) = activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    private fun denyCamera(request: PermissionRequest) {
        request.deny()
        toast(R.string.uniappx_webview_no_camera_permission)
    }

    private fun toast(id: Int) {
        Toast.makeText(activity, id, Toast.LENGTH_SHORT).show()
    }

    /**
     * The view leaves its container before the web view is told through onCustomViewHidden. Both
     * fields are cleared, so a second call returns at once.
     */
    private fun hideCustomView() {
        val view = customView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
    }

    private inner class PageWebView : WebView(activity) {
        private var lastX = 0f
        private var lastY = 0f

        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (isNestedScrollingEnabled) {
                // Example on the vertical axis: a drag from y 300 to 310 gives dy = -10. If the
                // page cannot scroll up by that, the whole -10 goes to the parent as unconsumed
                // scroll.
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startNestedScroll(nestedScrollAxes)
                    MotionEvent.ACTION_MOVE -> {
                        val dx = (lastX - event.x).toInt()
                        val dy = (lastY - event.y).toInt()
                        if (nestedScrollAxes == SCROLL_AXIS_VERTICAL && !canScrollVertically(dy)) dispatchNestedScroll(0, 0, 0, dy, null)
                        if (nestedScrollAxes == SCROLL_AXIS_HORIZONTAL && !canScrollHorizontally(dx)) dispatchNestedScroll(0, 0, dx, 0, null)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopNestedScroll()
                }
                // Positions are updated after every event, so each move is measured from the
                // previous one.
                lastX = event.x
                lastY = event.y
            }
            // The web view still handles every event itself; only what it cannot scroll is
            // forwarded.
            return super.onTouchEvent(event)
        }
    }

    private inner class Client : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            eventCallback?.onLoading(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            eventCallback?.onLoad(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Failures of subresources such as images or scripts are not reported, only those of
            // the main document.
            if (request.isForMainFrame) {
                eventCallback?.onError(error.errorCode, error.description.toString(), request.url.toString())
            }
        }

        /** The user decides whether to go on to a page whose certificate is not trusted. */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The dialog cannot be dismissed by back or by an outside touch, so one of its two
            // buttons answers the handler. Cancelling also reports an error with WebViewClient's
            // ERROR_FAILED_SSL_HANDSHAKE code.
            AlertDialog.Builder(activity)
                .setTitle(R.string.uniappx_webview_safety_warning)
                .setMessage(error.url)
                .setCancelable(false)
                .setPositiveButton(R.string.uniappx_webview_certificate_continue) { _, _ -> handler.proceed() }
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    handler.cancel()
                    eventCallback?.onError(ERROR_FAILED_SSL_HANDSHAKE, "ssl error $error", error.url)
                }
                .show()
        }
    }

    private inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // With progress disabled the bar stays hidden. Otherwise it shows below 100 and hides
            // at 100; for example, 40 shows a bar 40% full.
            if (!progressEnabled) return
            progressBar.progress = newProgress
            progressBar.visibility = if (newProgress < 100) VISIBLE else GONE
        }

        override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
            // A chooser still waiting is answered with null before the new one replaces it.
            // Returning true tells the web view that the app will answer the callback.
            filePathCallback?.onReceiveValue(null)
            filePathCallback = callback
            val chooser = Intent.createChooser(params.createIntent(), activity.getString(R.string.uniappx_webview_choose_an_action))
            activity.startActivityForResult(chooser, REQUEST_FILE_CHOOSER)
            return true
        }

        /** The page may use the camera once the app may; other devices are refused. */
        override fun onPermissionRequest(request: PermissionRequest) {
            // A request that does not ask for video capture is denied whole; one that does is
            // granted video capture only. Without the camera permission, any earlier waiting
            // request is denied and this one waits for onRequestPermissionsResult.
            if (!request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                request.deny()
            } else if (hasPermission(Manifest.permission.CAMERA)) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                cameraRequest?.deny()
                cameraRequest = request
                activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Either location permission is enough to allow the origin at once.
            if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                callback.invoke(origin, true, false)
            } else {
                locationRequest = origin to callback
                activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
            }
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Without a ViewGroup container, the page is told at once that its fullscreen view was
            // hidden, so it stays inline.
            val container = mRenderContainer as? ViewGroup
            if (container == null) {
                callback.onCustomViewHidden()
                return
            }
            // An earlier fullscreen view is removed, and its callback answered, before the new one
            // takes its place.
            hideCustomView()
            customView = view
            customViewCallback = callback
            // Placed at 0,0 with the container's current width and height, so it covers the
            // container.
            container.addView(view, PositionLayoutParams(0, 0, container.width, container.height))
        }

        override fun onHideCustomView() {
            hideCustomView()
        }
    }

    /** What the page calls: postMessage with a JSON object, which reaches the element as "message". */
    private inner class MessageBridge {
        /**
         * JavascriptInterface methods run on a background thread of the web view, so parsing and
         * the callback are posted to this view's UI thread. The string is parsed as a JSON object
         * inside that posted block.
         */
        @JavascriptInterface
        fun postMessage(json: String) {
            post { eventCallback?.onMessage(UTSJSONObject(JSON.parseObject(json))) }
        }
    }

    companion object {
        /**
         * The three codes differ, so handleActivityResult and onRequestPermissionsResult can tell
         * this view's requests from those of the activity's other users.
         */
        private const val REQUEST_FILE_CHOOSER = 0x7e01
        private const val REQUEST_CAMERA = 0x7e02
        private const val REQUEST_LOCATION = 0x7e03
    }
}

package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/** The web-view's webview-styles: progress is a WebViewProgressStyles or a boolean. */
open class WebViewStyles(open var progress: Any? = null) : UTSObject()

/** The loading progress bar's color, a CSS color. */
open class WebViewProgressStyles(open var color: String? = null) : UTSObject()

/** What loadData shows: the data as mimeType in encoding, with links resolved against baseURL. */
open class UniWebViewElementLoadDataOptions(
    open var data: String,
    open var baseURL: String? = null,
    open var mimeType: String? = null,
    open var encoding: String? = null
) : UTSObject()

/** loadData's options as a script object; data must be set before it is read. */
open class UniWebViewElementLoadDataOptionsJSONObject : UTSJSONObject() {
    /**
     * Reading data before it is set throws UninitializedPropertyAccessException.
     */
    open lateinit var data: String
    open var baseURL: String? = null
    open var mimeType: String? = null
    open var encoding: String? = null
}

/** loadData's options through the web-view's context. */
open class UniWebviewContextLoadDataOptions(
    open var data: String,
    open var baseURL: String? = null,
    open var mimeType: String? = null,
    open var encoding: String? = null
) : UTSObject()

/** The page at src starts loading: "loading". */
class UniWebViewLoadingEvent(val detail: UniWebViewLoadingEventDetail) : UniEvent("loading")
class UniWebViewLoadingEventDetail(val src: String)

/** The page at src has loaded: "load". */
class UniWebViewLoadEvent(val detail: UniWebViewLoadEventDetail) : UniEvent("load")
class UniWebViewLoadEventDetail(val src: String)

/** The page at url failed to load: "error", with the web view's error code and description. */
class UniWebViewErrorEvent(val detail: UniWebViewErrorEventDetail) : UniEvent("error")
/**
 * errCode is the WebResourceError code, or ERROR_FAILED_SSL_HANDSHAKE when the user refuses an
 * untrusted certificate. url may be null.
 */
class UniWebViewErrorEventDetail(val errCode: Number, val errMsg: String, val url: String?)

/** The loaded page posted data: "message". */
class UniWebViewMessageEvent(val detail: UniWebViewMessageEventDetail) : UniEvent("message")
/**
 * Each posted message arrives as an array holding that one object.
 */
class UniWebViewMessageEventDetail(val data: UTSArray<UTSJSONObject>)

/*
 * Wraps each web view report (loading, load, error, message) in its typed event and sends it
 * through send() twice: once to listeners on the element itself and once through CEventManager,
 * keyed by the page and the node id.
 */
package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

/** Turns what the web view reports into the element's events, for its own and the script's listeners. */
open class NativeWebViewEventCallback(private val element: UniNativeViewElement) {

    open fun onLoading(src: String) {
        send(UniWebViewLoadingEvent(UniWebViewLoadingEventDetail(src)))
    }

    open fun onLoad(src: String) {
        send(UniWebViewLoadEvent(UniWebViewLoadEventDetail(src)))
    }

    open fun onError(errCode: Number, errMsg: String, url: String?) {
        send(UniWebViewErrorEvent(UniWebViewErrorEventDetail(errCode, errMsg, url)))
    }

    open fun onMessage(data: UTSJSONObject) {
        send(UniWebViewMessageEvent(UniWebViewMessageEventDetail(UTSArray(data))))
    }

    private fun send(event: UniEvent) {
        // The element given to the constructor must be a StyledElement; any other kind throws
        // ClassCastException here on the first event.
        val target = element as StyledElement
        target.dispatchEvent(event)
        CEventManager.notifyElementEvent(target.uniPage as Page, target.nodeId, event)
    }
}

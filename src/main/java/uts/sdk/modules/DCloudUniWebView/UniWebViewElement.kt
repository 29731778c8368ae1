package uts.sdk.modules.DCloudUniWebView

import android.webkit.WebView
import io.dcloud.uniappxv.runtime.UniNativeViewElementImpl

/**
 * The `<web-view>` element. Its commands go to the NativeWebView set on it; before one is set and
 * after it is destroyed they do nothing and getContentHeight() returns 0.
 */
open class UniWebViewElement : UniNativeViewElementImpl() {
    /**
     * Null until setNativeWebView is called; every command below checks it and does nothing while
     * it is null.
     */
    private var nativeWebView: NativeWebView? = null

    /**
     * Replaces any web view set before, so later commands go only to this one.
     */
    open fun setNativeWebView(nativeWebView: NativeWebView) {
        this.nativeWebView = nativeWebView
    }

    open fun back() {
        nativeWebView?.back()
    }

    open fun forward() {
        nativeWebView?.forward()
    }

    open fun reload() {
        nativeWebView?.reload()
    }

    open fun stop() {
        nativeWebView?.stop()
    }

    open fun evalJS(js: String) {
        nativeWebView?.evalJS(js)
    }

    open fun getContentHeight(): Number {
        // A missing web view reads as 0, so callers always get a number.
        return nativeWebView?.getContentHeight() ?: 0
    }

    open fun loadData(options: UniWebViewElementLoadDataOptions) {
        nativeWebView?.loadData(options)
    }

    companion object {
        /** Web views draw their whole page, not just the visible part; call before the first one is made. */
        fun enableWholeDraw() {
            WebView.enableSlowWholeDocumentDraw()
        }
    }
}

/*
 * Connects a native Android web view to a UniNativeViewElement and passes the element's settings
 * and commands on to a NativeWebViewImpl. The constructor builds the impl from the element's
 * activity, registers a lifecycle callback with UTSAndroid and binds the impl as the element's
 * view. It also registers itself on the element and attaches an event callback. Every later call
 * goes through `webViewImpl?`, so after `destroy()` clears that field the calls do nothing.
 */
package uts.sdk.modules.DCloudUniWebView

import android.content.pm.PackageManager
import io.dcloud.uniappxv.runtime.UniElement
import io.dcloud.uniappxv.runtime.UniNativeViewElement
import io.dcloud.uts.IUniActivityCallback
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

open class NativeWebView {
    @Throws(PackageManager.NameNotFoundException::class)
    constructor(element: UniNativeViewElement) {
        // `!!` throws if the element has no activity yet, so construction needs an element that is
        // already attached to one.
        val context = element.androidActivity!!
        webViewImpl = NativeWebViewImpl(context)
        // create activity callback to send activity lifecycle
        activityCallback = WebViewActivityCallback(webViewImpl!!)
        UTSAndroid.onActivityCallback(activityCallback as IUniActivityCallback)
        element.bindAndroidView(webViewImpl!!)
        (element as UniWebViewElement).setNativeWebView(this)
        // walk up to the BODY element, whose view hosts the web view's rendering
        var parent: UniElement = element
        // If there is no BODY ancestor, the loop stops at the topmost element and that element's
        // view becomes the render container.
        while (parent.parentElement !== null && parent.tagName != "BODY") {
            parent = parent.parentElement!!
        }
        webViewImpl!!.mRenderContainer = parent.androidView
        webViewImpl?.setEventCallback(NativeWebViewEventCallback(element))
    }
    /**
     * This is null after `destroy()`, and every method checks it with a safe call.
     */
    open var webViewImpl: NativeWebViewImpl? = null
    private var activityCallback: WebViewActivityCallback? = null

    open fun setSrc(src: String?) {
        if (src != null) {
            webViewImpl?.loadUrl(src)
        }
    }

    /**
     * Accepts typed WebViewStyles or a raw UTSJSONObject and reads only `progress`. For example,
     * `{progress: {color: "#FF0000"}}` calls `setProgressStyle(true, "#FF0000")` and `{progress:
     * false}` calls `setProgressStyle(false)`. Any other shape of `progress` is ignored.
     */
    open fun setWebViewStyles(styles: Any) {
        if (styles is WebViewStyles) {
            var progress = styles.progress
            if (progress is WebViewProgressStyles) {
                webViewImpl?.setProgressStyle(true, progress.color)
            } else if (UTSAndroid.`typeof`(progress) == "boolean") {
                webViewImpl?.setProgressStyle((progress as Boolean))
            }
        } else if (styles is UTSJSONObject) {
            var progress = styles["progress"]
            if (progress is UTSJSONObject) {
                webViewImpl?.setProgressStyle(true, progress.getString("color"))
            } else if (UTSAndroid.`typeof`(progress) == "boolean") {
                webViewImpl?.setProgressStyle((progress as Boolean))
            }
        }
    }

    open fun setHorizontalScrollBarAccess(access: Boolean) {
        webViewImpl?.setHorizontalScrollBarAccess(access)
    }

    open fun setVerticalScrollBarAccess(access: Boolean) {
        webViewImpl?.setVerticalScrollBarAccess(access)
    }

    open fun setBounces(enable: Boolean) {
        webViewImpl?.enableBounces(enable)
    }

    open fun setNestedScroll(type: String) {
        webViewImpl?.setNestedScroll(type)
    }

    open fun setDarkMode(enable: Boolean) {
        webViewImpl?.enableDarkMode(enable)
    }

    open fun setDisableUserSelectMenu(disable: Boolean) {
        webViewImpl?.disableUserSelectMenu(disable)
    }

    open fun back() {
        webViewImpl?.back()
    }

    open fun forward() {
        webViewImpl?.forward()
    }

    open fun reload() {
        webViewImpl?.reload()
    }

    open fun stop() {
        webViewImpl?.stop()
    }

    open fun evalJS(js: String) {
        webViewImpl?.evalJS(js)
    }

    open fun loadData(options: UniWebViewElementLoadDataOptions) {
        webViewImpl?.loadData(options)
    }

    /**
     * Returns 0 once the impl has been destroyed.
     */
    open fun getContentHeight(): Number {
        return webViewImpl?.getContentHeight() ?: 0
    }

    /**
     * Unregisters the lifecycle callback before destroying the impl, so no activity events reach a
     * torn-down view. Calling this a second time finds both fields null and does nothing.
     */
    open fun destroy() {
        if (activityCallback != null) {
            UTSAndroid.offActivityCallback(activityCallback as IUniActivityCallback)
            activityCallback!!.destroy()
            activityCallback = null
        }
        webViewImpl?.destroy()
        webViewImpl = null
    }
}

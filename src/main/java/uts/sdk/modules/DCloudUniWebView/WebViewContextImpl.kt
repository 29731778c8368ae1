/*
 * Implements WebViewContext by forwarding each command to a UniWebViewElement that it holds only
 * weakly.
 */
package uts.sdk.modules.DCloudUniWebView

import java.lang.ref.WeakReference

open class WebViewContextImpl constructor(webviewElement: UniWebViewElement) : WebViewContext {
    /**
     * A weak reference does not keep the element alive. Once the element is collected, `get()`
     * yields null, the commands do nothing and `getContentHeight` returns 0.
     */
    private var webviewElementRef: WeakReference<UniWebViewElement>? = null
    init {
        this.webviewElementRef = WeakReference(webviewElement)
    }

    override fun back() {
        this.webviewElementRef?.get()?.back()
    }

    override fun forward() {
        this.webviewElementRef?.get()?.forward()
    }

    override fun reload() {
        this.webviewElementRef?.get()?.reload()
    }

    override fun stop() {
        this.webviewElementRef?.get()?.stop()
    }

    override fun evalJS(js: String) {
        this.webviewElementRef?.get()?.evalJS(js)
    }

    override fun getContentHeight(): Number {
        return this.webviewElementRef?.get()?.getContentHeight() ?: 0
    }

    override fun loadData(options: UniWebviewContextLoadDataOptions) {
        // Converts the context's options type into the element's options type, copying the same
        // four fields.
        this.webviewElementRef?.get()?.loadData(UniWebViewElementLoadDataOptions(options.data, options.baseURL, options.mimeType, options.encoding))
    }
}

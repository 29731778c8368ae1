/*
 * Wraps a WebViewContext and gives it ByJs-named methods, each passing its arguments straight to
 * the wrapped instance.
 */
package uts.sdk.modules.DCloudUniWebView

open class WebViewContextByJsProxy constructor(ins: WebViewContext) {
    /**
     * Set once in `init` from the constructor argument, so it is never read uninitialized.
     */
    lateinit var __instance: WebViewContext

    init {
        this.__instance = ins
    }

    open fun forwardByJs() {
        this.__instance.forward()
    }
    open fun backByJs() {
        this.__instance.back()
    }
    open fun reloadByJs() {
        this.__instance.reload()
    }
    open fun stopByJs() {
        this.__instance.stop()
    }
    open fun evalJSByJs(js: String) {
        this.__instance.evalJS(js)
    }
    open fun getContentHeightByJs(): Number {
        return this.__instance.getContentHeight()
    }
    open fun loadDataByJs(options: UniWebviewContextLoadDataOptions) {
        this.__instance.loadData(options)
    }
}

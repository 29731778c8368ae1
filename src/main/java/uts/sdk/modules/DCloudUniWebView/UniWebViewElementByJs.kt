/*
 * Adds ByJs-named entry points to UniWebViewElement, and each one delegates to the inherited
 * method of the same base name.
 */
package uts.sdk.modules.DCloudUniWebView

open class UniWebViewElementByJs : UniWebViewElement {
    constructor() : super()

    open fun setNativeWebViewByJs(nativeWebView: NativeWebView) {
        setNativeWebView(nativeWebView)
    }

    open fun backByJs() {
        back()
    }

    open fun forwardByJs() {
        forward()
    }

    open fun reloadByJs() {
        reload()
    }

    open fun stopByJs() {
        stop()
    }

    open fun evalJSByJs(js: String) {
        evalJS(js)
    }

    open fun getContentHeightByJs(): Number {
        return getContentHeight()
    }

    /**
     * Builds UniWebViewElementLoadDataOptions field by field from the JSON-object form before
     * delegating.
     */
    open fun loadDataByJs(options: UniWebViewElementLoadDataOptionsJSONObject) {
        loadData(UniWebViewElementLoadDataOptions(options.data, options.baseURL, options.mimeType, options.encoding))
    }
    companion object {
        /**
         * A static ByJs entry point that calls `UniWebViewElement.enableWholeDraw()`.
         */
        fun enableWholeDrawByJs() {
            UniWebViewElement.enableWholeDraw()
        }
    }
}

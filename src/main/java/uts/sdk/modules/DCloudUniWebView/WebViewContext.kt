/*
 * The navigation, script and content commands that a web view context must support.
 */
package uts.sdk.modules.DCloudUniWebView

interface WebViewContext {
    fun back()
    fun forward()
    fun reload()
    fun stop()
    fun evalJS(js: String)
    fun getContentHeight(): Number
    fun loadData(options: UniWebviewContextLoadDataOptions)
}

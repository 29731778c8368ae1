package uts.sdk.modules.DCloudUniWebView

import io.dcloud.uniapp.extapi.ComponentPublicInstance
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.runtime.UniPage

/**
 * uni.createWebviewContext: the context of the `<web-view>` whose id is webviewId, in the
 * component's page, else in the top page; null when there is no such web-view.
 */
val createWebviewContext = fun(webviewId: String, component: ComponentPublicInstance?): WebViewContext? {
    // The component's own page comes first. The top page is used only when there is no component
    // or no page.
    val page: UniPage? = component?.`$page` ?: HostEngine.currentApp?.pageManager?.topPage()
    // An id that names an element which is not a web-view also gives null.
    val element = page?.getElementById(webviewId) as? UniWebViewElement ?: return null
    return WebViewContextImpl(element)
}

fun createWebviewContextByJs(webviewId: String, component: ComponentPublicInstance?): WebViewContextByJsProxy? {
    val context = createWebviewContext(webviewId, component) ?: return null
    return WebViewContextByJsProxy(context)
}

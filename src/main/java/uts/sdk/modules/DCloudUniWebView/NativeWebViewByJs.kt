/*
 * Exposes every NativeWebView operation under a name ending in ByJs, so script-side callers reach
 * the base behavior. Each of these methods calls the matching inherited method unchanged, except
 * `loadDataByJs`, which first converts its argument type.
 */
package uts.sdk.modules.DCloudUniWebView

import android.content.pm.PackageManager
import io.dcloud.uniappxv.runtime.UniNativeViewElement

open class NativeWebViewByJs : NativeWebView {
    @Throws(PackageManager.NameNotFoundException::class)
    constructor(element: UniNativeViewElement) : super(element) {
    }

    open fun setSrcByJs(src: String?) {
        setSrc(src)
    }

    open fun setWebViewStylesByJs(styles: Any) {
        setWebViewStyles(styles)
    }

    open fun setHorizontalScrollBarAccessByJs(access: Boolean) {
        setHorizontalScrollBarAccess(access)
    }

    open fun setVerticalScrollBarAccessByJs(access: Boolean) {
        setVerticalScrollBarAccess(access)
    }

    open fun setBouncesByJs(enable: Boolean) {
        setBounces(enable)
    }

    open fun setNestedScrollByJs(type: String) {
        setNestedScroll(type)
    }

    open fun setDarkModeByJs(enable: Boolean) {
        setDarkMode(enable)
    }

    open fun setDisableUserSelectMenuByJs(disable: Boolean) {
        setDisableUserSelectMenu(disable)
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

    /**
     * Copies `data`, `baseURL`, `mimeType` and `encoding` one by one from the JSON-object form
     * into the typed options that `loadData` expects.
     */
    open fun loadDataByJs(options: UniWebViewElementLoadDataOptionsJSONObject) {
        loadData(UniWebViewElementLoadDataOptions(options.data, options.baseURL, options.mimeType, options.encoding))
    }

    open fun getContentHeightByJs(): Number {
        return getContentHeight()
    }

    open fun destroyByJs() {
        destroy()
    }
}

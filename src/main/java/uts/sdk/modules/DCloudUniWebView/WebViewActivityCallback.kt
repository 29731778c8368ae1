package uts.sdk.modules.DCloudUniWebView

import android.content.Intent
import io.dcloud.uniappxv.runtime.UniActivityCallback
import io.dcloud.uniappxv.runtime.UniActivityLifeCycleCallback
import io.dcloud.uniappxv.runtime.UniActivityParams

/**
 * Tells the web view what happens to its own activity: pause and resume, the file chooser's result
 * and the answer to a permission request. Other activities' events are not its own. Does nothing
 * after destroy().
 */
open class WebViewActivityCallback(webViewImpl: NativeWebViewImpl) : UniActivityLifeCycleCallback, UniActivityCallback {
    private var webViewImpl: NativeWebViewImpl? = webViewImpl

    /**
     * Identity check: events of any other activity, and every event after destroy(), find no web
     * view and are dropped.
     */
    private fun own(params: UniActivityParams): NativeWebViewImpl? = webViewImpl?.takeIf { it.context === params.activity }

    override fun onPause(params: UniActivityParams) {
        own(params)?.onActivityPause()
    }

    override fun onResume(params: UniActivityParams) {
        own(params)?.onActivityResume()
    }

    override fun onStop(params: UniActivityParams) {
    }

    override fun onDestroy(params: UniActivityParams) {
    }

    override fun onActivityResult(params: UniActivityParams, requestCode: Int, resultCode: Int, data: Intent?) {
        own(params)?.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(params: UniActivityParams) {
    }

    override fun onRequestPermissionsResult(params: UniActivityParams, requestCode: Int, permissions: List<String>, grantResults: IntArray) {
        // The permission names are not passed on; only the request code and the grant results
        // reach the web view.
        own(params)?.onRequestPermissionsResult(requestCode, grantResults)
    }

    open fun destroy() {
        // From here on every callback finds no web view. The web view itself is not touched.
        webViewImpl = null
    }
}

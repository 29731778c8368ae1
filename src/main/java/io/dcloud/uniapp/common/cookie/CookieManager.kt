package io.dcloud.uniapp.common.cookie

import android.app.Application
import java.net.CookieHandler
import java.net.CookiePolicy

/**
 * Makes the WebView cookie store the process's java.net cookie handler, so HTTP clients
 * (CookieJarImpl for images) and web-view pages share cookies. A second call keeps the proxy
 * already installed.
 */
object CookieManager {

  fun initCookieConfig(app: Application) {
    // The check makes a second call do nothing, so the proxy installed first stays in place.
    if (CookieHandler.getDefault() is WebkitCookieManagerProxy) return
    // The WebView store is set to accept cookies before it becomes the shared handler.
    android.webkit.CookieManager.getInstance().setAcceptCookie(true)
    CookieHandler.setDefault(WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL))
  }
}

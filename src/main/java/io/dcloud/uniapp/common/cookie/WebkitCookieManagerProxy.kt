/*
 * Bridges java.net cookie handling to the WebView's shared cookie store. HTTP clients call put
 * with response headers to save cookies, and get to build the Cookie request header from the same
 * store, so both share one set of cookies.
 */
package io.dcloud.uniapp.common.cookie

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.CookieStore
import java.net.URI
import java.util.Arrays
import java.util.HashMap
import android.webkit.CookieManager as WebkitCookieManager

/**
 * A java.net cookie handler that reads and writes cookies through the WebView cookie store.
 * The given store is ignored.
 */
class WebkitCookieManagerProxy(store: CookieStore? = null, policy: CookiePolicy? = null) :
	CookieManager(null, policy) {
	private val webkitCookieManager = WebkitCookieManager.getInstance()
	override fun get(
		uri: URI?, requestHeaders: Map<String, MutableList<String>>?
	): MutableMap<String, MutableList<String>> {
		// Only nulls are rejected; the request headers are otherwise unused, because cookies are
		// looked up solely by the URL string.
		if (uri == null || requestHeaders == null) {
			throw IllegalArgumentException("Argument is null")
		}
		val url = uri.toString()
		val cookies = HashMap<String, MutableList<String>>()
		val allCookies = webkitCookieManager.getCookie(url)
		if (null != allCookies) {
			// The WebView returns all matching cookies as one string, so the header carries a
			// single value; with no cookies the map stays empty.
			cookies["Cookie"] = Arrays.asList(allCookies)
		}
		return cookies
	}

	/**
	 * No separate store exists, so asking for one throws.
	 */
	override fun getCookieStore(): CookieStore {
		throw UnsupportedOperationException()
	}

	override fun put(uri: URI?, responseHeaders: Map<String, MutableList<String>>?) {
		if (uri != null && responseHeaders != null) {
			val url = uri.toString()
			for (headerKey in responseHeaders.keys) {
				// Names match ignoring case, and each value under a matching key is stored
				// separately.
				if ((headerKey.equals("Set-Cookie2", ignoreCase = true) || headerKey.equals(
						"Set-Cookie", ignoreCase = true
					))
				) {
					for (headerValue in responseHeaders[headerKey].orEmpty()) {
						webkitCookieManager.setCookie(url, headerValue)
					}
				}
			}
			// Flushing once after the loop persists the response's cookies.
			webkitCookieManager.flush()
		}
	}

	/**
	 * Returns true unconditionally, not whether anything was removed.
	 */
	fun removeAllCookie(): Boolean {
		webkitCookieManager.removeAllCookie()
		webkitCookieManager.flush()
		return true
	}

	fun removeSessionCookie(): Boolean {
		webkitCookieManager.removeSessionCookie()
		webkitCookieManager.flush()
		return true
	}
}

package io.dcloud.uniappxv

import java.net.CookieHandler
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * OkHttp cookies kept in the process cookie store, the java.net.CookieHandler that
 * CookieManager.initCookieConfig installs (the WebView's cookies). With no handler installed no
 * cookie is kept or sent.
 */
class CookieJarImpl : CookieJar {

  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    // With no default handler, the response's cookies are dropped.
    val handler = CookieHandler.getDefault() ?: return
    // The cookies are passed back as Set-Cookie header strings, and the handler parses them
    // itself.
    handler.put(url.toUri(), mapOf("Set-Cookie" to cookies.map { it.toString() }))
  }

  /** The store answers with "Cookie" header values such as "a=1; b=2"; each pair becomes a Cookie. */
  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val handler = CookieHandler.getDefault() ?: return emptyList()
    val headers = handler.get(url.toUri(), emptyMap())
    // Cookie.parse gives null for a pair it cannot read, such as an empty one after a trailing
    // ';'; such pairs are skipped.
    return headers["Cookie"].orEmpty()
      .flatMap { it.split(';') }
      .mapNotNull { Cookie.parse(url, it.trim()) }
  }
}

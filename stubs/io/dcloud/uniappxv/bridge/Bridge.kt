// Stand-in for the native engine behind Bridge (the script engine and the element, style and
// layout core). It keeps the assets initBridge gives it and, for a launched app, does the engine's part
// that the runtime sees: it opens the app's first page, the first entry of its pages.json, with
// that entry's style over the globalStyle.
package io.dcloud.uniappxv.bridge

import android.content.res.AssetManager
import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.UniResource
import io.dcloud.uts.Map
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

object Bridge {
    private var assets: AssetManager? = null
    private val pageIds = AtomicInteger(1)

    fun initBridge(scale: Float, assets: AssetManager, cacheDir: String, debug: Boolean, isQOrLater: Boolean) {
        this.assets = assets
    }

    /** Runs the app: opens its first page through the app's page stack. */
    fun launchApp(app: AppInstance) {
        val pagesJson = JSONObject(readAppFile(app, "pages.json"))
        val entry = pagesJson.getJSONArray("pages").getJSONObject(0)
        val style = LinkedHashMap<String, Any?>()
        pagesJson.optJSONObject("globalStyle")?.let { putAll(style, it) }
        entry.optJSONObject("style")?.let { putAll(style, it) }
        val page = Page(app, pageIds.getAndIncrement(), "/" + entry.getString("path"), 1, null, Map(style))
        app.pageManager.pageMap[page.pageId] = page
        app.pageManager.pushPage(page, null, null)
    }

    fun destroyApp(app: AppInstance) {
        CEventManager.removeApp(app.runtimeId)
    }

    private fun putAll(target: MutableMap<String, Any?>, json: JSONObject) {
        json.keys().forEach { target[it] = json.get(it) }
    }

    private fun readAppFile(app: AppInstance, name: String): String {
        val path = app.libraryLoader!!.resolvePath(name, false)
        return if (path.startsWith(UniResource.ASSET_PATH)) {
            assets!!.open(path.removePrefix(UniResource.ASSET_PATH)).bufferedReader().use { it.readText() }
        } else {
            File(path).readText()
        }
    }
}

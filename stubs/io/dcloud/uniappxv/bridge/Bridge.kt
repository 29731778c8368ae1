// Stand-in for the native engine behind Bridge (the script engine and the element, style and
// layout core). It keeps the assets initBridge gives it and, for a launched app, does the engine's
// part that the runtime sees: it makes pages from the app's pages.json (each entry's style over the
// globalStyle) and opens the first entry as the app's first page. Its element nodes, styles and
// layout are ElementEngine's.
package io.dcloud.uniappxv.bridge

import android.content.res.AssetManager
import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.DialogPage
import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.UniResource
import io.dcloud.uniapp.extapi.UniNavigatorComponentSharedData
import io.dcloud.uniapp.extapi.UniUniModalPageSharedData
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.shareddata.UniSharedDataComponent
import io.dcloud.uniappxv.shareddata.UniSharedDataPage
import io.dcloud.uniappxv.shareddata.createCompiledPage
import io.dcloud.uniappxv.shareddata.renderSharedDataPage
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper
import io.dcloud.uts.Map
import org.json.JSONObject
import uts.sdk.modules.DCloudUniDialogPage.CloseDialogPageOptions
import uts.sdk.modules.DCloudUniDialogPage.closeDialogPage
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object Bridge {
    private var assets: AssetManager? = null
    private val pageIds = AtomicInteger(1)
    /** Per app runtime id, the path of the page the app was launched with. */
    private val launchPaths = ConcurrentHashMap<Int, String>()
    /** Per page id, the shared data the page's script made for it. */
    val pageData = ConcurrentHashMap<Int, UniSharedDataPage>()

    fun initBridge(scale: Float, assets: AssetManager, cacheDir: String, debug: Boolean, isQOrLater: Boolean) {
        this.assets = assets
    }

    /** Runs the app: opens its first page through the app's page stack. */
    fun launchApp(app: AppInstance) {
        val path = pagesJson(app).getJSONArray("pages").getJSONObject(0).getString("path")
        launchPaths[app.runtimeId] = path
        val page = createPage(app, path, null)!!
        app.pageManager.pushPage(page, null, null)
    }

    fun launchPath(app: AppInstance): String? = launchPaths[app.runtimeId]

    /**
     * A new page (a dialog page over dialogOwner, if given) for the pages.json entry at path,
     * registered with the app; null when pages.json has no such entry.
     */
    fun createPage(app: AppInstance, path: String, dialogOwner: Page?, query: String = ""): Page? {
        val json = pagesJson(app)
        val pages = json.getJSONArray("pages")
        val entry = (0 until pages.length()).map { pages.getJSONObject(it) }.firstOrNull { it.getString("path") == path }
            ?: return null
        val style = LinkedHashMap<String, Any?>()
        json.optJSONObject("globalStyle")?.let { putAll(style, it) }
        entry.optJSONObject("style")?.let { putAll(style, it) }
        val id = pageIds.getAndIncrement()
        val page = if (dialogOwner != null) DialogPage(app, id, "/$path", dialogOwner, Map(style))
        else Page(app, id, "/$path", 1, null, Map(style))
        app.pageManager.pageMap[id] = page
        // template runtime: the page's script makes its shared data, with the page's own fields
        // as its data, and the runtime renders it into the body
        createCompiledPage(ValueHelper.getUniAppPackage(app.appId), path, page)?.let {
            pageData[id] = it
            if (it is UniUniModalPageSharedData) setModalData(it, query)
            renderSharedDataPage(page, it)
            if (it is UniUniModalPageSharedData) ThreadManager.runOnDom { setModalStyles(page); setModalButtons(page) }
        }
        return page
    }

    /**
     * The uni-modal page's script: title (a, c), content (f, h), the cancel button with its divider
     * unless showCancel is false (i, m, n) and the confirm button (y), from the url's options.
     */
    private fun setModalData(data: UniUniModalPageSharedData, query: String) {
        val options = query.split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        options["title"]?.let { data._setData("a", true); data._setData("c", it) }
        options["content"]?.let { data._setData("f", true); data._setData("h", it) }
        val showCancel = options["showCancel"] != "false"
        data._setData("i", showCancel)
        data._setData("n", showCancel)
        data._setData("m", options["cancelText"] ?: "Cancel")
        data._setData("y", options["confirmText"] ?: "OK")
    }

    /**
     * The uni-modal page's styles: its root is a fixed mask over the whole page that dims it and
     * centres its first child, the dialog box, white and 80% wide.
     */
    private fun setModalStyles(page: Page) {
        val mask = page.getNodeById(0)!!.firstChild as StyledElement
        mapOf("position" to "fixed", "width" to "100%", "height" to "100%", "background-color" to "rgba(0,0,0,0.4)",
            "justify-content" to "center", "align-items" to "center").forEach(mask::setStyle)
        (mask.firstChild as StyledElement).let { it.setStyle("width", "80%"); it.setStyle("background-color", "#ffffff") }
    }

    /**
     * The uni-modal page's script on tap: a click on the cancel or the confirm button (the views of
     * the box's button row that hold a text) closes the dialog page through closeDialogPage.
     */
    private fun setModalButtons(page: Page) {
        val row = (page.getNodeById(0)!!.firstChild.firstChild.firstChild as StyledElement).children.last()
        row.children.filter { it.firstChild != null }.forEach { button ->
            CEventManager.addElementEventListener(page.app.runtimeId, page.pageId, (button as StyledElement).nodeId, "click") {
                closeDialogPage(CloseDialogPageOptions(dialogPage = page))
            }
        }
    }

    /**
     * The navigator's script: a navigator made with a url opens that page of pages.json on click,
     * a listener its root takes as a fallthrough onClick; a url naming no page opens nothing.
     */
    fun setupComponent(component: UniSharedDataComponent, props: Any?) {
        val url = (props as? kotlin.collections.Map<*, *>)?.get("url") as? String
        if (component !is UniNavigatorComponentSharedData || url == null) return
        val app = (component.get_page() as Page).app
        component.set_inheritAttrs(Map(mapOf<String, Any>("onClick" to { _: UniEvent ->
            createPage(app, url.substringBefore('?').removePrefix("/"), null)?.let { app.pageManager.pushPage(it, null, null) }
        })))
    }

    fun destroyApp(app: AppInstance) {
        launchPaths.remove(app.runtimeId)
        io.dcloud.uniappxv.js_invoke.JSMethodInvoke.removeApp(app.runtimeId)
        CEventManager.removeApp(app.runtimeId)
    }

    /** The engine's node (nativePtr) takes its hover styles, keeping its own. */
    fun backupAndUpdateElementStyle(nativePtr: Long) {
        ElementEngine.node(nativePtr)?.let { ElementEngine.backupAndUpdateStyle(it) }
    }

    /** The engine's node takes its own styles again. */
    fun restoreElementStyle(nativePtr: Long) {
        ElementEngine.node(nativePtr)?.let { ElementEngine.restoreStyle(it) }
    }

    /** The element's height style becomes `height` CSS px (a rich text's content height); the page is laid out again. */
    fun updateElementStyleHeight(runtimeId: Int, pageId: Int, nodeId: Int, height: Float) {
        val page = HostEngine.findAppById(runtimeId)?.findPageById(pageId) ?: return
        ElementEngine.page(runtimeId, pageId).nodes[nodeId]?.let { ElementEngine.setStyle(page, it.ptr, "height", "${height}px") }
    }

    /** The element's width style becomes `width` CSS px (an image's width by its height); the page is laid out again. */
    fun updateElementStyleWidth(runtimeId: Int, pageId: Int, nodeId: Int, width: Float) {
        val page = HostEngine.findAppById(runtimeId)?.findPageById(pageId) ?: return
        ElementEngine.page(runtimeId, pageId).nodes[nodeId]?.let { ElementEngine.setStyle(page, it.ptr, "width", "${width}px") }
    }

    private fun putAll(target: MutableMap<String, Any?>, json: JSONObject) {
        json.keys().forEach { target[it] = json.get(it) }
    }

    private fun pagesJson(app: AppInstance): JSONObject {
        val path = app.libraryLoader!!.resolvePath("pages.json", false)
        val text = if (path.startsWith(UniResource.ASSET_PATH)) {
            assets!!.open(path.removePrefix(UniResource.ASSET_PATH)).bufferedReader().use { it.readText() }
        } else {
            File(path).readText()
        }
        return JSONObject(text)
    }
}

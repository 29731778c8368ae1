// Stand-in for the native engine's event listeners: the listeners that scripts register for app,
// page, key and element events, kept per app (runtime id), and called when the runtime notifies them.
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uniappxv.runtime.UniPageEvent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object CEventManager {
    private val appListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(UniAppEvent) -> Unit>>()
    private val pageListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(UniPageEvent) -> Unit>>()
    private val keyListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(UniKeyEvent) -> Boolean>>()
    private val elementListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(UniEvent) -> Unit>>()

    private fun <T> MutableMap<String, CopyOnWriteArrayList<T>>.add(key: String, listener: T) {
        getOrPut(key) { CopyOnWriteArrayList() }.add(listener)
    }

    fun addAppEventListener(appId: Int, type: String, listener: (UniAppEvent) -> Unit) = appListeners.add("$appId/$type", listener)
    fun addPageEventListener(appId: Int, pageId: Int, type: String, listener: (UniPageEvent) -> Unit) = pageListeners.add("$appId/$pageId/$type", listener)
    fun addKeyEventListener(appId: Int, type: String, listener: (UniKeyEvent) -> Boolean) = keyListeners.add("$appId/$type", listener)
    fun addElementEventListener(appId: Int, pageId: Int, elementId: Int, type: String, listener: (UniEvent) -> Unit) =
        elementListeners.add("$appId/$pageId/$elementId/$type", listener)

    fun hasAppEventListener(appId: Int, type: String): Boolean = !appListeners["$appId/$type"].isNullOrEmpty()
    fun hasPageEventListener(appId: Int, pageId: Int, type: String): Boolean = !pageListeners["$appId/$pageId/$type"].isNullOrEmpty()
    fun hasKeyEventListener(appId: Int, type: String): Boolean = !keyListeners["$appId/$type"].isNullOrEmpty()

    fun notifyAppEvent(app: AppInstance, e: UniAppEvent) {
        appListeners["${app.runtimeId}/${e.type}"]?.forEach { it(e) }
    }

    fun notifyPageEvent(page: Page, e: UniPageEvent) {
        pageListeners["${page.app.runtimeId}/${page.pageId}/${e.type}"]?.forEach { it(e) }
    }

    fun notifyElementEvent(page: Page, elementId: Int, e: UniEvent) {
        elementListeners["${page.app.runtimeId}/${page.pageId}/$elementId/${e.type}"]?.forEach { it(e) }
    }

    /** True when a listener took the key. */
    fun notifyKeyEvent(app: AppInstance, e: UniKeyEvent): Boolean =
        keyListeners["${app.runtimeId}/${e.type}"]?.fold(false) { taken, l -> l(e) || taken } ?: false

    /** The app ended: its listeners go. */
    fun removeApp(appId: Int) {
        listOf(appListeners, pageListeners, keyListeners, elementListeners).forEach { map -> map.keys.removeIf { it.startsWith("$appId/") } }
    }
}

// Stand-in for the native engine's event listeners: the listeners that scripts register for app,
// page, key and element events (scroll-view events too, which the runtime hands over as numbers), kept per app (runtime id), and called when the runtime notifies them.
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.AppInstance
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uniappxv.runtime.UniEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uniappxv.runtime.UniPageEvent
import io.dcloud.uniappxv.runtime.UniRefresherEvent
import io.dcloud.uniappxv.runtime.UniRefresherEventDetail
import io.dcloud.uniappxv.runtime.UniScrollEvent
import io.dcloud.uniappxv.runtime.UniScrollEventDetail
import io.dcloud.uniappxv.runtime.UniScrollToLowerEvent
import io.dcloud.uniappxv.runtime.UniScrollToLowerEventDetail
import io.dcloud.uniappxv.runtime.UniScrollToUpperEvent
import io.dcloud.uniappxv.runtime.UniScrollToUpperEventDetail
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

    // scroll-view
    private val elementEventNames = mapOf(
        BridgeEventType.SCROLL to "scroll", BridgeEventType.SCROLL_END to "scrollend",
        BridgeEventType.SCROLL_TO_UPPER to "scrolltoupper", BridgeEventType.SCROLL_TO_LOWER to "scrolltolower",
        BridgeEventType.REFRESHER_PULLING to "refresherpulling", BridgeEventType.REFRESHER_ABORT to "refresherabort",
        BridgeEventType.REFRESHER_REFRESH to "refresherrefresh", BridgeEventType.REFRESHER_RESTORE to "refresherrestore",
    )

    private fun elementKey(element: StyledElement, code: Int): String {
        val page = element.uniPage as Page
        return "${page.app.runtimeId}/${page.pageId}/${element.nodeId}/${elementEventNames[code]}"
    }

    /** Whether the script listens on the element for the event with this BridgeEventType code. */
    fun hasElementEventListener(element: StyledElement, code: Int): Boolean = !elementListeners[elementKey(element, code)].isNullOrEmpty()

    /** A scroll or scrollend handed over as numbers (css px): the engine makes its listeners' event of them. */
    fun notifyElementScrollEvent(element: StyledElement, code: Int, left: Float, top: Float, width: Float, height: Float, dx: Float, dy: Float) {
        val detail = UniScrollEventDetail().apply {
            scrollLeft = left; scrollTop = top; scrollWidth = width; scrollHeight = height; deltaX = dx; deltaY = dy
        }
        val event = UniScrollEvent(elementEventNames[code]!!, detail)
        elementListeners[elementKey(element, code)]?.forEach { it(event) }
    }

    /** scrolltoupper or scrolltolower at the edge named by direction. */
    fun notifyElementEdgeEvent(element: StyledElement, code: Int, direction: String) {
        val type = elementEventNames[code]!!
        val event = if (code == BridgeEventType.SCROLL_TO_UPPER) UniScrollToUpperEvent(type, UniScrollToUpperEventDetail(direction))
        else UniScrollToLowerEvent(type, UniScrollToLowerEventDetail(direction))
        elementListeners[elementKey(element, code)]?.forEach { it(event) }
    }

    /** A refresher event with the distance pulled (css px). */
    fun notifyElementRefresherEvent(element: StyledElement, code: Int, dy: Float) {
        val event = UniRefresherEvent(elementEventNames[code]!!, UniRefresherEventDetail(dy))
        elementListeners[elementKey(element, code)]?.forEach { it(event) }
    }
}

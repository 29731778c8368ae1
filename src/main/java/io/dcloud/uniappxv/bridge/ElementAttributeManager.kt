/*
 * Reads and writes attributes of elements found by app, page and element id. A read always
 * resolves on the UI thread: it runs inline if the caller is already there, and otherwise it is
 * posted and awaited for up to 3 seconds. Its result comes back as a one-letter type tag plus
 * text, with "N" for a missing value or any failure. Writes and removals of "value" and
 * "max-lines" go to TextTransferManager. Every other key finds the page and hands the change to
 * page.runOnPage, which updates the element's attribute map and native view. The typed update
 * functions all funnel into updateElementAttribute.
 */
package io.dcloud.uniappxv.bridge

import io.dcloud.uniappxv.HostEngine
import io.dcloud.uniappxv.Page
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.UniLog
import io.dcloud.uniappxv.utils.ValueHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object ElementAttributeManager {
    // Encodes a value as a one-letter type tag (N, S, B, F, I) followed by its text.
    private fun encodeAttributeValue(value: Any?): String {
        // Examples: "abc" becomes "Sabc", true becomes "B1", 1.5f becomes "F1.5" and 7 becomes
        // "I7". Float and Double are tested before Number, so they keep their fraction. Other
        // numbers go through toInt, so a Long beyond the Int range wraps. Unsupported types encode
        // as "N", the same as null.
        return when (value) {
            null -> "N"
            is String -> "S$value"
            is Boolean -> "B${if (value) '1' else '0'}"
            is Float, is Double -> "F$value"
            is Number -> "I${value.toInt()}"
            else -> {
                "N"
            }
        }
    }

    private fun resolveAttributeValue(appId: Int, pageId: Int, elementId: Int, key: String): String {
        // The element lookup below is expected to run on the UI thread; fetchEncodedAttribute
        // arranges this.
        ThreadManager.checkUIThread("ElementAttributeManager.resolveAttributeValueOnUI")
        val page = findElementPage(appId, pageId, "resolveAttributeValue", elementId, key)
        // A missing page or a missing element both leave the value null, which encodes as "N".
        val element = if (page != null) page.elementManager.value.findElement(elementId) else null
        // Keys with no mapping pass through unchanged, so kebab-case keys also work. Both
        // "showScrollBar" and "showScrollbar" map to "show-scrollbar".
        val value = if (element != null) {
            // Property names are looked up under their kebab-case attribute names.
            val attributeName = when (key) {
                "upperThreshold" -> "upper-threshold"
                "hoverStayTime" -> "hover-stay-time"
                "refresherMaxDragDistance" -> "refresher-max-drag-distance"
                "lazyLoad" -> "lazy-load"
                "associativeContainer" -> "associative-container"
                "verticalAlign" -> "vertical-align"
                "lowerThreshold" -> "lower-threshold"
                "showScrollBar" -> "show-scrollbar"
                "showScrollbar" -> "show-scrollbar"
                "androidOverscroll" -> "android-overscroll"
                "scrollWithAnimation" -> "scroll-with-animation"
                "scrollLeft" -> "scroll-left"
                "refresherBackground" -> "refresher-background"
                "refresherEnabled" -> "refresher-enabled"
                "hoverClass" -> "hover-class"
                "maxLines" -> "max-lines"
                "androidFastScroll" -> "android-fast-scroll"
                "scrollTop" -> "scroll-top"
                "fadeShow" -> "fade-show"
                "hoverStopPropagation" -> "hover-stop-propagation"
                "hoverStartTime" -> "hover-start-time"
                "refresherThreshold" -> "refresher-threshold"
                "refresherDefaultStyle" -> "refresher-default-style"
                "userSelect" -> "user-select"
                "scrollIntoView" -> "scroll-into-view"
                "refresherTriggered" -> "refresher-triggered"
                else -> key
            }
            element.getAnyAttribute(attributeName)
        } else {
            null
        }
        return encodeAttributeValue(value)
    }

    /**
     * The lambda captures the ids, so fetchEncodedAttribute can run the lookup on the UI thread on
     * behalf of any calling thread.
     */
    fun getEncodedAttribute(appId: Int, pageId: Int, elementId: Int, key: String): String {
        return fetchEncodedAttribute(appId, pageId, elementId, key) {
            resolveAttributeValue(appId, pageId, elementId, key)
        }
    }

    private fun fetchEncodedAttribute(
        appId: Int,
        pageId: Int,
        elementId: Int,
        key: String,
        block: () -> String
    ): String {
        // On the UI thread the block runs inline. Waiting on the latch here would block the very
        // thread that has to run the block.
        if (ThreadManager.isUIThread()) {
            return block()
        }

        // The posted block writes these and this thread reads them after await. The latch's
        // countDown/await pair makes the writes visible. The default "N" stands if nothing is
        // written.
        var result = "N"
        var error: Throwable? = null
        val latch = CountDownLatch(1)

        ThreadManager.runOnUI {
            // runCatching lets a throwing block still reach countDown, so the caller does not wait
            // the full timeout.
            runCatching { block() }
                .onSuccess { result = it }
                .onFailure { error = it }
                .also {
                    latch.countDown()
                }
        }

        try {
            // After 3000 ms this returns "N" even though the posted block may still run later. Its
            // late result is then discarded.
            if (!latch.await(3000, TimeUnit.MILLISECONDS)) {
                UniLog.e(
                    "ElementAttrTM",
                    "getEncodedAttribute timeout, app=$appId page=$pageId element=$elementId key=$key"
                )
                return "N"
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that InterruptedException cleared, so callers further up
            // can still see it.
            Thread.currentThread().interrupt()
            UniLog.e(
                "ElementAttrTM",
                "getEncodedAttribute interrupted, app=$appId page=$pageId element=$elementId key=$key"
            )
            return "N"
        }

        // A block that threw is logged and reported as "N", the same as a missing value.
        if (error != null) {
            UniLog.e(
                "ElementAttrTM",
                "getEncodedAttribute failed, app=$appId page=$pageId element=$elementId key=$key error=${error?.message}"
            )
            return "N"
        }

        return result
    }

    private fun findElementPage(
        appId: Int,
        pageId: Int,
        operation: String,
        elementId: Int,
        key: String
    ): Page? {
        // Any null along the app → pageManager → pageMap chain yields null. That case is logged,
        // and callers then stop.
        val page = HostEngine.findAppById(appId)?.pageManager?.pageMap?.get(pageId)
        if (page == null) {
            UniLog.e(
                "ElementAttrTM",
                "$operation: page not found, app=$appId page=$pageId element=$elementId key=$key"
            )
        }
        return page
    }

    /**
     * Undoes applyElementAttribute for the same key group. For "id", the element's id is also
     * reset to an empty string.
     */
    private fun removeElementAttribute(page: Page, elementId: Int, key: String) {
        val element = page.elementManager.value.findElement(elementId)
        if (element == null) {
            UniLog.e(
                "ElementAttrTM",
                "removeElementStringAttribute: element not found, app=${page.app
                    .runtimeId} page=${page.pageId} element=$elementId key=$key"
            )
            return
        }

        // "hover-class" is only dropped from the map. The hover timing keys go through
        // element.removeAttribute. Other keys are dropped from the map and set to null on the
        // native view, if there is one.
        when (key) {
            "id" -> {
                element.getAttributes().remove(key)
                element.setId("")
            }

            "hover-class" -> {
                element.getAttributes().remove(key)
            }

            "hover-start-time",
            "hover-stay-time",
            "hover-stop-propagation" -> {
                element.removeAttribute(key)
            }

            else -> {
                element.getAttributes().remove(key)
                element.getNativeView()?.setAnyAttribute(key, null)
            }
        }
    }

    /**
     * Mirrors removeElementAttribute key by key, storing instead of clearing.
     */
    private fun applyElementAttribute(page: Page, elementId: Int, key: String, value: Any?) {
        val element = page.elementManager.value.findElement(elementId)
        if (element == null) {
            UniLog.e(
                "ElementAttrTM",
                "updateElementAttribute: element not found, app=${page.app
                    .runtimeId} page=${page.pageId} element=$elementId key=$key"
            )
            return
        }

        when (key) {
            "id" -> {
                // The id is converted to a string once, so the attribute map and the element's id
                // hold the same value.
                val idValue = ValueHelper.value2String(value)
                element.getAttributes().put(key, idValue)
                element.setId(idValue)
            }

            "hover-class" -> {
                element.getAttributes().put(key, value)
            }

            "hover-start-time",
            "hover-stay-time",
            "hover-stop-propagation" -> {
                element.setAnyAttribute(key, value)
            }

            else -> {
                // The map always keeps the value. The native view only receives it when it exists.
                element.getAttributes().put(key, value)
                element.getNativeView()?.setAnyAttribute(key, value)
            }
        }
    }

    /**
     * This and the other typed wrappers box their value and delegate to updateElementAttribute, so
     * they all follow the same key rules.
     */
    fun updateElementStringAttribute(
        appid: Int,
        pageId: Int,
        eleId: Int,
        key: String,
        value: String
    ) {
        updateElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementFloatAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Float) {
        updateElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementIntAttribute(appid: Int, pageId: Int, eleId: Int, key: String, value: Int) {
        updateElementAttribute(appid, pageId, eleId, key, value)
    }

    fun updateElementBooleanAttribute(
        appid: Int,
        pageId: Int,
        eleId: Int,
        key: String,
        value: Boolean
    ) {
        updateElementAttribute(appid, pageId, eleId, key, value)
    }

    /**
     * Removing "value" sets the text to empty, and removing "max-lines" sets it to 0. Both go
     * straight to TextTransferManager without the page lookup here.
     */
    fun removeElementStringAttribute(appid: Int, pageId: Int, eleId: Int, key: String) {
        if (key == "value") {
            TextTransferManager.removeTextValue(appid, pageId, eleId)
            return
        }
        if (key == "max-lines") {
            TextTransferManager.updateTextMaxLines(appid, pageId, eleId, 0)
            return
        }

        val page = findElementPage(appid, pageId, "removeElementStringAttribute", eleId, key) ?: return
        // Element changes are handed to page.runOnPage rather than made on the calling thread.
        page.runOnPage {
            removeElementAttribute(page, eleId, key)
        }
    }

    @JvmStatic
    fun updateElementAttribute(appId: Int, pageId: Int, elementId: Int, key: String, value: Any?) {
        // The text value is passed as a string (via value2String), and max-lines as an int (via
        // getInt).
        if (key == "value") {
            TextTransferManager.updateTextValue(
                appId,
                pageId,
                elementId,
                ValueHelper.value2String(value)
            )
            return
        }
        if (key == "max-lines") {
            TextTransferManager.updateTextMaxLines(appId, pageId, elementId, ValueHelper.getInt(value))
            return
        }
        val page = findElementPage(appId, pageId, "updateElementAttribute", elementId, key) ?: return
        page.runOnPage {
            applyElementAttribute(page, elementId, key, value)
        }
    }
}

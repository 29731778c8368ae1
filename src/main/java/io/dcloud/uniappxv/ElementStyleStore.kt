package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniTextLayout
import java.util.concurrent.ConcurrentHashMap

/**
 * A page's text layouts by element id, and the text values and line limits sent for elements
 * whose layout does not exist yet.
 */
class ElementStyleStore {
    val textLayouts = ConcurrentHashMap<Int, UniTextLayout>()
    val pendingTextValues = ConcurrentHashMap<Int, PendingTextValue>()
    val pendingMaxLines = ConcurrentHashMap<Int, PendingTextMaxLines>()

    fun setTextValue(id: Int, value: String, needSync: Boolean) {
        val layout = textLayouts[id]
        // With no layout yet the value waits here, and a later value for the same id replaces it.
        if (layout != null) layout.setText(value, needSync) else pendingTextValues[id] = PendingTextValue(value, needSync)
    }

    fun setMaxLines(id: Int, maxLines: Int, needSync: Boolean) {
        val layout = textLayouts[id]
        // Same as for text: the latest limit per id waits until the layout exists.
        if (layout != null) layout.setMaxLines(maxLines, needSync) else pendingMaxLines[id] = PendingTextMaxLines(maxLines, needSync)
    }
}

package io.dcloud.uniappxv

import android.util.SparseArray

/**
 * A page's text styles that arrived before the text layout of their element existed, by element
 * id, then style property id. Callers lock on the store.
 */
class TextStyleStore(private val page: Page) {
    val pendingStyles = SparseArray<SparseArray<Any?>>()

    /** An element with a text layout. */
    fun isTextElement(id: Int): Boolean = page.getTextLayoutById(id) != null

    /** Later values of a property replace earlier ones. */
    fun putPendingStyles(id: Int, ids: IntArray, values: Array<Any?>, count: Int) {
        // Locks the store itself, the same monitor the callers hold, so reads under their lock see
        // whole batches.
        synchronized(this) {
            val styles = pendingStyles.get(id) ?: SparseArray<Any?>().also { pendingStyles.put(id, it) }
            // Only the first count entries are read; ids and values need at least that many.
            for (i in 0 until count) {
                styles.put(ids[i], values[i])
            }
        }
    }
}

package io.dcloud.uniappxv.json_bridge.core

import io.dcloud.uts.ArrayBuffer
import java.util.Collections
import java.util.WeakHashMap

/** The ids under which scripts passed array buffers in, so a buffer handed back keeps its id. */
object BridgeArrayBufferIdRegistry {
    /**
     * Weak keys drop an entry once its buffer is no longer reachable; the map is synchronized for
     * use across threads.
     */
    private val ids = Collections.synchronizedMap(WeakHashMap<ArrayBuffer, Int>())

    fun register(buffer: ArrayBuffer, id: Int) {
        ids[buffer] = id
    }

    fun find(buffer: ArrayBuffer): Int? = ids[buffer]
}

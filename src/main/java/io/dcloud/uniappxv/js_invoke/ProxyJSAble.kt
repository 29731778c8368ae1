/*
 * Wraps a native handle to a JavaScript value and reads its properties, or all of it as a map,
 * through external calls whose results go through JSMethodInvoke.normalizeResult. A zero handle
 * means no value: reads then return null or an empty map, as they do after takeNativeHandle hands
 * the handle over.
 */
package io.dcloud.uniappxv.js_invoke

import java.util.concurrent.atomic.AtomicLong

class ProxyJSAble(initialNativeHandle: Long = 0L) : TransferableJSAble {
    override val trackedHandleRef: AtomicLong = AtomicLong(initialNativeHandle)

    override var nativeHandle: Long = initialNativeHandle
        set(value) {
            field = value
            // Keeps the atomic copy in step with every write, including the zero set by
            // takeNativeHandle.
            trackedHandleRef.set(value)
        }

    fun getProperty(name: String): Any? {
        val handle = nativeHandle
        if (handle == 0L) return null
        return JSMethodInvoke.normalizeResult(nativeGetProperty(handle, name))
    }

    fun takeNativeHandle(): Long {
        val handle = nativeHandle
        nativeHandle = 0L
        return handle
    }

    @Suppress("UNCHECKED_CAST")
    fun toMap(): Map<String, Any?> {
        val handle = nativeHandle
        if (handle == 0L) return emptyMap()
        val result = JSMethodInvoke.normalizeResult(nativeToMap(handle)) as? Map<String, Any?>
        return result ?: emptyMap()
    }

    private external fun nativeGetProperty(nativeHandle: Long, propertyName: String): Any?
    private external fun nativeToMap(nativeHandle: Long): Any?
}

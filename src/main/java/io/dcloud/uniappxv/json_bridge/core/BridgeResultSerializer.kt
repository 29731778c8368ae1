/*
 * Turns a result value into a JSON string plus an optional table of direct ByteBuffers keyed by
 * integer id. The public serialize creates a SerializationState and walks the value recursively:
 * scalars pass through, ArrayBuffer and JSAble become tagged maps, and maps, lists, arrays and
 * JSON types are rebuilt as fastjson objects or lists. Any other object is read property by
 * property through Kotlin reflection. Property lists are cached per class across calls, and each
 * buffer id comes from BridgeArrayBufferIdRegistry or from a counter that all calls share and that
 * counts down from -1.
 */
package io.dcloud.uniappxv.json_bridge.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniappxv.js_invoke.JSAble
import io.dcloud.uniappxv.json_bridge.uts.ReturnResult
import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KProperty1
import kotlin.reflect.full.declaredMemberProperties
import kotlin.reflect.jvm.isAccessible

object BridgeResultSerializer {
    /**
     * Class-name prefixes at which the walk up a bean's superclass chain stops, so properties of
     * platform and library classes are never collected.
     */
    private val excludedPackagePrefixes = arrayOf(
        "java.",
        "javax.",
        "kotlin.",
        "android.",
        "androidx.",
        "org.json.",
        "com.alibaba.fastjson."
    )
    /**
     * getAndDecrement hands out -1, then -2, and so on, and the counter is not reset between
     * calls.
     */
    private val nextBufferId = AtomicInteger(-1)
    /**
     * Written by getOrPut in serializeBean and read by any thread that serializes, hence the
     * concurrent map.
     */
    private val membersCache = ConcurrentHashMap<Class<*>, SerializableMembers>()

    fun serialize(value: Any?): BridgeInvokeResult {
        val state = SerializationState()
        // Each call gets its own buffer table and visited set, so buffer ids and cycle detection
        // apply only within one call.
        val serializedValue = serialize(value, state, IdentityHashMap())
        // The buffer table is passed only when at least one ArrayBuffer was met; otherwise it is
        // null.
        return BridgeInvokeResult(
            JSON.toJSONString(serializedValue),
            state.buffers.takeIf { it.isNotEmpty() }
        )
    }

    private fun serialize(
        value: Any?,
        state: SerializationState?,
        visited: IdentityHashMap<Any, Boolean>
    ): Any? {
        if (value == org.json.JSONObject.NULL) {
            return null
        }
        // visited holds only the containers on the path from the root: one that was not on it is
        // taken off again once written, so a child shared by two places is written at both.
        val onPath = value != null && visited.containsKey(value)
        // A value takes the first branch it matches, so ReturnResult, ArrayBuffer, JSAble and
        // UTSJSONObject get their own form before the generic Map, Iterable and bean branches are
        // tried.
        return when (value) {
            null,
            is String,
            is Number,
            is Boolean -> value

            is Char -> value.toString()
            is Enum<*> -> value.name
            is ReturnResult -> serialize(value.toJSON(), state, visited)
            is ArrayBuffer -> {
                if (state == null) {
                    value
                } else {
                    // The same ArrayBuffer instance met twice in one call resolves to the same id,
                    // so its bytes are stored once and both places carry the same tag.
                    val bufferId = state.resolveBufferId(value)
                    if (!state.buffers.containsKey(bufferId)) {
                        // The duplicate shares the bytes but has its own position and limit, so
                        // clear() widens it to the whole buffer without touching the caller's
                        // buffer; with capacity 16 and position 10, all 16 bytes are taken.
                        val duplicated = value.toByteBuffer().duplicate()
                        duplicated.clear()
                        val normalizedBuffer = if (duplicated.isDirect) {
                            duplicated
                        } else {
                            // A heap buffer is copied into a new direct buffer of the same size,
                            // and flip() leaves position 0 and limit equal to that size, ready to
                            // be read.
                            ByteBuffer.allocateDirect(duplicated.remaining()).apply {
                                put(duplicated)
                                flip()
                            }
                        }
                        state.buffers[bufferId] = normalizedBuffer
                    }
                    linkedMapOf(
                        "__uni_type" to "Arraybuffer",
                        "value" to bufferId
                    )
                }
            }
            is JSAble -> linkedMapOf(
                "__uni_type" to "JSAble",
                "value" to value.nativeHandle.toString()
            )

            is UTSJSONObject -> serialize(value.toJSONObject(), state, visited)
            is JSONObject -> {
                // An instance met again inside itself becomes empty, which stops cycles; a shared
                // child that forms no cycle is written in full at each place.
                if (markVisited(value, visited)) {
                    JSONObject()
                } else {
                    JSONObject().also { result ->
                        for ((key, item) in value.entries) {
                            // Keys are cast to String as they are copied into the new object.
                            result[key as String] = serialize(item, state, visited)
                        }
                    }
                }
            }

            is JSONArray -> {
                if (markVisited(value, visited)) {
                    JSONArray()
                } else {
                    JSONArray().also { result ->
                        for (item in value) {
                            result.add(serialize(item, state, visited))
                        }
                    }
                }
            }

            is org.json.JSONObject -> {
                if (markVisited(value, visited)) {
                    JSONObject()
                } else {
                    JSONObject().also { result ->
                        for (key in value.keys()) {
                            // Each value is read with opt, which yields null for a missing key
                            // rather than throwing.
                            result[key] = serialize(value.opt(key), state, visited)
                        }
                    }
                }
            }

            is org.json.JSONArray -> {
                if (markVisited(value, visited)) {
                    JSONArray()
                } else {
                    JSONArray().also { result ->
                        for (index in 0 until value.length()) {
                            result.add(serialize(value.opt(index), state, visited))
                        }
                    }
                }
            }

            is Map<*, *> -> {
                if (markVisited(value, visited)) {
                    LinkedHashMap<String, Any?>()
                } else {
                    LinkedHashMap<String, Any?>().also { result ->
                        for ((key, item) in value) {
                            // Entries with a null key are dropped, and every other key is turned
                            // into a string, so the key 1 becomes "1"; if two keys give the same
                            // string, the later one is kept.
                            if (key != null) {
                                result[key.toString()] = serialize(item, state, visited)
                            }
                        }
                    }
                }
            }

            is UTSArray<*> -> {
                if (markVisited(value, visited)) {
                    emptyList<Any?>()
                } else {
                    value.map { serialize(it, state, visited) }
                }
            }
            is Iterable<*> -> {
                if (markVisited(value, visited)) {
                    emptyList<Any?>()
                } else {
                    value.map { serialize(it, state, visited) }
                }
            }
            is Array<*> -> {
                if (markVisited(value, visited)) {
                    emptyList<Any?>()
                } else {
                    value.map { serialize(it, state, visited) }
                }
            }
            is ByteArray -> value.toList()
            is ShortArray -> value.toList()
            is IntArray -> value.toList()
            is LongArray -> value.toList()
            is FloatArray -> value.toList()
            is DoubleArray -> value.toList()
            is BooleanArray -> value.toList()
            is CharArray -> value.map { it.toString() }

            else -> {
                // Any array class not matched above is read element by element through
                // java.lang.reflect.Array.
                val valueClass = value.javaClass
                if (valueClass.isArray) {
                    if (markVisited(value, visited)) {
                        emptyList<Any?>()
                    } else {
                        val size = java.lang.reflect.Array.getLength(value)
                        List(size) { index ->
                            serialize(java.lang.reflect.Array.get(value, index), state, visited)
                        }
                    }
                } else {
                    // Whatever is left, an object of any other class, is written as a map of its
                    // properties.
                    serializeBean(value, state, visited)
                }
            }
        }.also { if (value != null && !onPath) visited.remove(value) }
    }

    private fun serializeBean(
        value: Any,
        state: SerializationState?,
        visited: IdentityHashMap<Any, Boolean>
    ): Any? {
        // Scalars that reach this method are returned unchanged instead of being taken apart by
        // reflection.
        if (value is String || value is Number || value is Boolean || value is Char ||
            value is Enum<*> || value.javaClass.isPrimitive
        ) {
            return value
        }
        // A bean met again inside itself becomes null, while such a container becomes empty.
        if (markVisited(value, visited)) {
            return null
        }

        val result = JSONObject()
        val valueClass = value.javaClass
        // The property list is built once per class and then reused by every later call for that
        // class.
        val members = membersCache.getOrPut(valueClass) {
            SerializableMembers(
                properties = collectSerializableProperties(valueClass)
            )
        }

        for ((name, property) in members.properties) {
            // A property whose value cannot be read, or whose value throws while being serialized,
            // is skipped, so its key is simply missing from the result.
            property.runCatching {
                isAccessible = true
                result[name] = serialize(get(value), state, visited)
            }
        }
        return result
    }

    // Walks at most four levels of the class hierarchy, stopping at platform/library classes.
    private fun collectSerializableProperties(
        valueClass: Class<*>
    ): Map<String, KProperty1<Any, *>> {
        val properties = LinkedHashMap<String, KProperty1<Any, *>>()
        val visitedNames = HashSet<String>()
        val hierarchy = ArrayList<Class<*>>(4)
        var currentClass: Class<*>? = valueClass
        var depth = 0
        // With depth running from 0 to 3, at most four classes are collected: for C extending B
        // extending A extending Base, the classes C, B, A and Base are kept and the walk stops
        // there, and it ends earlier at Any or at the first class whose package is excluded.
        while (currentClass != null && currentClass != Any::class.java && depth <= 3) {
            if (currentClass.name.isExcludedByPackage()) {
                break
            }
            hierarchy.add(currentClass)
            currentClass = currentClass.superclass
            depth++
        }
        // The subclass is visited first, so where a superclass declares a property with the same
        // name, the subclass's property is the one kept.
        for (klass in hierarchy) {
            // A class whose Kotlin properties cannot be read contributes no properties instead of
            // failing the whole bean.
            runCatching { klass.kotlin.declaredMemberProperties }
                .getOrDefault(emptyList())
                .forEach { property ->
                    val propertyName = property.name
                    if (shouldExcludeProperty(propertyName) || !visitedNames.add(propertyName)) {
                        return@forEach
                    }

                    @Suppress("UNCHECKED_CAST")
                    properties[propertyName] = property as KProperty1<Any, *>
                }
        }
        // The returned map keeps insertion order, so subclass properties come before those of its
        // superclasses.
        return properties.toMap()
    }

    private fun shouldExcludeProperty(propertyName: String): Boolean {
        // Skips companion objects, names that begin with a dollar sign, and backing fields of
        // delegated properties.
        return propertyName == "Companion" ||
                propertyName.startsWith("\$") ||
                propertyName.endsWith("\$delegate")
    }

    private fun String.isExcludedByPackage(): Boolean {
        return excludedPackagePrefixes.any { startsWith(it) }
    }

    private fun markVisited(value: Any, visited: IdentityHashMap<Any, Boolean>): Boolean {
        // put returns the earlier value, so the first visit records the instance and returns
        // false, and a second visit returns true.
        return visited.put(value, true) != null
    }
    class SerializationState {
        /**
         * Filled in the order buffers are first met and keyed by their resolved id; this is the
         * table returned beside the JSON.
         */
        val buffers = linkedMapOf<Int, ByteBuffer>()
        /**
         * Keyed by identity, so two equal but distinct ArrayBuffer instances get separate ids.
         */
        val assignedBufferIds = IdentityHashMap<ArrayBuffer, Int>()

        fun resolveBufferId(value: ArrayBuffer): Int {
            // An id already given to this instance in this call is reused.
            assignedBufferIds[value]?.let { return it }

            // An id from the registry is preferred; only when it has none is a fresh negative id
            // taken from the shared counter.
            val nativeBufferId = BridgeArrayBufferIdRegistry.find(value)
            val bufferId = nativeBufferId ?: nextBufferId.getAndDecrement()
            assignedBufferIds[value] = bufferId
            return bufferId
        }
    }

    data class SerializableMembers(
        val properties: Map<String, KProperty1<Any, *>>
    )
}

// Stand-in for the script runtime library's UTSJSONObject: written from its callers in this project.
package io.dcloud.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * A plain script object: a real insertion-ordered String-keyed map. Built from a map, nested
 * plain maps become UTSJSONObjects and nested plain lists become UTSArrays, as in a parsed object.
 */
open class UTSJSONObject() : LinkedHashMap<String, Any?>() {
    constructor(map: kotlin.collections.Map<*, *>) : this() {
        for ((key, value) in map) {
            if (key != null) put(key.toString(), wrap(value))
        }
    }

    open operator fun set(key: String, value: Any?) {
        put(key, value)
    }

    /** The value when it is a String, else null. */
    open fun getString(key: String): String? = get(key) as? String

    /** An insertion-ordered fastjson copy; nested objects, maps, lists and arrays are converted too. */
    open fun toJSONObject(): JSONObject {
        val json = JSONObject(LinkedHashMap<String, Any?>())
        for ((key, value) in this) json[key] = toJSONValue(value)
        return json
    }

    private companion object {
        fun wrap(value: Any?): Any? = when (value) {
            is UTSJSONObject, is io.dcloud.uts.Map<*, *>, is UTSArray<*> -> value
            is kotlin.collections.Map<*, *> -> UTSJSONObject(value)
            is List<*> -> UTSArray<Any?>().also { list -> value.forEach { list.add(wrap(it)) } }
            else -> value
        }

        fun toJSONValue(value: Any?): Any? = when (value) {
            is UTSJSONObject -> value.toJSONObject()
            is kotlin.collections.Map<*, *> -> JSONObject(LinkedHashMap<String, Any?>()).also { json ->
                for ((k, v) in value) if (k != null) json[k.toString()] = toJSONValue(v)
            }
            is Iterable<*> -> JSONArray().also { array -> value.forEach { array.add(toJSONValue(it)) } }
            is Array<*> -> JSONArray().also { array -> value.forEach { array.add(toJSONValue(it)) } }
            else -> value
        }
    }
}

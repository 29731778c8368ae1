// Stand-in for the script runtime library's Map, utsMapOf and _uM: written from their callers in this project.
package io.dcloud.uts

/**
 * A script Map: a real insertion-ordered map with has/get/set/delete. resolveUTSValueIterator
 * iterates it as [key, value] arrays.
 */
open class Map<K, V> : LinkedHashMap<K, V> {
    constructor() : super()

    constructor(map: kotlin.collections.Map<out K, V>) : super(map)

    /** From [[key, value], ...] entries. */
    constructor(entries: UTSArray<*>) : super() {
        for (entry in entries) {
            val pair = entry as List<*>
            @Suppress("UNCHECKED_CAST")
            put(pair[0] as K, pair.getOrNull(1) as V)
        }
    }

    open fun has(key: K): Boolean = containsKey(key)

    open operator fun set(key: K, value: V) {
        put(key, value)
    }

    /** Removes the key; true when it was present. */
    open fun delete(key: K): Boolean {
        if (!containsKey(key)) return false
        remove(key)
        return true
    }
}

fun <K, V> utsMapOf(vararg pairs: Pair<K, V>): Map<K, V> = Map<K, V>().also { it.putAll(pairs) }

fun <K, V> _uM(vararg pairs: Pair<K, V>): Map<K, V> = utsMapOf(*pairs)

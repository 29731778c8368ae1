// Stand-in for the script runtime library's resolveUTSValueIterator (the script for-of loop): written from its callers in this project.
package io.dcloud.uts

/**
 * Array-like values iterate live, by index, as a script for-of does: items pushed during the loop
 * are visited, and no ConcurrentModificationException is thrown.
 */
fun <T> resolveUTSValueIterator(list: List<T>): Iterable<T> = Iterable {
    object : Iterator<T> {
        private var index = 0
        override fun hasNext(): Boolean = index < list.size
        override fun next(): T {
            if (index >= list.size) throw NoSuchElementException()
            return list[index++]
        }
    }
}

fun <T> resolveUTSValueIterator(array: Array<T>): Iterable<T> = array.asIterable()

/** Maps iterate as [key, value] arrays, in insertion order, over a snapshot of the entries. */
fun resolveUTSValueIterator(map: kotlin.collections.Map<*, *>): Iterable<UTSArray<Any?>> =
    map.entries.map { _uA<Any?>(it.key, it.value) }

/** Any other value: lists, arrays, maps and iterables as above, strings by character; null gives nothing. */
fun resolveUTSValueIterator(value: Any?): Iterable<Any?> = when (value) {
    null -> emptyList()
    is List<*> -> resolveUTSValueIterator<Any?>(value)
    is Array<*> -> value.asIterable()
    is kotlin.collections.Map<*, *> -> resolveUTSValueIterator(value as kotlin.collections.Map<*, *>)
    is Iterable<*> -> value
    is String -> value.map { it.toString() }
    else -> throw IllegalArgumentException("${value.javaClass.name} is not iterable")
}

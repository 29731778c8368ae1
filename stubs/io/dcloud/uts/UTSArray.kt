// Stand-in for the script runtime library's UTSArray, _uA and utsArrayOf: written from their callers in this project.
package io.dcloud.uts

/**
 * A script array: a real mutable list with the script-side members the callers use. Indexes may
 * be any Number; writing at or past the end grows the array (holes are null), and assigning a
 * smaller length truncates it.
 */
@Suppress("UNCHECKED_CAST")
open class UTSArray<E> : ArrayList<E> {
    constructor() : super()

    constructor(vararg items: E) : super(items.asList())

    /** Presized: `size` copies of `fill` (the callers overwrite each slot and truncate later). */
    constructor(size: Number, fill: E) : super(size.toInt()) {
        repeat(size.toInt()) { add(fill) }
    }

    open var length: Number
        get() = size
        set(value) {
            val n = value.toInt()
            require(n >= 0) { "Invalid array length: $value" }
            if (n < size) subList(n, size).clear() else while (size < n) add(null as E)
        }

    /** Appends the items and returns the new length. */
    open fun push(vararg items: E): Number {
        addAll(items)
        return size
    }

    open operator fun get(index: Number): E = get(index.toInt())

    open operator fun set(index: Number, value: E) {
        set(index.toInt(), value)
    }

    override fun set(index: Int, element: E): E {
        if (index < size) return super.set(index, element)
        while (size < index) add(null as E)
        add(element)
        return null as E
    }

    companion object {
        fun <T> fromNative(list: List<T>): UTSArray<T> = UTSArray<T>().also { it.addAll(list) }

        fun <T> from(source: Iterable<T>): UTSArray<T> = UTSArray<T>().also { it.addAll(source) }
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(*items)

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray(*items)

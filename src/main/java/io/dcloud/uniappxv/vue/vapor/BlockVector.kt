package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData
import io.dcloud.uts.UTSArray

/** A list of blocks (nodes, fragments, components, vectors) inserted and removed together. */
class BlockVector<UniNodeType>() {
    var children: UTSArray<Any?> = UTSArray()

    constructor(children: UTSArray<out Any?>) : this() {
        // Copies the references into a new array that the vector owns, typed Any? whatever element
        // type the given array has.
        this.children = UTSArray<Any?>().also { it.addAll(children) }
    }
}

/** A block function: renders a branch, slot or fallback; called with its slot props or null. */
open class BlockFnClass<UniNodeType>(fn: (UniSharedData) -> Any?) {
    /**
     * The cast widens the parameter to nullable, so block functions can be called with null props.
     */
    @Suppress("UNCHECKED_CAST")
    var fn: (UniSharedData?) -> Any? = fn as (UniSharedData?) -> Any?
}

/** A v-for source made into a list: its values and, for an object source, its keys. */
class ResolvedSource(val values: UTSArray<Any?>, isShallow: Boolean, needsWrap: Boolean) {
    val keys: UTSArray<Any?>? = null
}

data class Tuple2<A, B>(val first: A, val second: B)

data class Tuple3<A, B, C>(val first: A, val second: B, val third: C)

/** A block function as the runtime calls it: with its slot props, or null where there are none. */
@Suppress("UNCHECKED_CAST")
fun ((UniSharedData) -> Any?).withNullProps(): (UniSharedData?) -> Any? = this as (UniSharedData?) -> Any?

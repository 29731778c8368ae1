/*
 * Base fragment that stores its nodes untyped, with an optional anchor node, insert and remove
 * callbacks, and a fallback block.
 */
package io.dcloud.uniappxv.vue.vapor

/**
 * VaporFragment — fragment base
 */
open class VaporFragment<UniNodeType>(nodes: Any) {
    lateinit var nodes: Any
    open var anchor: UniNodeType? = null
    open var insert: ((UniNodeType, UniNodeType?) -> Unit)? = null
    open var remove: ((UniNodeType) -> Unit)? = null
    open var fallback: BlockFnClass<UniNodeType>? = null
    init {
        this.nodes = nodes
    }
}

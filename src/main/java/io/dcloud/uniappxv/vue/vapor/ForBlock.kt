/*
 * Block for one loop item. It keeps the item's effect scope and its item, key and index refs, and
 * stores the renderKey argument in key.
 */
package io.dcloud.uniappxv.vue.vapor

/**
 * ForBlock for-loop fragment
 */
open class ForBlock(nodes: Any, scope: EffectScope?, itemRef: Any?, keyRef: Any?, indexRef: Number?, renderKey: Any?) : BaseForBlock(nodes){
    open var scope: EffectScope? = null
    open var key: Any? = null
    open var itemRef: Any? = null
    open var keyRef: Any? = null
    open var indexRef: Number? = null
    init {
        this.scope = scope
        this.itemRef = itemRef
        this.keyRef = keyRef
        this.indexRef = indexRef
        this.key = renderKey
    }
}

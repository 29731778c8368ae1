package io.dcloud.uniappxv.vue.vapor

/**
 * ForBlock for-loop fragment
 * 适用于原生视图的版本
 */
open class NativeViewForBlock(nodes: Any, scope: EffectScope?, itemRef: Any?, keyRef: Any?, indexRef: Number?, renderKey: Any?, type: Any? = "0") : NativeViewBaseForBlock(nodes){
    open var scope: EffectScope? = null
    open var key: Any? = null
    open var itemRef: Any? = null
    open var keyRef: Any? = null
    open var indexRef: Number? = null
    /**
     * The constructor parameters shadow the properties, hence this. on each assignment.
     */
    init {
        this.scope = scope
        this.itemRef = itemRef
        this.keyRef = keyRef
        this.indexRef = indexRef
        // renderKey becomes key; type is not stored at this level, NativeViewRecycleForBlock keeps it.
        this.key = renderKey
    }
}

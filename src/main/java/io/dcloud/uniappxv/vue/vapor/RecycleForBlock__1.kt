package io.dcloud.uniappxv.vue.vapor

/**
 * RecycleForBlock — extends ForBlock with type info
 * 适用于原生视图的版本
 */
open class RecycleForBlock__1(nodes: Any, scope: EffectScope?, itemRef: Any?, keyRef: Any?, indexRef: Number?, renderKey: Any?, type: Any?) : ForBlock__1(nodes, scope, itemRef, keyRef, indexRef, renderKey, type){
    /**
     * Kept here because ForBlock__1 receives type but does not store it.
     */
    open var type: Any? = null
    init {
        this.type = type
    }
}

package io.dcloud.uniappxv.vue.vapor

/**
 * RecycleForBlock — extends ForBlock with type info
 * 适用于原生视图的版本
 */
open class NativeViewRecycleForBlock(nodes: Any, scope: EffectScope?, itemRef: Any?, keyRef: Any?, indexRef: Number?, renderKey: Any?, type: Any?) : NativeViewForBlock(nodes, scope, itemRef, keyRef, indexRef, renderKey, type){
    /**
     * Kept here because NativeViewForBlock receives type but does not store it.
     */
    open var type: Any? = null
    /**
     * Here type has no default. The "0" default of NativeViewForBlock applies only when that class
     * is built directly.
     */
    init {
        this.type = type
    }
}

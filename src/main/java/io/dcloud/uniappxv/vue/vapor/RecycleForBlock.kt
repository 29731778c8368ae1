/*
 * ForBlock that also records a type value given at construction; the other arguments pass straight
 * to ForBlock.
 */
package io.dcloud.uniappxv.vue.vapor

/**
 * RecycleForBlock — extends ForBlock with type info
 */
open class RecycleForBlock(nodes: Any, scope: EffectScope?, itemRef: Any?, keyRef: Any?, indexRef: Number?, renderKey: Any?, type: Any?) : ForBlock(nodes, scope, itemRef, keyRef, indexRef, renderKey){
    open var type: Any? = null
    init {
        this.type = type
    }
}

package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

/**
 * DynamicSlot — dynamic slot entry
 * 专用于原生视图的版本
 */
open class DynamicSlot__1(name: String, fn: (UniSharedData) -> Any?) {
    /**
     * The plain lambda is wrapped once as a VaporSlotClass__1 at construction.
     */
    lateinit var fn: VaporSlotClass__1
    lateinit var name: String
    init {
        this.name = name
        this.fn = VaporSlotClass__1(fn)
    }
}

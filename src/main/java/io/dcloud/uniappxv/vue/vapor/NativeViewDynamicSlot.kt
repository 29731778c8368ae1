package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

/**
 * DynamicSlot — dynamic slot entry
 * 专用于原生视图的版本
 */
open class NativeViewDynamicSlot(name: String, fn: (UniSharedData) -> Any?) {
    /**
     * The plain lambda is wrapped once as a NativeViewVaporSlotClass at construction.
     */
    lateinit var fn: NativeViewVaporSlotClass
    /**
     * Both lateinit fields are set in init, so reading them never throws once the object is built.
     */
    lateinit var name: String
    init {
        this.name = name
        this.fn = NativeViewVaporSlotClass(fn)
    }
}

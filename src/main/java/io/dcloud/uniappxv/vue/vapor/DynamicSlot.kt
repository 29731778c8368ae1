/*
 * Pairs a slot name with its render function, wrapping the plain lambda once as a VaporSlotClass
 * at construction.
 */
package io.dcloud.uniappxv.vue.vapor

import io.dcloud.uniappxv.shareddata.UniSharedData

/**
 * DynamicSlot — dynamic slot entry
 */
open class DynamicSlot(name: String, fn: (UniSharedData) -> Any?) {
    lateinit var fn: VaporSlotClass
    lateinit var name: String
    init {
        this.name = name
        this.fn = VaporSlotClass(fn)
    }
}

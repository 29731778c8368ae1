/*
 * The flag values 1, 2 and 4 each occupy a separate bit.
 */
package io.dcloud.uniappxv.vue.vapor

/**
 * VaporVForFlags — list patch flags
 */
open class VaporVForFlags {
    companion object {
        var FAST_REMOVE: Number = 1
        var IS_COMPONENT: Number = 2
        var ONCE: Number = 4
    }
}

// Stand-in for the script runtime library's UTSPlatform and IRuntimeAdapter: written from their callers in this project.
package io.dcloud.uts.utslib

/** Where the host installs its unit-conversion adapter at start-up. */
object UTSPlatform {
    @JvmStatic
    var platformAdapter: IRuntimeAdapter? = null
}

interface IRuntimeAdapter {
    fun devicePX2px(number: Number): Number
    fun rpx2px(number: Number): Number
}

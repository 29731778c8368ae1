package io.dcloud.uniappxv

/** An element's frame in pixels: x and y from its parent's origin, then its size. */
data class LayoutSize(
    @JvmField val x: Int,
    @JvmField val y: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
)

package io.dcloud.uniappxv

/** A container whose children start inside insets from its edges. */
interface ScrollHost {
    /**
     * Each inset is measured inward from its own edge, and the four are independent.
     */
    val renderInsetLeft: Int
    val renderInsetTop: Int
    val renderInsetRight: Int
    val renderInsetBottom: Int

    fun hasRenderInset(): Boolean
}

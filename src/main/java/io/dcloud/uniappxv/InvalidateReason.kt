package io.dcloud.uniappxv

/** What of a drawn node must be rebuilt; flag is its bit in AbstractNodeView.dirtyFlags. */
enum class InvalidateReason(@JvmField val flag: Int) {
    /**
     * Each flag is a distinct bit, so several reasons can be combined with OR in one int.
     */
    POSITION(1),
    BACKGROUND(2),
    CONTENT(4),
    ALL_NODES(8),
}

package io.dcloud.uniappxv

/** A sticky-section: the group whose headers pin at the top while it scrolls under them. */
interface StickySection {
    /** Whether the next section's header pushes this section's pinned header up. */
    val pushPinnedHeader: Boolean
    val lastStickyHeader: StickyHeaderView?
    val index: Int
}

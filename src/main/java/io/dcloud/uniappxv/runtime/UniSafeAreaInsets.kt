package io.dcloud.uniappxv.runtime

/** Safe-area insets of a page's window, in css px. */
data class UniSafeAreaInsets(val left: Int, val right: Int, val top: Int, val bottom: Int)

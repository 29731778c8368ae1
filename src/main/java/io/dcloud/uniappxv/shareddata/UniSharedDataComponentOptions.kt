package io.dcloud.uniappxv.shareddata

/** How a compiled component is made: flatten 1 draws its root into its parent's view. */
class UniSharedDataComponentOptions(val flatten: Int = 0)

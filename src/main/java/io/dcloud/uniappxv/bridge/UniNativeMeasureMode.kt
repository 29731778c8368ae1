package io.dcloud.uniappxv.bridge

/** How a measured side is bound: not at all, to exactly the given size, or to at most it. */
enum class UniNativeMeasureMode {
  /**
   * With Undefined, the given size is ignored.
   */
  Undefined, Exactly, AtMost
}

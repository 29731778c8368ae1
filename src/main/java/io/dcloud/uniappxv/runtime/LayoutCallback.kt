package io.dcloud.uniappxv.runtime

/** Told when a requested layout pass has finished or was dropped. */
interface LayoutCallback {
  fun onComplete()
  /**
   * Called in place of onComplete when the pass is dropped.
   */
  fun onCancel()
}

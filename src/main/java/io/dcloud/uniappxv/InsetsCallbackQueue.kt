/*
 * The insets callbacks queued for one view, plus a flag marking additions to an existing queue.
 */
package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentLinkedQueue

data class InsetsCallbackQueue(
  val queue: ConcurrentLinkedQueue<InsetsCallback>,
  var modify: Boolean = false
) {
  override fun toString(): String = "Queue(queue=$queue, modify=$modify)"
}

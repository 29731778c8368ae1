/*
 * Keeps per-type lists of app event callbacks. Each event goes to its type's callbacks in
 * registration order, and delivery stops at the first valid callback that returns true.
 */
package io.dcloud.uniappxv

import io.dcloud.uniappxv.runtime.UniAppEvent
import io.dcloud.uts.UniCallbackWrapper

class EventDispatcher(@Suppress("UNUSED_PARAMETER") app: UniAppImpl) {

  /**
   * 保存当前应用注册的事件监听集合。
   */
  val listeners by lazy { mutableMapOf<String, MutableList<UniCallbackWrapper>>() }

  fun hasListeners(type: String): Boolean {
    return listeners[type]?.isNotEmpty() == true
  }

  fun dispatch(event: UniAppEvent) {
    val queue = listeners[event.type]
    if (queue.isNullOrEmpty()) return
    // A snapshot is iterated, so listeners added during dispatch miss this event. Invalid wrappers
    // are skipped but stay in the list.
    queue.toList().forEach { callback ->
      if (callback.isValid() && callback.invoke(event) == true) {
        return
      }
    }
  }

  fun addListener(type: String, callback: (UniAppEvent) -> Boolean): UniCallbackWrapper {
    // Only types listed in EventNames.appEvents may be registered; anything else throws.
    if (!EventNames.appEvents.contains(type)) {
      throw IllegalArgumentException("Unsupported event type: $type")
    }
    // Duplicates are allowed: every call appends a new wrapper and returns it, even for the same
    // lambda.
    val list = listeners.getOrPut(type) { mutableListOf() }
    val wrapper = UniCallbackWrapper(callback, type)
    list.add(wrapper)
    return wrapper
  }
}

/*
 * Keeps a list of key-event listeners for each event type, and accepts registrations only for
 * types in EventNames.keyEvents. dispatch calls the listeners for the event's type in the order
 * they were registered, and stops at the first one that returns true. createKeyEvent turns an
 * Android key code into a UniKeyEvent with a readable key name.
 */
package io.dcloud.uniappxv

import android.view.KeyEvent
import io.dcloud.uniappxv.runtime.UniKeyEvent
import io.dcloud.uts.UniCallbackWrapper

class KeyEventDispatcher(app: AppInstance) {
    private val callbacks by lazy {
        createCallbackMap()
    }

    fun hasListeners(eventType: String): Boolean {
        return callbacks[eventType]?.isNotEmpty() == true
    }

    fun dispatch(event: UniKeyEvent): Boolean {
        val list = callbacks[event.type] ?: return false
        if (list.isEmpty()) {
            return false
        }
        // Iterates over a copy, so listeners added while dispatching don't disturb the loop. They
        // are first called on the next event.
        for (callback in ArrayList(list)) {
            // An invalid wrapper is skipped but stays in the list.
            if (!callback.isValid) {
                continue
            }
            val consumed = callback.invoke(event)
            // Only a Boolean true consumes the event. A null, false or any other return value
            // passes it on to the next listener.
            if (consumed == true) {
                return true
            }
        }
        return false
    }

    fun addListener(type: String, callback: (UniKeyEvent) -> Any?): UniCallbackWrapper {
        if (!EventNames.keyEvents.contains(type)) {
            throw IllegalArgumentException("Unsupported event type: $type")
        }
        val list = callbacks.getOrPut(type) { mutableListOf() }
        val wrapper = UniCallbackWrapper(callback, type)
        list.add(wrapper)
        return wrapper
    }

    companion object {
        private fun createCallbackMap(): LinkedHashMap<String, MutableList<UniCallbackWrapper>> {
            return LinkedHashMap()
        }

        @JvmStatic
        fun createKeyEvent(type: String, keyCode: Int): UniKeyEvent {
            // A key code not in this table uses the event type as its key name.
            val key = when (keyCode) {
                KeyEvent.KEYCODE_BACK -> "back"
                KeyEvent.KEYCODE_VOLUME_UP -> "volumeup"
                KeyEvent.KEYCODE_VOLUME_DOWN -> "volumedown"
                KeyEvent.KEYCODE_MENU -> "menu"
                KeyEvent.KEYCODE_SEARCH -> "search"
                else -> type
            }
            return UniKeyEvent(type, keyCode, key)
        }
    }
}

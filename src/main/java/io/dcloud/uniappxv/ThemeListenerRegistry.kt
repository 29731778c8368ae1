package io.dcloud.uniappxv

import io.dcloud.uts.UTSJSONObject
import java.util.concurrent.ConcurrentHashMap

typealias ThemeListeners = MutableMap<String, MutableMap<Number, (UTSJSONObject) -> Unit>>

/**
 * The theme listeners that scripts register, per appId and id: themeListeners for the app's theme,
 * osThemeListeners for the system's. Ids are unique across both.
 */
object ThemeListenerRegistry {
    val themeListeners: ThemeListeners = ConcurrentHashMap()
    val osThemeListeners: ThemeListeners = ConcurrentHashMap()
    /** The lowest id an app-theme listener gets. */
    const val appThemeId = 0
    /** The last id given out. */
    var idCounter = 0
        private set

    /** Adds the listener for the app and returns its id, above both `id` and every earlier id. */
    @Synchronized
    fun register(app: AppInstance, id: Int, listeners: ThemeListeners, callback: (UTSJSONObject) -> Unit): Number {
        // One counter for both maps keeps ids unique: id 5 with counter 3 gives 6, and id 0 with
        // counter 7 gives 8.
        idCounter = maxOf(id, idCounter) + 1
        listeners.getOrPut(app.appId) { ConcurrentHashMap() }[idCounter] = callback
        return idCounter
    }

    fun unregister(id: Number, listeners: ThemeListeners) {
        // Searches every app's listeners. Keys are stored as Int, so the id is turned into an Int
        // before removing.
        listeners.values.forEach { it.remove(id.toInt()) }
    }

    /** Calls the app's listeners in `listeners` with `value`. */
    fun notify(app: AppInstance, listeners: ThemeListeners, value: UTSJSONObject) {
        // Calls the listeners on a copy, so a callback that adds or removes listeners doesn't
        // change this round.
        listeners[app.appId]?.values?.toList()?.forEach { it(value) }
    }
}

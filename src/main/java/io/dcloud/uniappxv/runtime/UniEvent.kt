package io.dcloud.uniappxv.runtime

import io.dcloud.uts.UTSArray

/** An event dispatched on an element, e.g. "fullscreenchange". */
open class UniEvent(val type: String) {
    /** Set by stopPropagation: the event goes to no further ancestor. */
    var propagationStopped = false
        private set

    /**
     * One-way: the setter is private, so nothing outside this class can clear the flag.
     */
    fun stopPropagation() {
        propagationStopped = true
    }
}

/** Touches in css px; touches holds the pointers still down, changedTouches those this event is about. */
class UniTouchEvent(type: String, val touches: UTSArray<UniTouch>, val changedTouches: UTSArray<UniTouch>) : UniEvent(type)

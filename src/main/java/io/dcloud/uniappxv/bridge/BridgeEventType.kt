/*
 * Maps event names received over the bridge to integer ids, and sorts those ids into direct
 * element events and bubbling element events. fromName turns a name into an id, and the two
 * predicates classify that id. The two groups do not overlap. UNKNOWN, the page ids (200–205), the
 * key ids (300–303) and the app ids (400–402) fall outside both groups.
 */
package io.dcloud.uniappxv.bridge

object BridgeEventType {
    /**
     * Returned by fromName for any name it does not recognise.
     */
    const val UNKNOWN = 0
    const val CLICK = 1
    const val LONG_PRESS = 6

    const val SCROLL = 100
    const val SCROLL_END = 101
    const val SCROLL_TO_UPPER = 102
    const val SCROLL_TO_LOWER = 103
    const val REFRESHER_PULLING = 104
    const val REFRESHER_ABORT = 105
    const val REFRESHER_REFRESH = 106
    const val REFRESHER_RESTORE = 107

    const val IMAGE_LOAD = 500
    const val IMAGE_ERROR = 501
    const val TRANSITION_END = 502
    const val NATIVE_VIEW_INIT = 503

    const val ON_RESIZE = 200
    const val ON_CLOSE = 201
    const val ON_HIDE = 202
    const val ON_READY = 203
    const val ON_SHOW = 204
    const val ON_RESTART = 205

    const val ON_KEY_DOWN = 300
    const val ON_KEY_UP = 301
    const val ON_KEY_LONG_PRESS = 302
    const val ON_BACK_BUTTON = 303

    const val ON_EXIT = 400
    const val ON_THEME_CHANGE = 401
    const val ON_ERROR = 402

    /**
     * CUSTOM and NATIVE_VIEW have no name in fromName, so they are only reachable by passing the
     * id directly.
     */
    const val CUSTOM = 504
    const val NATIVE_VIEW = 505
    const val FULLSCREEN_CHANGE = 506
    const val FULLSCREEN_ERROR = 507
    const val ON_ITEM_CLICK = 508

    /**
     * The touch ids 2–5 sit between CLICK (1) and LONG_PRESS (6), so the bubbling group is the ids
     * 1 to 6.
     */
    const val TOUCH_START = 2
    const val TOUCH_MOVE = 3
    const val TOUCH_END = 4
    const val TOUCH_CANCEL = 5

    /**
     * Matching is exact and case-sensitive. Element events use lowercase names, while page and app
     * events use camelCase names that start with "on". For example, "onResize" gives 200 but
     * "onresize" gives 0. Likewise, "error" gives IMAGE_ERROR (501), while "onError" gives
     * ON_ERROR (402).
     */
    fun fromName(eventType: String): Int {
        return when (eventType) {
            "click" -> CLICK
            "longpress" -> LONG_PRESS

            "scroll" -> SCROLL
            "scrollend" -> SCROLL_END
            "scrolltoupper" -> SCROLL_TO_UPPER
            "scrolltolower" -> SCROLL_TO_LOWER
            "refresherpulling" -> REFRESHER_PULLING
            "refresherabort" -> REFRESHER_ABORT
            "refresherrefresh" -> REFRESHER_REFRESH
            "refresherrestore" -> REFRESHER_RESTORE

            "load" -> IMAGE_LOAD
            "error" -> IMAGE_ERROR
            "transitionend" -> TRANSITION_END
            "init" -> NATIVE_VIEW_INIT

            "touchstart" -> TOUCH_START
            "touchmove" -> TOUCH_MOVE
            "touchend" -> TOUCH_END
            "touchcancel" -> TOUCH_CANCEL

            "onResize" -> ON_RESIZE
            "onClose" -> ON_CLOSE
            "onHide" -> ON_HIDE
            "onReady" -> ON_READY
            "onShow" -> ON_SHOW
            "onRestart" -> ON_RESTART

            "onKeyDown" -> ON_KEY_DOWN
            "onKeyUp" -> ON_KEY_UP
            "onKeyLongPress" -> ON_KEY_LONG_PRESS
            "onBackButton" -> ON_BACK_BUTTON

            "onExit" -> ON_EXIT
            "onThemeChange" -> ON_THEME_CHANGE
            "onError" -> ON_ERROR
            "fullscreenchange" -> FULLSCREEN_CHANGE
            "fullscreenerror" -> FULLSCREEN_ERROR
            "itemclick" -> ON_ITEM_CLICK
            else -> UNKNOWN
        }
    }

    /**
     * True for the scroll, refresher, image, transition, native-view, custom and item-click ids.
     * For example, SCROLL (100) gives true and CLICK (1) gives false.
     */
    fun isDirectElementEvent(eventTypeId: Int): Boolean {
        return when (eventTypeId) {
            SCROLL,
            SCROLL_END,
            SCROLL_TO_UPPER,
            SCROLL_TO_LOWER,
            REFRESHER_PULLING,
            REFRESHER_ABORT,
            REFRESHER_REFRESH,
            REFRESHER_RESTORE,
            IMAGE_LOAD,
            IMAGE_ERROR,
            TRANSITION_END,
            NATIVE_VIEW_INIT,
            CUSTOM,
            NATIVE_VIEW,
            ON_ITEM_CLICK -> true
            else -> false
        }
    }

    /**
     * True only for the click, touch and long-press ids. For example, TOUCH_MOVE (3) gives true
     * and ON_READY (203) gives false.
     */
    fun isBubblingElementEvent(eventTypeId: Int): Boolean {
        return when (eventTypeId) {
            CLICK,
            TOUCH_START,
            TOUCH_MOVE,
            TOUCH_END,
            TOUCH_CANCEL,
            LONG_PRESS -> true
            else -> false
        }
    }
}

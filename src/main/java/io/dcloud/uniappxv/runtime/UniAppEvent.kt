package io.dcloud.uniappxv.runtime

/** An app-level event such as onShow, onHide or onError. */
open class UniAppEvent(val type: String)

/**
 * Carries the thrown error next to the event type, as onError needs.
 */
class UniAppErrorEvent(type: String, val error: Throwable) : UniAppEvent(type)

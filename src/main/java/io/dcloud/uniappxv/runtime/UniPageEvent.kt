package io.dcloud.uniappxv.runtime

/** A page-level event such as onShow, onHide, onReady or onClose. */
open class UniPageEvent(val type: String)

/**
 * The event also carries the page it concerns.
 */
class UniPageRestartEvent(type: String, val page: UniPage) : UniPageEvent(type)

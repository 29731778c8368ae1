package io.dcloud.uniappxv.runtime

/** Offsets and sizes of a scroll-view's content in css px; the deltas are old minus new offset. */
class UniScrollEventDetail {
  /**
   * Every field stays 0 until the sender sets it.
   */
  var scrollTop: Float = 0f
  var scrollLeft: Float = 0f
  var scrollHeight: Float = 0f
  var scrollWidth: Float = 0f
  /**
   * Old minus new offset: scrolling down from 100 to 130 gives deltaY -30.
   */
  var deltaX: Float = 0f
  var deltaY: Float = 0f
}

/** scroll and scrollend. */
class UniScrollEvent(type: String, val detail: UniScrollEventDetail) : UniEvent(type)

/** The edge reached: "top" or "left". */
class UniScrollToUpperEventDetail(val direction: String)

/**
 * type is the event's name; the detail names which edge was reached.
 */
class UniScrollToUpperEvent(type: String, val detail: UniScrollToUpperEventDetail) : UniEvent(type)

/** The edge reached: "bottom" or "right". */
class UniScrollToLowerEventDetail(val direction: String)

class UniScrollToLowerEvent(type: String, val detail: UniScrollToLowerEventDetail) : UniEvent(type)

/** How far the refresher is pulled down, in css px. */
class UniRefresherEventDetail(val dy: Float)

/** refresherpulling, refresherrefresh, refresherrestore and refresherabort. */
class UniRefresherEvent(type: String, val detail: UniRefresherEventDetail) : UniEvent(type)

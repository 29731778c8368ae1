package io.dcloud.uniappxv.runtime

import io.dcloud.uts.Map

/** The page's body element. */
interface UniBodyElement : UniElement {
  var isConnected: Boolean
}

/** `<text>` */
interface UniTextElement : UniElement {
  fun setText(text: String)
}

/** `<image>` */
interface UniImageElement : UniElement

/** A comment node of the page. */
interface UniCommentElement : UniElement

/** `<view>`: an element that can be shown fullscreen. */
interface UniViewElement : UniElement {
  fun requestFullscreen(options: RequestFullscreenOptions)
}

/**
 * An element with hover-class: while touched it shows the hover styles (native style property id
 * to value) and puts its own values back afterwards.
 */
interface UniHoverClassElement : UniElement {
  fun hover(value: Boolean)
  fun hoverStartTime(value: Number)
  fun hoverStayTime(value: Number)
  fun hoverStopPropagation(value: Boolean)
  /**
   * Keys are native style property ids, the same ones setStyleAny takes.
   */
  fun setHoverStyles(style: Map<Int, Any?>?)
  /**
   * Saves the element's own values before the hover styles go on. Call it before restoreStyle,
   * which puts back what it saved.
   */
  fun backupAndUpdateStyle()
  fun restoreStyle()
}

/** `<scroll-view>`: its offsets and content size in css px. */
interface UniScrollViewElement : UniElement {
  /**
   * scrollHeight and scrollWidth are read-only content sizes. Set scrollLeft or scrollTop to
   * scroll.
   */
  val scrollHeight: Number
  val scrollWidth: Number
  var scrollLeft: Number
  var scrollTop: Number
  fun scrollBy(x: Number, y: Number)
  fun scrollTo(x: Number, y: Number)
}

/** `<sticky-section>` */
interface UniStickySectionElement : UniElement

/** `<sticky-header>` */
interface UniStickyHeaderElement : UniElement

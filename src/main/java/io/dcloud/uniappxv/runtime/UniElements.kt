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
  fun setHoverStyles(style: Map<Int, Any?>?)
  fun backupAndUpdateStyle()
  fun restoreStyle()
}

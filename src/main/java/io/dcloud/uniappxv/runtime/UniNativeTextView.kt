package io.dcloud.uniappxv.runtime

/** The native view of a `<text>`: it shows the native layout of its text layout. */
interface UniNativeTextView : UniNativeBaseView {
  /**
   * Setters return the view so calls can be chained.
   */
  fun content(layout: UniTextLayout): UniNativeTextView
  fun selectable(isSelectable: Boolean): UniNativeTextView
  fun userSelect(userSelect: Boolean): UniNativeTextView
  fun verticalAlign(value: String): UniNativeTextView
}

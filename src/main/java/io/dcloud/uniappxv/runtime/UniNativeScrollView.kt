/*
 * Declares the setters through which a page configures a scroll-view's native view, which the
 * page's createNativeScrollView makes from a UniNativeScrollViewOptions. Every setter from
 * scrollTop through refresherTriggered returns the view, so calls can be chained.
 * associativeContainer and shouldSticky return nothing, so either can only end a chain. Styles
 * still go in through setStyleAny, which it inherits from UniNativeBaseView.
 */
package io.dcloud.uniappxv.runtime

/** The native view of a scroll-view; lengths are in css px. */
interface UniNativeScrollView : UniNativeBaseView {
  fun scrollTop(value: Number): UniNativeScrollView
  fun scrollLeft(value: Number): UniNativeScrollView
  fun scrollWithAnimation(animated: Boolean): UniNativeScrollView
  fun upperThreshold(value: Number): UniNativeScrollView
  fun lowerThreshold(value: Number): UniNativeScrollView
  fun androidFastScroll(fastScroll: Boolean): UniNativeScrollView
  fun androidOverScroll(overScroll: Boolean): UniNativeScrollView
  fun bounces(enable: Boolean): UniNativeScrollView
  /** A UniNativeScrollViewDirectionType code. */
  fun direction(direction: Int): UniNativeScrollView
  fun hideScrollbar(hidden: Boolean): UniNativeScrollView
  fun showScrollbar(show: Boolean): UniNativeScrollView
  fun type(type: Int): UniNativeScrollView
  fun scrollIntoView(value: String): UniNativeScrollView
  fun refresherBackground(value: Int): UniNativeScrollView
  /** A UniNativeScrollViewRefresherStyleType code. */
  fun refresherDefaultStyle(style: Int): UniNativeScrollView
  fun refresherEnabled(enabled: Boolean): UniNativeScrollView
  fun refresherMaxDragDistance(value: Number): UniNativeScrollView
  fun refresherThreshold(value: Number): UniNativeScrollView
  fun refresherTriggered(triggered: Boolean): UniNativeScrollView
  /** A UniNativeScrollViewAssociativeContainerType code. */
  fun associativeContainer(mode: Int)
  fun shouldSticky(should: Boolean)
}

/** direction: a UniNativeScrollViewDirectionType code. */
class UniNativeScrollViewOptions(val direction: Int, val flatten: Boolean)

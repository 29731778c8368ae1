/*
 * Binds a scroll-view element to the native scroll view that setNativeView hands it. Reads of size
 * and offset convert native pixels to dip, and scrollBy and scrollTo convert back to px on the UI
 * thread. Each recognised attribute is queued through setPropTaskToRender and applied to the
 * native view when the task runs. Inserting and removing children keeps two flags in step with the
 * native view: whether a nested header and a nested body are both present, and whether any sticky
 * child has been seen. Native scroll, edge and refresher events go to CEventManager when a
 * listener exists for the code, and then to Kotlin listeners.
 */
package io.dcloud.uniappxv.runtime

import io.dcloud.uniappxv.StyledElement
import io.dcloud.uniappxv.UniNativeScrollViewImpl
import io.dcloud.uniappxv.bridge.BridgeEventType
import io.dcloud.uniappxv.bridge.CEventManager
import io.dcloud.uniappxv.utils.ThreadManager
import io.dcloud.uniappxv.utils.ValueHelper

class UniScrollViewElementImpl: StyledElement(), UniScrollViewElement {
  /**
   * Set only by the safe cast in setNativeView, so it is null when the view has another type or
   * after destroy; every queued task rereads it and returns when it is null.
   */
  var scrollView: UniNativeScrollViewImpl? = null
  /**
   * Element-side copy of the nested state, true only while the children hold at least one nested
   * header and at least one nested body; the native view keeps its own flag, which the render
   * tasks compare against.
   */
  private var hasNestedStructure = false
  /**
   * Once true it never goes back to false, because updateStickyFlag only sets it and removeChild
   * does not touch it.
   */
  var shouldSticky = false

  /**
   * Without a native view each getter reports value2dip(0).
   */
  override val scrollHeight: Number
    get() = ValueHelper.value2dip(scrollView?.scrollView?.getScrollHeight() ?: 0)
  /**
   * The getter reads the live native offset, while the setter only records the scroll-left
   * attribute through setAnyAttribute and does not call the native view itself.
   */
  override var scrollLeft: Number
    get() = ValueHelper.value2dip(scrollView?.scrollView?.getScrollX() ?: 0)
    set(value) {
      setAnyAttribute("scroll-left",value)
    }
  override var scrollTop: Number
    get() = ValueHelper.value2dip(scrollView?.scrollView?.getScrollY() ?: 0)
    set(value) {
      setAnyAttribute("scroll-top",value)
    }
  override val scrollWidth: Number
    get() = ValueHelper.value2dip(scrollView?.scrollView?.getScrollWidth() ?: 0)

  /**
   * Clearing the reference first means tasks still queued find null when they run, and do nothing.
   */
  override fun destroy() {
    scrollView = null
    super.destroy()
  }
  /**
   * An empty id returns null without a query; otherwise the id becomes an id selector, so "item3"
   * is looked up as "#item3".
   */
  fun getChildElementById(id: String): UniElement? {
    if (id.isEmpty()) {
      return null
    }
    return this.querySelector("#$id")
  }

  /**
   * Falls back to VERTICAL when there is no native view.
   */
  val direction: Int
    get() = scrollView?.getScrollDirection() ?: UniNativeScrollViewDirectionType.VERTICAL

  override fun getNativeView(): UniNativeBaseView? {
    return super.getNativeView()
  }

  override fun insertBefore(newChild: UniElement, refChild: UniElement?): UniElement {
    // The sticky flag is checked before the child is attached.
    updateStickyFlag(newChild)
    val needsNestedUpdate = newChild is UniNestedScrollHeaderElementImpl || newChild is UniNestedScrollBodyElementImpl
    val element = super.insertBefore(newChild, refChild)
    // An insertion can only turn the nested state on, so once it is true further inserts skip the
    // child scan.
    if (needsNestedUpdate && !hasNestedStructure) {
      updateNestedStructureIfNeeded()
    }
    return element
  }

  /**
   * The native scroll lock is set before the call reaches the parent implementation.
   */
  override fun preventParentInterception(isPrevent: Boolean) {
    scrollView?.scrollView?.setScrollControlLocked(isPrevent)
    super.preventParentInterception(isPrevent)
  }

  override fun removeChild(child: UniElement): UniElement {
    val needsNestedUpdate = child is UniNestedScrollHeaderElementImpl || child is UniNestedScrollBodyElementImpl
    val element = super.removeChild(child)
    // A removal can only turn the nested state off, so the scan runs only while it is true;
    // removing the sole body from a header plus body pair makes it false.
    if (needsNestedUpdate && hasNestedStructure) {
      updateNestedStructureIfNeeded()
    }
    return element;
  }

  /**
   * The deltas are css values converted to px and truncated to Int, and they animate when
   * scroll-with-animation was set; with no native view the call does nothing.
   */
  override fun scrollBy(deltaX: Number, deltaY: Number) {
    ThreadManager.runOnUI {
      val scrollView = this.scrollView ?: return@runOnUI
      scrollView.scrollView?.scrollBy(ValueHelper.value2px(deltaX).toInt(), ValueHelper.value2px(deltaY).toInt(), scrollView.scrollWithAnimation)
    }
  }

  /**
   * Same conversion as scrollBy, passed to scrollToWithCallback with a null callback.
   */
  override fun scrollTo(x: Number, y: Number) {
    ThreadManager.runOnUI {
      val scrollView = this.scrollView ?: return@runOnUI
      scrollView.scrollView?.scrollToWithCallback(ValueHelper.value2px(x).toInt(), ValueHelper.value2px(y).toInt(), scrollView.scrollWithAnimation, null)
    }
  }

  /**
   * Each known key queues a task and returns true straight away; the value is converted only when
   * the task runs. Unknown keys go to the superclass.
   */
  override fun setAttrProp(key: String, value: Any?): Boolean {
    return when (key) {
      "associative-container" -> {
        setPropTaskToRender {
          val scrollView = this.scrollView ?: return@setPropTaskToRender
          val container = UniNativeScrollViewAssociativeContainerType.from(value)
          scrollView.scrollView?.setScrollAssociativeContainer(container)
        }
        true
      }

      "refresher-max-drag-distance" -> {
        setPropTaskToRender {
          // When the value is not a float, -1f is passed through.
          this.scrollView?.refresherMaxDragDistance(ValueHelper.getFloat(value, -1f))
        }
        true
      }
      "refresher-enabled" -> {
        setPropTaskToRender {
          this.scrollView?.refresherEnabled(ValueHelper.toBoolean(value, true))
        }
        true
      }
      "lower-threshold" -> {
        setPropTaskToRender {
          val scrollView = this.scrollView ?: return@setPropTaskToRender
          // With no usable value the threshold is 50, and it is converted to px before it reaches
          // setLowerLength; the refresher distances are passed without conversion.
          val threshold = ValueHelper.getFloat(value, 50.0f)
          scrollView.scrollView?.setLowerLength(ValueHelper.value2px(threshold))
        }
        true
      }
      "refresher-triggered" -> {
        setPropTaskToRender {
          val scrollView = this.scrollView ?: return@setPropTaskToRender
          // Uses toBoolean with no explicit default, unlike the other boolean keys here.
          scrollView.refresherTriggered(ValueHelper.toBoolean(value))
        }
        true
      }
      "direction" -> {
        setPropTaskToRender {
          this.scrollView?.direction(UniNativeScrollViewDirectionType.from(value))
        }
        true
      }
      "android-overscroll" -> {
        setPropTaskToRender {
          this.scrollView?.androidOverScroll(ValueHelper.toBoolean(value, false))
        }
        true
      }
      "show-scrollbar" -> {
        setPropTaskToRender {
          val scrollView = this.scrollView ?: return@setPropTaskToRender
          val showScrollbar = ValueHelper.toBoolean(value, true)
          scrollView.showScrollbar(showScrollbar)
        }
        true
      }
      "scroll-top" -> {
        setPropTaskToRender {
          // Passed as a raw float; the px conversion is not done here.
          this.scrollView?.scrollTop(ValueHelper.getFloat(value))
        }
        true
      }
      "bounces" -> {
        setPropTaskToRender {
          this.scrollView?.bounces(ValueHelper.toBoolean(value, true))
        }
        true
      }
      "scroll-with-animation" -> {
        setPropTaskToRender {
          // Only stored on the native wrapper; scrollBy and scrollTo read it later as their
          // animation flag.
          this.scrollView?.scrollWithAnimation = ValueHelper.toBoolean(value)
        }
        true
      }
      "refresher-background" -> {
        setPropTaskToRender {
          this.scrollView?.refresherBackground(ValueHelper.valueToColor(value))
        }
        true
      }
      "android-fast-scroll" -> {
        setPropTaskToRender {
          this.scrollView?.androidFastScroll(ValueHelper.toBoolean(value, false))
        }
        true
      }
      "upper-threshold" -> {
        setPropTaskToRender {
          val scrollView = this.scrollView ?: return@setPropTaskToRender
          val threshold = ValueHelper.getFloat(value, 50.0f)
          scrollView.scrollView?.setUpperLength(ValueHelper.value2px(threshold))
        }
        true
      }
      "refresher-default-style" -> {
        setPropTaskToRender {
          this.scrollView?.refresherDefaultStyle(UniNativeScrollViewRefresherStyleType.from(value))
        }
        true
      }
      "scroll-into-view" -> {
        setPropTaskToRender {
          this.scrollView?.scrollIntoView(ValueHelper.value2String(value))
        }
        true
      }
      "refresher-threshold" -> {
        setPropTaskToRender {
          // Defaults to 45 when the value is not a float.
          this.scrollView?.refresherThreshold(ValueHelper.getFloat(value, 45f))
        }
        true
      }
      "scroll-left" -> {
        setPropTaskToRender {
          this.scrollView?.scrollLeft(ValueHelper.getFloat(value))
        }
        true
      }
      else -> super.setAttrProp(key, value)
    }
  }

  /**
   * The nested structure may have been detected before any native view existed, so it is replayed
   * once the view arrives.
   */
  override fun setNativeView(view: UniNativeBaseView?) {
    super.setNativeView(view)
    scrollView = view as? UniNativeScrollViewImpl
    enableNestedScrollIfNeeded()
  }

  /**
   * The scan stops early once both kinds have been seen. With children [header, view, body] it
   * sets hasHeader at index 0 and hasBody at index 2, which gives nested = true.
   */
  fun updateNestedStructureIfNeeded() {
    var hasHeader = false
    var hasBody = false
    for (index in 0 until this.getChildren().size) {
      val child = this.getChildren()[index]
      if (child is UniNestedScrollHeaderElementImpl) {
        hasHeader = true
      } else if (child is UniNestedScrollBodyElementImpl) {
        hasBody = true
      }
      if (hasHeader && hasBody) {
        break
      }
    }
    val nested = hasHeader && hasBody
    // An unchanged result queues no task.
    if (hasNestedStructure == nested) {
      return
    }
    hasNestedStructure = nested
    setPropTaskToRender {
      val scrollView = this.scrollView ?: return@setPropTaskToRender
      // The render-side flag is checked again so that repeated tasks skip
      // setParentNestedScrollListener when the state already matches.
      if (scrollView.hasNestedStructure == nested) {
        return@setPropTaskToRender
      }
      scrollView.hasNestedStructure = nested
      scrollView.scrollView?.setParentNestedScrollListener(scrollView)
    }
  }

  /**
   * Only a sticky header or sticky section sets the flag, and only the first one queues a task.
   */
  fun updateStickyFlag(element: UniElement) {
    if (shouldSticky) {
      return
    }
    if (element is UniStickyHeaderElementImpl || element is UniStickySectionElementImpl) {
      shouldSticky = true
      setPropTaskToRender {
        val scrollView = this.scrollView ?: return@setPropTaskToRender
        scrollView.shouldSticky(shouldSticky)
      }
    }
  }

  /**
   * This can only turn the native nested state on; it is called from setNativeView.
   */
  fun enableNestedScrollIfNeeded() {
    if (!hasNestedStructure) {
      return
    }
    setPropTaskToRender {
      val scrollView = this.scrollView ?: return@setPropTaskToRender
      if (scrollView.hasNestedStructure) {
        return@setPropTaskToRender
      }
      scrollView.hasNestedStructure = true
      scrollView.scrollView?.setParentNestedScrollListener(scrollView)
    }
  }

  /**
   * scroll or scrollend (code 100 or 101, lengths in css px): to the script's listeners when it
   * has some, then to the element's own, who get event.
   */
  fun dispatchScrollEventRaw(code: Int, left: Float, top: Float, width: Float, height: Float, deltaX: Float, deltaY: Float, event: UniScrollEvent?) {
    // The C side is notified only when it registered for this code; the Kotlin dispatch happens
    // either way.
    if (CEventManager.hasElementEventListener(this, code)) {
      dispatchScrollEventToC(code, left, top, width, height, deltaX, deltaY)
    }
    dispatchScrollEventToKotlin(event)
  }

  fun dispatchScrollEventToC(code: Int, left: Float, top: Float, width: Float, height: Float, deltaX: Float, deltaY: Float) {
    CEventManager.notifyElementScrollEvent(this, code, left, top, width, height, deltaX, deltaY)
  }

  fun dispatchScrollEventToKotlin(event: UniScrollEvent?) {
    // A null event is skipped.
    event?.let { dispatchEvent(it) }
  }

  /** scrolltoupper or scrolltolower (code 102 or 103) at the edge named by direction. */
  fun dispatchScrollEdgeEventRaw(code: Int, direction: String, event: UniEvent?) {
    // Same pattern as dispatchScrollEventRaw, with the edge direction sent to the C side.
    if (CEventManager.hasElementEventListener(this, code)) {
      CEventManager.notifyElementEdgeEvent(this, code, direction)
    }
    event?.let { dispatchEvent(it) }
  }

  /** A refresher event (BridgeEventType code) with the distance pulled in css px. */
  fun dispatchRefresherEvent(code: Int, dy: Float) {
    if (CEventManager.hasElementEventListener(this, code)) {
      CEventManager.notifyElementRefresherEvent(this, code, dy)
    }
    // Any code other than pulling, refresh or restore maps to refresherabort.
    val type = when (code) {
      BridgeEventType.REFRESHER_PULLING -> "refresherpulling"
      BridgeEventType.REFRESHER_REFRESH -> "refresherrefresh"
      BridgeEventType.REFRESHER_RESTORE -> "refresherrestore"
      else -> "refresherabort"
    }
    // The event object is built only when a Kotlin listener for that type exists.
    if (containsKotlinEvent(type)) {
      dispatchEvent(UniRefresherEvent(type, UniRefresherEventDetail(dy)))
    }
  }
}
